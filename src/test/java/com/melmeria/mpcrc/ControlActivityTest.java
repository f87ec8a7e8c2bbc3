/*
 * Exercises the first-start pages and the control screen under Robolectric against FakePlayer, a
 * local HTTP server that serves a variables page and records every request it gets. Each test
 * resets Paper's stored books, sets the player's variables and usually builds ControlActivity
 * through connected(), which stores the player as the current server and waits until play/pause is
 * enabled. Actions are simulated through clicks, seek bar listeners, key events and notification
 * intents, then checked by polling the recorded requests for command.html calls with the expected
 * wm_command values. Tests that change a preference after the screen is built cycle it with
 * pause() and resume() before acting.
 */
package com.melmeria.mpcrc;

import static com.melmeria.mpcrc.FakePlayer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import io.paperdb.Paper;
import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    /**
     * The Robolectric application, used for string resources, the package manager and the
     * started-service queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, where settings such as step, fstep, vcontrol, bias and
     * after_playback are written before the screen reads them.
     */
    private SharedPreferences prefs;
    /**
     * A fresh server per test, on a free loopback port, stopped in tearDown.
     */
    private FakePlayer player;

    @Before
    public void setUp() throws Exception {
        // Must run before anything touches Paper, so the book map cached with an earlier test's
        // files folder is cleared and ServerInfo.selectedPosition is back at -1.
        FakePlayer.resetPaper();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        player = new FakePlayer();
        // Default status: state 2, path C:\Movies\clip.mkv, position 61000 ms, duration 120000 ms,
        // volume 30 and not muted, which the status test expects to show as clip, 00:01:01 and
        // 00:02:00.
        player.variables(2, "C:\\Movies\\clip.mkv", 61000, 120000, 30, 0);
    }

    @After
    public void tearDown() {
        player.close();
    }

    /**
     * Kept so tests can pause and resume the same activity that connected() built.
     */
    private ActivityController<ControlActivity> controller;

    /**
     * The current server has to be stored before the activity is built, since the screen reads it
     * while starting; play/pause turning enabled is taken as the sign that a status answer was
     * handled, as it stays disabled without a server or answer.
     */
    private ControlActivity connected() {
        player.useAsCurrentServer();
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.btnPlayPause).isEnabled());
        return activity;
    }

    private void click(ControlActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private void longClick(ControlActivity activity, int id) {
        activity.findViewById(id).performLongClick();
    }

    /**
     * Each command is waited for in turn, but because received() searches all recorded requests,
     * arrival order is not checked; a missing command fails after idleUntil's 10 s limit.
     */
    private void expectCommands(String... commands) {
        for (String command : commands)
            idleUntil(() -> player.received("/command.html?wm_command=" + command));
    }

    /**
     * Reads the resource id the drawable was created from through its Robolectric shadow, so icons
     * can be compared as R.drawable ids.
     */
    private static int iconOf(ControlActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(ControlActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsThePagesAndOkOpensTheControlScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry is the first-start screen, not the control screen.
        assertEquals(FirstTimeActivity.class.getName(), launch.getComponent().getClassName());
        FirstTimeActivity first = Robolectric.buildActivity(FirstTimeActivity.class, launch).setup().get();
        ViewPager pager = first.findViewById(R.id.ftPager);
        // Three pages; the last one is shown without animation, and the looper is idled so the
        // page change settles before OK is clicked.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(first.getMainLooper()).idle();
        first.findViewById(R.id.ftOkButton).performClick();
        // The default of true makes a missing first_time key fail this check, so OK must have
        // stored false.
        assertFalse(prefs.getBoolean("first_time", true));
        assertEquals(ControlActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // With first_time now false, a second launch forwards straight to ControlActivity and
        // finishes without any input.
        FirstTimeActivity later = Robolectric.buildActivity(FirstTimeActivity.class, launch).setup().get();
        assertEquals(ControlActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void withoutServerTheControlsAreOff() {
        // No current server is stored, since resetPaper cleared the books, so the screen shows the
        // without-server text.
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertEquals(app.getString(R.string.control_wo_server), text(activity, R.id.textFileName));
        assertFalse(activity.findViewById(R.id.btnPlayPause).isEnabled());
        assertFalse(activity.findViewById(R.id.seekVolume).isEnabled());
        // The server list button stays enabled so a server can still be picked.
        assertTrue(activity.findViewById(R.id.btnServerList).isEnabled());
    }

    @Test
    public void statusShowsThePlayersVariablesAndItsAbsence() {
        player.useAsCurrentServer();
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // The file name is waited for because it comes from the parsed variables page; clip is the
        // path's last part without its folder or extension.
        idleUntil(() -> text(activity, R.id.textFileName).equals("clip"));
        // 61000 ms formats as 00:01:01 and 120000 ms as 00:02:00.
        assertEquals("00:01:01", text(activity, R.id.textCurrentTime));
        assertEquals("00:02:00", text(activity, R.id.textTotalTime));
        SeekBar time = activity.findViewById(R.id.seekTime);
        // The time bar works in milliseconds: its max is the duration and its progress the
        // position.
        assertEquals(120000, time.getMax());
        assertEquals(61000, time.getProgress());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekVolume)).getProgress());
        assertEquals(app.getString(R.string.control_volume_level, "30"), text(activity, R.id.textVolumeStatus));
        assertEquals(R.drawable.icon_pause, iconOf(activity, R.id.btnPlayPause));
        assertTrue(activity.findViewById(R.id.btnPlayPause).isEnabled());

        // Only the state changes from 2 to 1, and the button swaps from the pause icon to the play
        // icon.
        player.variables(1, "C:\\Movies\\clip.mkv", 61000, 120000, 30, 0);
        idleUntil(() -> iconOf(activity, R.id.btnPlayPause) == R.drawable.icon_play);

        // Once the server is stopped, requests fail; the screen then shows the not-responding
        // text, disables the controls and blanks the current time.
        player.close();
        idleUntil(() -> text(activity, R.id.textFileName).equals(app.getString(R.string.control_not_responding)));
        assertFalse(activity.findViewById(R.id.btnPlayPause).isEnabled());
        assertEquals("", text(activity, R.id.textCurrentTime));
    }

    @Test
    public void silentPlayerShowsTrying() throws Exception {
        // A socket that takes connections but never answers.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Stored directly under the current-server key with the silent socket's port, since
            // there is no FakePlayer to answer.
            Paper.book().write("tag_book_current", new ServerInfo("silent", "127.0.0.1", String.valueOf(silent.getLocalPort())));
            ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
            // Moves the main looper's clock 500 ms; no answer arrives in that time, so the
            // trying-to-connect text remains and play/pause stays disabled.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(app.getString(R.string.control_try_connect), text(activity, R.id.textFileName));
            assertFalse(activity.findViewById(R.id.btnPlayPause).isEnabled());
        }
    }

    @Test
    public void volumeIconFollowsLevelAndMute() {
        ControlActivity activity = connected();
        // Volume 30 shows the low icon, 51 the full icon and 0 the null icon.
        assertEquals(R.drawable.icon_vol_low, iconOf(activity, R.id.imageVolume));
        player.variables(2, "clip.mkv", 0, 1000, 51, 0);
        idleUntil(() -> iconOf(activity, R.id.imageVolume) == R.drawable.icon_vol_full);
        player.variables(2, "clip.mkv", 0, 1000, 0, 0);
        idleUntil(() -> iconOf(activity, R.id.imageVolume) == R.drawable.icon_vol_null);
        // With muted set to 1, volume 80 still shows the null icon and the muted text, and the
        // mute button takes its mute icon.
        player.variables(2, "clip.mkv", 0, 1000, 80, 1);
        idleUntil(() -> text(activity, R.id.textVolumeStatus).equals(app.getString(R.string.control_muted)));
        assertEquals(R.drawable.icon_vol_null, iconOf(activity, R.id.imageVolume));
        assertEquals(R.drawable.icon_mute, iconOf(activity, R.id.btnMute));
    }

    @Test
    public void playbackButtonsSendTheirCommands() {
        ControlActivity activity = connected();
        click(activity, R.id.btnPlayPause);
        longClick(activity, R.id.btnPlayPause);
        click(activity, R.id.btnForwardStep);
        click(activity, R.id.btnBackStep);
        click(activity, R.id.btnNextFile);
        longClick(activity, R.id.btnNextFile);
        click(activity, R.id.btnPrevFile);
        longClick(activity, R.id.btnPrevFile);
        click(activity, R.id.btnFullscreen);
        click(activity, R.id.btnSubtitles);
        longClick(activity, R.id.btnSubtitles);
        click(activity, R.id.btnAudio);
        click(activity, R.id.btnMute);
        // The codes follow the order of the actions above: play/pause click and long click,
        // forward and back step, next file click and long click, previous file click and long
        // click, fullscreen, subtitles click and long click, audio, then mute.
        expectCommands("889", "890", "902", "901", "922", "920", "921", "919", "830", "956", "954", "952", "909");
    }

    @Test
    public void stepSizeSettingPicksTheStepCommands() {
        // With step 0 the step buttons send 900 and 899 instead of the 902 and 901 seen with no
        // step setting.
        prefs.edit().putInt("step", 0).apply();
        ControlActivity activity = connected();
        click(activity, R.id.btnForwardStep);
        click(activity, R.id.btnBackStep);
        expectCommands("900", "899");
    }

    @Test
    public void longStepJumpsByTheFixedDistanceOnlyWhenOn() {
        ControlActivity activity = connected();
        // Waits for the bar to hold the 61000 ms position, the base a long step is counted from.
        idleUntil(() -> ((SeekBar) activity.findViewById(R.id.seekTime)).getProgress() == 61000);
        // With fstep unset, the long click sends nothing; the play/pause click gives a later
        // request to wait on before checking that no seek (-1) was recorded.
        longClick(activity, R.id.btnForwardStep);
        click(activity, R.id.btnPlayPause);
        expectCommands("889");
        assertFalse(player.requests.stream().anyMatch(r -> r.contains("wm_command=-1")));

        // fdistance 10 moves 10 s from 61000 ms: forward to 71000 ms, sent as 00:01:11, and back
        // to 51000 ms, sent as 00:00:51.
        prefs.edit().putBoolean("fstep", true).putInt("fdistance", 10).apply();
        controller.pause().resume();
        idleUntil(() -> ((SeekBar) activity.findViewById(R.id.seekTime)).getProgress() == 61000);
        longClick(activity, R.id.btnForwardStep);
        longClick(activity, R.id.btnBackStep);
        expectCommands("-1&position=00:01:11", "-1&position=00:00:51");
    }

    @Test
    public void draggingTheBarsSeeksAndSetsTheVolume() {
        ControlActivity activity = connected();
        SeekBar time = activity.findViewById(R.id.seekTime);
        // Calling the bar's listener around setProgress simulates a drag; the commands are
        // expected once tracking stops.
        SeekBar.OnSeekBarChangeListener timeListener = shadowOf(time).getOnSeekBarChangeListener();
        timeListener.onStartTrackingTouch(time);
        time.setProgress(90000);
        timeListener.onStopTrackingTouch(time);
        SeekBar volume = activity.findViewById(R.id.seekVolume);
        SeekBar.OnSeekBarChangeListener volumeListener = shadowOf(volume).getOnSeekBarChangeListener();
        volumeListener.onStartTrackingTouch(volume);
        volume.setProgress(45);
        volumeListener.onStopTrackingTouch(volume);
        // 90000 ms is sent as position 00:01:30, and volume progress 45 as -2&volume=45.
        expectCommands("-1&position=00:01:30", "-2&volume=45");
    }

    @Test
    public void volumeKeysSendVolumeCommandsOnlyWhenOn() {
        ControlActivity activity = connected();
        // A true return means the activity consumed the key; up and down give 907 and 908.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        expectCommands("907", "908");

        // With vcontrol false, the up key after resuming sends nothing; the mute click gives a
        // later request to wait on, after which 907 is still recorded only once.
        prefs.edit().putBoolean("vcontrol", false).apply();
        controller.pause().resume();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        click(activity, R.id.btnMute);
        expectCommands("909");
        assertEquals(1, player.requests.stream().filter(r -> r.endsWith("=907")).count());
    }

    @Test
    public void extraButtonsPanelAndPanScan() {
        ControlActivity activity = connected();
        View panel = activity.findViewById(R.id.mainExtButtonsLayout);
        click(activity, R.id.extExpandButton);
        // The height is polled because it reaches 166 dp only after looper time passes; collapsing
        // later brings it back to 36 dp.
        idleUntil(() -> panel.getLayoutParams().height == activity.dptopx(166));
        int[] buttons = {R.id.extButton1, R.id.extButton2, R.id.extButton3, R.id.extButton4, R.id.extButton5,
                R.id.extButton6, R.id.extButton7, R.id.extButton8, R.id.extButton9, R.id.extButton10};
        for (int id : buttons)
            click(activity, id);
        // Codes in button order, 1 through 10.
        expectCommands("24000", "24001", "859", "906", "905", "894", "895", "813", "892", "891");
        // Button 8 cycles 813, 832, 833, 834 and back to 813.
        for (int i = 0; i < 4; i++)
            click(activity, R.id.extButton8);
        // Four more clicks after the first 813 give 832, 833, 834 and 813 again, so 813 ends up
        // recorded twice.
        expectCommands("832", "833", "834");
        idleUntil(() -> player.requests.stream().filter(r -> r.endsWith("=813")).count() == 2);

        longClick(activity, R.id.extButton1);
        // A long click on an extra button shows its description as a toast rather than sending a
        // command.
        assertEquals(app.getString(R.string.control_ext1_button), ShadowToast.getTextOfLatestToast());

        // The pan-move button shows both the pan container and its move pad; the size button then
        // hides the move pad, and one pad button from each sends 873 and 861.
        click(activity, R.id.extPanMoveButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extMoveSizePan).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extMovePan).getVisibility());
        click(activity, R.id.btnPanMoveLT);
        click(activity, R.id.extPanSizeButton);
        assertEquals(View.GONE, activity.findViewById(R.id.extMovePan).getVisibility());
        click(activity, R.id.btnPanSizeCM);
        expectCommands("873", "861");
        // The back key is consumed and closes the pan container instead of leaving the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.findViewById(R.id.extMoveSizePan).isShown());

        click(activity, R.id.extExpandButton);
        idleUntil(() -> panel.getLayoutParams().height == activity.dptopx(36));
    }

    @Test
    public void previewShowsTheSnapshotAndDoubleTapSendsTheBossKey() throws Exception {
        // A 16×9 JPEG, served at /snapshot.jpg, for the preview to load.
        BufferedImage frame = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(frame, "jpg", jpeg);
        player.page("/snapshot.jpg", jpeg.toByteArray());
        prefs.edit().putBoolean("bossbutton", true).apply();
        ControlActivity activity = connected();
        ImageView top = activity.findViewById(R.id.ivTopPreview);
        // Without a bias setting, the preview sits in the top slot and the bottom slot is gone.
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivBottomPreview).getVisibility());
        // Waits until the snapshot has been decoded into a bitmap drawable.
        idleUntil(() -> top.getDrawable() instanceof BitmapDrawable);

        // Two clicks in quick succession count as a double tap, which with bossbutton on sends
        // 944.
        click(activity, R.id.mainCBLayout);
        click(activity, R.id.mainCBLayout);
        expectCommands("944");
    }

    @Test
    public void previewGoesBelowTheButtonsWithALowBias() {
        // A bias of 20 moves the preview to the bottom slot.
        prefs.edit().putInt("bias", 20).apply();
        ControlActivity activity = connected();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivBottomPreview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivTopPreview).getVisibility());
    }

    @Test
    public void afterPlaybackActionIsSentOnResume() {
        // after_playback 4 shows the shutdown indicator and sends 948 and then 915; the index
        // comparison checks that order.
        prefs.edit().putInt("after_playback", 4).apply();
        ControlActivity activity = connected();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivShutdownIndicator).getVisibility());
        expectCommands("948", "915");
        assertTrue(player.requests.indexOf("/command.html?wm_command=948")
                < player.requests.indexOf("/command.html?wm_command=915"));
    }

    @Test
    public void notificationButtonsBecomeCommands() throws Exception {
        // With controlnotif on, the screen starts NotificationService; the test builds that
        // service itself from the captured intent.
        prefs.edit().putBoolean("controlnotif", true).apply();
        ControlActivity activity = connected();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Six actions, read by index: 0 and 1 are previous and back, and pressing 2, 3 and 4 sends
        // 889, 902 and 922.
        assertEquals(6, notification.actions.length);
        controller.pause().resume();
        notification.actions[2].actionIntent.send();
        notification.actions[3].actionIntent.send();
        notification.actions[4].actionIntent.send();
        expectCommands("889", "902", "922");
        // Each press is one command, however often the screen was resumed.
        assertEquals(1, player.requests.stream().filter(r -> r.endsWith("=889")).count());
        assertEquals(Arrays.asList(app.getString(R.string.notif_prev), app.getString(R.string.notif_back)),
                Arrays.asList(notification.actions[0].title.toString(), notification.actions[1].title.toString()));
    }
}
