/*
 * Lets the user buy the donation product from the Play store and remembers locally whether it was
 * bought. initBilling must run first: it initializes Paper, keeps the caller's acknowledge
 * listener, builds the BillingClient and starts its connection, and the other methods use that
 * client. launchBilling looks up the product and opens the purchase flow. Each finished purchase
 * comes back through the client's purchases-updated listener and is passed to acknowledge. The
 * acknowledge result goes to the caller's listener, and the bought flag is stored in Paper through
 * setBought and read back with checkBought.
 */
package com.melmeria.mpcrc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

import io.paperdb.Paper;

/**
 * The donation, a one-time product of the Play store. A completed purchase is acknowledged
 * through the listener given to initBilling, which records it with setBought.
 */
public class Billing {

    /**
     * Log tag for the connection, setup and product-lookup messages.
     */
    private static final String TAG = "Billing";
    /**
     * Product id asked for in launchBilling, as a one-time (INAPP) product.
     */
    private static final String DONATION_ID = "donation";
    /**
     * Paper key of the bought flag; if the key was never written, checkBought reads it as false.
     */
    private static final String BOOK_BOUGHT = "donation_bought";

    /**
     * Stays null until initBilling runs, so calling launchBilling, acknowledge or endConnection
     * before that throws a NullPointerException.
     */
    private BillingClient mBillingClient;
    /**
     * Receives the store's answer to each acknowledgement; what happens next, such as recording
     * the purchase, is up to the caller.
     */
    private AcknowledgePurchaseResponseListener mAcknowledgeListener;

    /**
     * Paper.init runs here so the later reads and writes of the bought flag work. The connection
     * starts asynchronously, so the store may not be ready yet when this method returns.
     */
    public void initBilling(Context context, AcknowledgePurchaseResponseListener acknowledgeListener) {
        Paper.init(context);
        mAcknowledgeListener = acknowledgeListener;
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
                        // A cancelled or failed update, or a null purchase list, is ignored. For
                        // an OK result, every purchase in the list is passed to acknowledge.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
                            return;
                        for (Purchase purchase : purchases)
                            acknowledge(purchase);
                    }
                })
                .enablePendingPurchases()
                .build();
        // Neither the setup result nor a later disconnection changes any state here; both are only
        // written to the log.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                Log.i(TAG, "setup: " + result.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "disconnected");
            }
        });
    }

    private void acknowledge(Purchase purchase) {
        // Pending purchases are not yet PURCHASED, so they are skipped here. Already acknowledged
        // purchases are also skipped, so a repeated update for the same purchase sends no second
        // acknowledgement.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged())
            return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The purchase token identifies the purchase, and the store's reply goes to the caller's
        // listener.
        mBillingClient.acknowledgePurchase(params, mAcknowledgeListener);
    }

    /**
     * Asks the store for the donation product and opens its purchase flow. Without the store the
     * query fails and nothing is shown or recorded.
     */
    public void launchBilling(final Activity activity) {
        // The query lists exactly one product, the donation.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(DONATION_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull List<ProductDetails> details) {
                // A failed query or an empty result is logged with its response code, and no flow
                // is opened.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    Log.i(TAG, "no product: " + result.getResponseCode());
                    return;
                }
                // Only one product was asked for, so the first entry of details is the donation.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(details.get(0))
                                        .build()))
                        .build();
                // The outcome of the flow arrives later in the purchases-updated listener built in
                // initBilling, not here.
                mBillingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    public void setBought() {
        // Stores the flag as true; nothing in this class ever sets it back to false.
        Paper.book().write(BOOK_BOUGHT, true);
    }

    public boolean checkBought() {
        // Returns false until setBought has run at least once.
        return Paper.book().read(BOOK_BOUGHT, false);
    }

    public void endConnection() {
        // Closes the store connection opened by initBilling.
        mBillingClient.endConnection();
    }
}
