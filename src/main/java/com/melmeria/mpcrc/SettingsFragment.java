/*
 * Builds the preference screen from root_preferences and applies the side effects of each
 * preference when it is clicked. These include the keep-screen-on window flag, an activity restart
 * for the theme, copies of the ring settings into Paper storage, the vibration flag in
 * BaseActivity, starting or stopping NotificationService, a donation purchase through Billing, and
 * a store rating link. The Billing connection opens in onCreateView and ends in onDestroyView, so
 * it lives as long as the fragment's view. Custom dialog preferences open their own dialog
 * fragments; every other preference gets the default handling.
 */
package com.melmeria.mpcrc;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.melmeria.mpcrc.prefs.AfterPlaybackDialogFragment;
import com.melmeria.mpcrc.prefs.AfterPlaybackDialogPreference;
import com.melmeria.mpcrc.prefs.StepDialogFragment;
import com.melmeria.mpcrc.prefs.StepDialogPreference;
import com.melmeria.mpcrc.prefs.TimeStepDialogFragment;
import com.melmeria.mpcrc.prefs.TimeStepDialogPreference;

import io.paperdb.Paper;

public class SettingsFragment extends PreferenceFragmentCompat{

    /**
     * A single tag shared by all three custom dialog fragments shown in onDisplayPreferenceDialog.
     */
    private static final String FRAGMENT_TAG = "dialog_fragment";
    private SharedPreferences mPreferences;
    private Billing mBilling;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.root_preferences);
        // Kept so that onPreferenceTreeClick reads the same store the preferences save into.
        mPreferences = getPreferenceManager().getSharedPreferences();
        // Applies the saved keep-screen-on choice as soon as the screen opens, falling back to the
        // resource default when nothing is saved.
        if(mPreferences.getBoolean("alwayson",
                getResources().getBoolean(R.bool.default_keep_screen_on))){
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else{
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the billing connection opened in onCreateView, once per view that was created.
        mBilling.endConnection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mBilling = new Billing();
        // The application context keeps billing independent of this activity's lifetime.
        mBilling.initBilling(getActivity().getApplicationContext(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                // Only an OK acknowledgement marks the purchase as bought; any other response code
                // leaves the state unchanged.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    mBilling.setBought();
                }
            }
        });
        return view;
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Only delegates; the default adapter is used.
        return super.onCreateAdapter(preferenceScreen);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        switch(preference.getKey()){
            case "alwayson":
                // Reads the saved value when the click happens, so the window flag follows
                // whatever the preference now holds.
                if(mPreferences.getBoolean("alwayson",
                        getResources().getBoolean(R.bool.default_keep_screen_on))){
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else{
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case "theme":
                // Restarting the activity reruns its onCreate, which applies the new theme and its
                // matching top-bar border.
                getActivity().recreate();
                break;
            case "ringstop":
                // Asks for READ_PHONE_STATE when it is missing; the Paper write below happens
                // whatever the answer.
                checkPhoneStatePermission();
                Paper.book().write("ringstop",
                        mPreferences.getBoolean("ringstop", getResources().getBoolean(R.bool.default_ring_stop)));
                break;
            case "afterring":
                checkPhoneStatePermission();
                Paper.book().write("afterring",
                        mPreferences.getBoolean("afterring", getResources().getBoolean(R.bool.default_after_ring_play)));
                break;
            case "clickvibration":
                // Pushes the saved choice into BaseActivity's static flag so other screens see it
                // without reading preferences.
                BaseActivity.setVibrationOn(mPreferences.getBoolean("clickvibration",
                        getResources().getBoolean(R.bool.default_vibration)));
                break;
            case "controlnotif":
                if(mPreferences.getBoolean("controlnotif",
                        getResources().getBoolean(R.bool.default_control_notification))){
                    // Starts the notification service as a foreground service when enabled and
                    // stops it when disabled.
                    ContextCompat.startForegroundService(getContext(),
                            new Intent(getContext(), NotificationService.class));
                }
                else
                    getActivity().stopService(new Intent(getContext(), NotificationService.class));
                break;
            case "prefs_donation":
                // Starts the purchase flow only if Billing does not yet report the item as bought;
                // otherwise it shows a thank-you toast.
                if(!mBilling.checkBought())
                    mBilling.launchBilling(getActivity());
                else
                    Toast.makeText(getContext(), R.string.donation_text_after_donate, Toast.LENGTH_SHORT).show();
                break;
            case "prefs_rate":
                final String appPackageName = getActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
        }
        // The default handling still runs after the switch, including for keys not listed above.
        return super.onPreferenceTreeClick(preference);
    }

    private boolean checkPhoneStatePermission(){
        int permissionStatus =
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);

        // When the permission is already granted this returns true; otherwise it requests the
        // permission with code 1 and returns false before the user answers.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            String[] permissionList = {Manifest.permission.READ_PHONE_STATE};
            requestPermissions(permissionList, 1);
        }
        else{
            return true;
        }
        return false;

    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        // Try if the preference is one of our custom Preferences
        DialogFragment dialogFragment = null;
        // The dialog fragment is chosen by preference type, and the key is passed on so the
        // fragment can find its preference.
        if (preference instanceof TimeStepDialogPreference) {
            // Create a new instance of TimeStepDialogFragment with the key of the related
            // Preference
            dialogFragment = TimeStepDialogFragment
                    .newInstance(preference.getKey());
        }
        else if(preference instanceof StepDialogPreference){
            dialogFragment = StepDialogFragment.newInstance(preference.getKey());
        }
        else if(preference instanceof AfterPlaybackDialogPreference){
            dialogFragment = AfterPlaybackDialogFragment.newInstance(preference.getKey());
        }
        // Could not be handled here. Pass up the chain.
        else {
            // Other preference types go to the default dialog handling, and the method returns so
            // the show code below is skipped.
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // If it was one of our custom Preferences, show its dialog
        if (dialogFragment != null) {
            // Setting the target fragment lets the dialog fragment reach this fragment once it is
            // shown under FRAGMENT_TAG.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), FRAGMENT_TAG);
        }
    }
}
