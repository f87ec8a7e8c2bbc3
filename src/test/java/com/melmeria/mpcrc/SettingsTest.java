/*
 * Robolectric tests that reach the settings screen the way a user does, through the control
 * screen's settings button. They check what each preference writes to the default
 * SharedPreferences and what the app then does with it: window flags, dialog contents, toasts,
 * started intents and requests to the player. setUp resets Paper storage and makes a FakePlayer
 * the current server, and tearDown closes it. openSettings must run before click, dialog or row,
 * because those helpers read the activity and fragment fields it sets. Checks on requests to the
 * player wait through idleUntil until player.received reports the expected path.
 */
package com.melmeria.mpcrc;

import static com.melmeria.mpcrc.FakePlayer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Both fields are built with the test instance; prefs is the store that the assertions read
     * after each click.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private FakePlayer player;
    /**
     * activity and fragment stay null until openSettings runs.
     */
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Runs first, so each test sets up its player on freshly reset Paper storage.
        FakePlayer.resetPaper();
        player = new FakePlayer();
        player.variables(2, "clip.mkv", 0, 1000, 50, 0);
        player.useAsCurrentServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, because JUnit always calls @After methods.
        player.close();
    }

    /** The settings screen, opened from the control screen's button. */
    private void openSettings() {
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        control.findViewById(R.id.btnSettings).performClick();
        // The settings screen is built from the intent the control screen started, so any extras
        // on that intent reach SettingsActivity as in the app.
        Intent open = shadowOf(control).getNextStartedActivity();
        activity = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private void click(String key) {
        // Idling the main looper runs the work the click posted, such as showing a dialog, before
        // the caller looks at the result.
        fragment.findPreference(key).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private View dialog(String key) {
        click(key);
        // findFragmentByTag gives null if the click showed no dialog under this tag, and the next
        // line would then throw a NullPointerException.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("dialog_fragment");
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The preference's row as the list shows it. */
    private View row(String key) {
        RecyclerView list = fragment.getListView();
        // Measuring and laying out at 1080 by 20000 pixels binds a view holder for every row; with
        // a smaller height, rows lower down could have no holder, and
        // findViewHolderForAdapterPosition would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        // The preference list's adapter maps a key to its adapter position through
        // PreferencePositionCallback.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void switchRowStoresItsKey() {
        openSettings();
        // Because the default passed here is true, this holds only if false is already stored
        // before the click.
        assertFalse(prefs.getBoolean("alwayson", true));
        click("alwayson");
        assertTrue(prefs.getBoolean("alwayson", false));
        // The switch must also set FLAG_KEEP_SCREEN_ON on the settings window itself, which is
        // checked by masking the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void stepDialogStoresTheStepTheControlScreenSends() {
        openSettings();
        View dialog = dialog("step");
        RadioGroup group = dialog.findViewById(R.id.spTypeGroup);
        // The dialog opens on entry 1 of R.array.steps, matching the default of 1 used when step
        // is read below.
        assertEquals(app.getResources().getStringArray(R.array.steps)[1],
                ((TextView) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        // Checking the child at index 2 and accepting stores 2 under step.
        group.check(group.getChildAt(2).getId());
        dialog.findViewById(R.id.spAcceptButton).performClick();
        assertEquals(2, prefs.getInt("step", 1));

        // A new control screen picks up the stored step; its forward-step button must be enabled
        // before the click is sent.
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        idleUntil(() -> control.findViewById(R.id.btnForwardStep).isEnabled());
        control.findViewById(R.id.btnForwardStep).performClick();
        idleUntil(() -> player.received("/command.html?wm_command=904"));
    }

    @Test
    public void fixedStepDialogSplitsMinutesAndSeconds() {
        // 3660 seconds is 61 minutes and 0 seconds, and the assertions below expect the pickers to
        // show 1 and 0.
        prefs.edit().putInt("fdistance", 3660).apply();
        openSettings();
        // fdistance starts disabled, so its dialog is opened only after the fstep click below.
        assertFalse(fragment.findPreference("fdistance").isEnabled());
        click("fstep");
        View dialog = dialog("fdistance");
        NumberPicker minutes = dialog.findViewById(R.id.npMins);
        NumberPicker seconds = dialog.findViewById(R.id.npSecs);
        assertEquals(1, minutes.getValue());
        assertEquals(0, seconds.getValue());
        minutes.setValue(2);
        seconds.setValue(30);
        dialog.findViewById(R.id.npAccept).performClick();
        // 2 minutes and 30 seconds are stored as 2 * 60 + 30 = 150 seconds.
        assertEquals(150, prefs.getInt("fdistance", 0));
        assertEquals(app.getString(R.string.fixedstep_value, "2", "30"),
                ((TextView) row("fdistance").findViewById(R.id.tspValue)).getText().toString());
    }

    @Test
    public void afterPlaybackDialogSendsNothingThenTheChoice() {
        openSettings();
        View dialog = dialog("after_playback");
        ((RadioGroup) dialog.findViewById(R.id.rgAfterPlaybackCases)).check(R.id.rbAfterPlaybackExit);
        dialog.findViewById(R.id.btnAfterPlaybackAccept).performClick();
        assertEquals(2, prefs.getInt("after_playback", 0));
        idleUntil(() -> player.received("/command.html?wm_command=912"));
        // The order is checked by comparing positions in player.requests.
        assertTrue(player.requests.indexOf("/command.html?wm_command=948")
                < player.requests.indexOf("/command.html?wm_command=912"));
    }

    @Test
    public void biasRowShowsItsTitleAndSignedLabelAndStoresTheDrag() {
        openSettings();
        View row = row("bias");
        assertEquals(app.getString(R.string.prefs_bias), ((TextView) row.findViewById(R.id.sbpTitle)).getText().toString());
        assertEquals(app.getString(R.string.prefs_bias_description), ((TextView) row.findViewById(R.id.sbpDescription)).getText().toString());
        TextView label = row.findViewById(R.id.seekbar_value);
        // With nothing set by this test, the label reads "- 6"; positive values get a plus and a
        // space, and zero has no sign.
        assertEquals("- 6", label.getText().toString());
        SeekBar bar = row.findViewById(R.id.sbpSeekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called by hand with fromUser true, as a drag would call it, and the
        // label follows the value passed in.
        bar.setProgress(40);
        listener.onProgressChanged(bar, 40, true);
        assertEquals("+ 2", label.getText().toString());
        listener.onProgressChanged(bar, 50, true);
        assertEquals("0", label.getText().toString());
        // 40 is stored rather than the 50 last passed to onProgressChanged, so saving on
        // stop-tracking reads the bar's own progress, which setProgress set.
        listener.onStopTrackingTouch(bar);
        assertEquals(40, prefs.getInt("bias", 0));

        // Rebinding every row shows that a fresh bind reads the stored 40 back into both the bar
        // and its label.
        fragment.getListView().getAdapter().notifyDataSetChanged();
        row = row("bias");
        assertEquals(40, ((SeekBar) row.findViewById(R.id.sbpSeekbar)).getProgress());
        assertEquals("+ 2", ((TextView) row.findViewById(R.id.seekbar_value)).getText().toString());
    }

    @Test
    public void ringPausesAndTheCallsEndPlaysAgain() {
        openSettings();
        click("ringstop");
        // Both switches are on before the phone-state broadcasts, which are sent straight to the
        // application.
        click("afterring");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idleUntil(() -> player.received("/command.html?wm_command=888"));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idleUntil(() -> player.received("/command.html?wm_command=887"));
    }

    @Test
    public void donateWithoutTheStoreRecordsNothing() {
        openSettings();
        click("prefs_donation");
        // Without a recorded purchase, the donation row must start no activity and show no toast.
        assertFalse(new Billing().checkBought());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        // Once setBought records a purchase, the same click shows the donation_text_after_donate
        // toast instead.
        new Billing().setBought();
        click("prefs_donation");
        assertEquals(app.getString(R.string.donation_text_after_donate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStorePage() {
        openSettings();
        click("prefs_rate");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.melmeria.mpcrc", rate.getDataString());
    }

    @Test
    public void helpPagesOpenFromTheControlScreen() {
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        control.findViewById(R.id.btnInfoTips).performClick();
        Intent open = shadowOf(control).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
        ViewPager pager = info.findViewById(R.id.infoPager);
        // ViewPager creates the page views next to the current one, so with two pages both are its
        // children and index 1 is the second page.
        assertEquals(2, pager.getAdapter().getCount());
        TextView page = (TextView) ((android.view.ViewGroup) pager.getChildAt(1)).getChildAt(0);
        assertEquals(app.getString(R.string.help_buttons), page.getText().toString());
    }
}
