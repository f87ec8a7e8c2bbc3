/*
 * Remote-control screen that turns button taps, volume keys, seek-bar drags and notification
 * broadcasts into HTTP GET requests against the selected server's command page, and shows the
 * playback status that a CurrentStatus poller reports back. onResume reads the preferences and the
 * saved server, builds mCommandURL and starts polling; onPause stops polling again. Nearly every
 * command goes through the four-argument sendCommand, which appends a wm_command query parameter
 * and queues a request on the shared Volley queue without reading the reply. Status callbacks
 * enable or grey out the controls and fill in time, volume and file name, while two lock flags
 * stop those callbacks from moving a seek bar the user is dragging.
 */
package com.melmeria.mpcrc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.paperdb.Paper;

import org.apache.commons.io.FilenameUtils;

/**
 * getPreferences, setDarkTheme, isDarkTheme, doClickAnimation and doClickVibration are not defined
 * in this class and come from BaseActivity; the activity owns one request queue and one status
 * poller for its whole lifetime.
 */
public class ControlActivity extends BaseActivity {

    /**
     * Created in onCreate and stopped in onDestroy; every request in this class, including
     * seek-bar and after-playback requests, is added here, and Volley delivers the listeners'
     * callbacks on the main thread.
     */
    private RequestQueue mRequestQueue;
    private String mCommandURL;
    /**
     * Polls the server while the activity is resumed and reports through the listener registered
     * in setListeners; start and stop calls are paired in onResume and onPause.
     */
    private CurrentStatus mCurrentStatus;
    private ImageView mImagePreviewTop, mImagePreviewBottom, mImageVolume, mShutdownIndicator;
    private TextView mTextCurrentTime;
    private TextView mTextTotalTime;
    private TextView mTextCurrentVolume;
    private TextView mTextFileName;
    private SeekBar mSeekVolume, mSeekProgress;
    private ImageButton mBtnPlayButton, mBtnForwardStep, mBtnBackStep, mBtnNextFile, mBtnPrevFile, mBtnMute, mBtnFullscreen, mBtnSubtitles, mBtnAudio,
            mBtnSettings, mBtnServers, mBtnTips, mBtnBrowser, mPanMoveButton, mPanSizeButton;
    private ConstraintLayout mMainLayout, mExtLayout, mPanBackground, mPanSizeLayout, mPanMoveLayout, mCBLayout;
    private ImageButton mPanMoveRTButton, mPanMoveRMButton, mPanMoveRBButton;
    private ImageButton mPanMoveCTButton, mPanMoveCMButton, mPanMoveCBButton;
    private ImageButton mPanMoveLTButton, mPanMoveLMButton, mPanMoveLBButton;
    private ImageButton mPanSizeRSButton, mPanSizeIHButton, mPanSizeDHButton, mPanSizeIWButton, mPanSizeDWButton, mPanSizeISButton, mPanSizeDSButton;
    private ImageButton mExtExpandButton, mExt1Button, mExt2Button, mExt3Button, mExt4Button, mExt5Button, mExt6Button, mExt7Button, mExt8Button, mExt9Button, mExt10Button;

    /**
     * The command constants below are sent verbatim as the wm_command query value; their meaning
     * is defined by the server, not by this class.
     */
    private static final String COMMAND_PS_RS = "861";
    private static final String COMMAND_PS_IS = "862";
    private static final String COMMAND_PS_DS = "863";
    private static final String COMMAND_PS_IW = "864";
    private static final String COMMAND_PS_DW = "865";
    private static final String COMMAND_PS_IH = "866";
    private static final String COMMAND_PS_DH = "867";
    private static final String COMMAND_PM_RM = "868";
    private static final String COMMAND_PM_LM = "869";
    private static final String COMMAND_PM_CT = "870";
    private static final String COMMAND_PM_CB = "871";
    private static final String COMMAND_PM_RT = "872";
    private static final String COMMAND_PM_LT = "873";
    private static final String COMMAND_PM_RB = "874";
    private static final String COMMAND_PM_LB = "875";
    private static final String COMMAND_PM_CM = "876";
    private static final String COMMAND_EXT1 = "24000";
    private static final String COMMAND_EXT2 = "24001";
    private static final String COMMAND_EXT3 = "859";
    private static final String COMMAND_EXT4 = "906";
    private static final String COMMAND_EXT5 = "905";
    private static final String COMMAND_EXT6 = "894";
    private static final String COMMAND_EXT7 = "895";
    private static final String COMMAND_EXT9 = "892";
    private static final String COMMAND_EXT10 = "891";
    private static final String COMMAND_PREV_FILE = "919";
    private static final String COMMAND_NEXT_FILE = "920";
    private static final String COMMAND_AFTER_NEXTFILE = "947";
    private static final String COMMAND_AFTER_NOTHING = "948";
    private static final String COMMAND_AFTER_CLOSE = "912";
    private static final String COMMAND_AFTER_SHUTDOWN = "915";
    private static final String COMMAND_AFTER_TURNOFF = "918";
    private static final String COMMAND_STOP = "890";
    private static final String COMMAND_PREV = "921";
    private static final String COMMAND_NEXT = "922";
    private static final String COMMAND_FULLSCREEN = "830";
    private static final String COMMAND_SUBONFF = "956";
    private static final String COMMAND_NEXTSUB = "954";
    private static final String COMMAND_NEXTAUDIO = "952";
    private static final String COMMAND_BOSS_BUTTON = "944";
    private static final String COMMAND_PP = "889";
    private static final String COMMAND_STEP_FRWRD_SML = "900";
    private static final String COMMAND_STEP_FRWRD_MED = "902";
    private static final String COMMAND_STEP_FRWRD_LRG = "904";
    private static final String COMMAND_STEP_BACK_SML = "899";
    private static final String COMMAND_STEP_BACK_MED = "901";
    private static final String COMMAND_STEP_BACK_LRG = "903";
    private static final String COMMAND_MUTE = "909";
    private static final String COMMAND_VOLUP = "907";
    private static final String COMMAND_VOLDOWN = "908";

    /**
     * Not final: the Ext8 click handler rotates it through four values after each send, and
     * because it is static the current position in that cycle outlives this activity instance for
     * as long as the process lives.
     */
    private static String COMMAND_EXT8 = "813";

    /**
     * Set true when the user starts dragging a seek bar and cleared only when the request sent on
     * release answers or fails; while set, status callbacks leave that bar and its text alone.
     */
    private boolean mSeekVolumeLock = false;
    private boolean mSeekProgressLock = false;
    /**
     * onStateChange shows the play icon for any state below this value and the pause icon for this
     * value or above.
     */
    private static final int STATE_PLAY = 2; // Playing state.
    /**
     * Package-private so classes in the same package can build broadcasts that match
     * notificationControlIntentFilter; ACTION_NOTIF_DELETED is in that filter but onReceive has no
     * branch for it, so it does nothing here.
     */
    static final String ACTION_TOGGLE_PLAYBACK = "melmeria.TOGGLE_PLAYBACK";
    static final String ACTION_FORWARD = "melmeria.FORWARD";
    static final String ACTION_NEXT = "melmeria.NEXT";
    static final String ACTION_BACKWARD = "melmeria.BACKWARD";
    static final String ACTION_PREV = "melmeria.PREV";
    static final String ACTION_CLOSE = "melmeria.CLOSE_NOTIF";
    static final String ACTION_NOTIF_DELETED = "melmeria.NOTIF_DELETED";
    /**
     * Chosen in onResume from the "step" preference (0, 1 or 2) and used both by the step buttons
     * and by the notification's forward and backward actions; any other stored value leaves them
     * as they were.
     */
    private String mCommandStepBack, mCommandStepForward;

    private String mAddress = "", mPort = "";
    /**
     * Last mute state reported by the status poller; the volume seek bar's release handler uses it
     * to put the "muted" label back after showing a live level during the drag.
     */
    private boolean mMuted = false;

    /**
     * The fields below are reloaded from preferences on every onResume, so changes made in the
     * settings screen take effect when this screen comes back.
     */
    private boolean mFixedStep;
    private boolean mPreviewImage;
    private boolean mPanicButton;
    /**
     * Milliseconds: the stored preference is multiplied by 1000, so a stored 10 becomes 10000 and
     * a fixed-step long press moves the progress bar, which counts milliseconds, by ten seconds.
     */
    private int mFixedStepDistance;
    private int mDefaultStep;
    private boolean mVolumeButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: Paper must be initialised before getServerInfo reads from it in onResume,
        // the queue must exist before the receiver can send, and views must be found before
        // setListeners attaches to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_activity);

        Paper.init(this);

        mRequestQueue = Volley.newRequestQueue(this);
        mCurrentStatus = new CurrentStatus(this);
        initViews();
        setListeners();
        // The notification's media actions arrive here as broadcasts and are turned into the same
        // server commands as the on-screen buttons. Registered once, as onDestroy unregisters it.
        registerReceiver(mNotificationControlReciever, notificationControlIntentFilter());
        // The foreground notification service is started only when the preference allows it, while
        // onDestroy stops it unconditionally; stopping a service that was never started has no
        // effect.
        if (getPreferences().getBoolean("controlnotif", getResources().getBoolean(R.bool.default_control_notification))) {
            ContextCompat.startForegroundService(this, new Intent(this, NotificationService.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the pan overlay if it is showing and consumes the key; only otherwise
        // does it reach the activity's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPanBackground.getVisibility() == View.VISIBLE) {
            mPanBackground.setVisibility(View.INVISIBLE);
            return true;
        } else if (mVolumeButtons) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return sendCommand(COMMAND_VOLDOWN, false);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return sendCommand(COMMAND_VOLUP, false);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setStatusBarColor and setNavigationBarColor only take effect when the window has
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so the flag is added first.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (getPreferences().getBoolean("theme", getResources().getBoolean(R.bool.default_dark_theme))) {
            mMainLayout.setBackgroundResource(R.color.bgDarkColor);
            window.setStatusBarColor(getResources().getColor(R.color.bgDarkColor));
            window.setNavigationBarColor(getResources().getColor(R.color.bgDarkColor));
        } else {
            mMainLayout.setBackgroundResource(R.color.bgLightColor);
            window.setStatusBarColor(getResources().getColor(R.color.primaryColor));
            window.setNavigationBarColor(getResources().getColor(R.color.primaryColor));
        }
        // setDarkTheme gets the same preference value used above, so the bar colours and the base
        // class's theme flag agree; updateControlsUI later reads that flag back through
        // isDarkTheme.
        setDarkTheme(getPreferences().getBoolean("theme", getResources().getBoolean(R.bool.default_dark_theme)));
        mVolumeButtons = getPreferences().getBoolean("vcontrol", getResources().getBoolean(R.bool.default_volume_buttons));
        mFixedStep = getPreferences().getBoolean("fstep", getResources().getBoolean(R.bool.default_custom_step));
        // Example: a stored distance of 5 gives 5000 ms, so a long press on forward with progress
        // at 65000 asks for position 70000.
        mFixedStepDistance = getPreferences().getInt("fdistance", getResources().getInteger(R.integer.default_custom_distance))*1000;
        mDefaultStep = getPreferences().getInt("step", 1);
        mPreviewImage = getPreferences().getBoolean("preview", getResources().getBoolean(R.bool.default_preview));
        mPanicButton = getPreferences().getBoolean("bossbutton", getResources().getBoolean(R.bool.default_boss_button));
        // 0, 1 and 2 pick the small, medium and large step commands; with no stored "step" the
        // default 1 selects the medium pair.
        switch (mDefaultStep){
            case 0:
                mCommandStepForward = COMMAND_STEP_FRWRD_SML;
                mCommandStepBack = COMMAND_STEP_BACK_SML;
                break;
            case 1:
                mCommandStepForward = COMMAND_STEP_FRWRD_MED;
                mCommandStepBack = COMMAND_STEP_BACK_MED;
                break;
            case 2:
                mCommandStepForward = COMMAND_STEP_FRWRD_LRG;
                mCommandStepBack = COMMAND_STEP_BACK_LRG;
                break;
        }
        // Re-enables clicks on the four navigation buttons that were made unclickable when one of
        // them opened another screen; returning here is what unlocks them.
        lockOthersButtons(false);
        // Must run before startStatusUpdate and before any command, because it fills mAddress,
        // mPort and mCommandURL; running it on each resume picks up a server chosen in the server
        // list.
        getServerInfo();
        // The preference is stored as a percentage. Example: 80 gives 0.8, which is above 0.75, so
        // the top preview is shown and the bottom one hidden; 20 gives 0.2 and the bottom preview
        // is shown. Between 0.25 and 0.75 neither is made visible, and since onPause hid both,
        // preview frames are then dropped by onPreviewChange.
        float buttonsBias = getPreferences().getInt("bias", getResources().getInteger(R.integer.default_control_bias)) / 100f;
        setControlButtonsBias(buttonsBias);
        if (mPreviewImage) {
            if (buttonsBias > 0.75) {
                mImagePreviewTop.setVisibility(View.VISIBLE);
                mImagePreviewBottom.setVisibility(View.GONE);
            } else if (buttonsBias < 0.25) {
                mImagePreviewBottom.setVisibility(View.VISIBLE);
                mImagePreviewTop.setVisibility(View.GONE);
            }
        }
        // Polling runs only between onResume and onPause; preview polling starts only when the
        // preview preference is on.
        mCurrentStatus.startStatusUpdate(mAddress, mPort);
        if (mPreviewImage)
            mCurrentStatus.startPreviewUpdate(mAddress, mPort);
        // Values 1 to 4 each send one after-playback command through updateAfterPlayback; 0 or any
        // other value sends nothing. Only 4 shows the shutdown indicator, and any other value
        // hides it.
        int afterPlayback = getPreferences().getInt("after_playback", getResources().getInteger(R.integer.default_after_playback));
        switch (afterPlayback) {
            case 1:
                updateAfterPlayback(COMMAND_AFTER_NEXTFILE);
                break;
            case 2:
                updateAfterPlayback(COMMAND_AFTER_CLOSE);
                break;
            case 3:
                updateAfterPlayback(COMMAND_AFTER_TURNOFF);
                break;
            case 4:
                updateAfterPlayback(COMMAND_AFTER_SHUTDOWN);
                break;
        }
        mShutdownIndicator.setVisibility((afterPlayback==4)?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Waits one second, sends COMMAND_AFTER_NOTHING, and only after that request succeeds sends
     * the chosen command. If either request fails, the whole sequence is scheduled again through
     * recursion a second later, and this repeats until both succeed. The Handler is bound to the
     * looper of the calling thread, here the main thread from onResume.
     */
    private void updateAfterPlayback(final String command) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String wholeURL = mCommandURL + "?wm_command=" + COMMAND_AFTER_NOTHING;
                StringRequest volleyRequest = new StringRequest(Request.Method.GET, wholeURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The chosen request has no success listener, so its reply is
                                // ignored; only its error listener matters, restarting the
                                // sequence from the reset step.
                                String chosenURL = mCommandURL + "?wm_command=" + command;
                                StringRequest chosenRequest = new StringRequest(Request.Method.GET, chosenURL,
                                        null,
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                updateAfterPlayback(command);
                                            }
                                        });
                                mRequestQueue.add(chosenRequest);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateAfterPlayback(command);
                    }
                });
                mRequestQueue.add(volleyRequest);
            }
        }, 1000);
    }

    /**
     * Changes only clickability, not the enabled state or the tint, so the buttons look unchanged
     * while locked; setUIEnabled separately controls the browser button's enabled state.
     */
    private void lockOthersButtons(boolean lock) {
        mBtnBrowser.setClickable(!lock);
        mBtnSettings.setClickable(!lock);
        mBtnTips.setClickable(!lock);
        mBtnServers.setClickable(!lock);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding both previews means onPreviewChange finds neither visible and drops frames;
        // onResume decides again which one to show from the current bias.
        mImagePreviewTop.setVisibility(View.GONE);
        mImagePreviewBottom.setVisibility(View.GONE);
        mCurrentStatus.stopStatusUpdate();
        mCurrentStatus.stopPreviewUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each step undoes one from onCreate: the receiver registered there, the notification
        // service and the request queue, so queued requests are not delivered after this point.
        unregisterReceiver(mNotificationControlReciever);
        stopService(new Intent(this, NotificationService.class));
        mRequestQueue.stop();
    }

    private void setListeners() {
        // Codes 0, 1 and 2 show a status message in the file-name field and disable the controls;
        // 3 clears the field and enables them so file names can follow. Any other code is ignored
        // and leaves the screen as it was.
        mCurrentStatus.setOnStatusChangeListener(new CurrentStatus.OnStatusChangeListener() {
            @Override
            public void onStatusSuccess(int code) {
                switch (code) {
                    case 0:
                        mTextFileName.setText(R.string.control_wo_server);
                        updateControlsUI(false);
                        break;
                    case 1:
                        mTextFileName.setText(R.string.control_try_connect);
                        updateControlsUI(false);
                        break;
                    case 2:
                        mTextFileName.setText(R.string.control_not_responding);
                        updateControlsUI(false);
                        break;
                    case 3:
                        mTextFileName.setText("");
                        updateControlsUI(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStateChange(int state) {
                // Example: a state of 1 is below STATE_PLAY and shows the play icon, while 2 shows
                // pause.
                mBtnPlayButton.setImageResource(state < STATE_PLAY ? R.drawable.icon_play : R.drawable.icon_pause);
            }

            @Override
            public void onFileNameChange(String fileName) {
                // getBaseName drops both the directory, with either slash style, and the
                // extension, so "C:\Videos\clip.mkv" is shown as "clip".
                mTextFileName.setText(FilenameUtils.getBaseName(fileName));
            }

            @Override
            public void onPositionChange(String position, int progress, String duration, int durationSeek) {
                // Skipped entirely while the user drags the progress bar, so the time labels and
                // the bar keep the user's pending position instead of jumping back to the
                // server's.
                if (!mSeekProgressLock) {
                    mTextCurrentTime.setText(position);
                    mTextTotalTime.setText(duration);
                    // The maximum is set before the progress, so a new progress value larger than
                    // the old maximum is not clamped to it.
                    mSeekProgress.setMax(durationSeek);
                    mSeekProgress.setProgress(progress);
                }
            }

            @Override
            public void onPreviewChange(Drawable drawable) {
                // The drawable goes to whichever preview is visible, checked in that order;
                // updates are posted through runOnUiThread so the ImageView is touched only on the
                // UI thread, whichever thread delivers the image.
                if (mImagePreviewTop.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImagePreviewTop.setImageDrawable(drawable);
                        }
                    });
                } else if (mImagePreviewBottom.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImagePreviewBottom.setImageDrawable(drawable);
                        }
                    });
                }
            }

            @Override
            public void onVolumeChange(int volume, boolean isMuted) {
                mMuted = isMuted;
                // While muted the bar still shows the level, but the label reads "muted", the
                // volume icon shows the empty speaker and the mute button is nudged 1 dp to the
                // right.
                if (mMuted) {
                    mTextCurrentVolume.setText(R.string.control_muted);
                    mSeekVolume.setProgress(volume);
                    mBtnMute.setImageResource(R.drawable.icon_mute);
                    mBtnMute.setTranslationX(Utils.dptopx(ControlActivity.this, 1));
                    mImageVolume.setImageResource(R.drawable.icon_vol_null);
                } else {
                    // Re-enabled here because updateControlsUI may have disabled it; the progress
                    // is only updated when the user is not dragging, but the label and icons
                    // always follow the server.
                    mSeekVolume.setEnabled(true);
                    if(!mSeekVolumeLock)
                        mSeekVolume.setProgress(volume);
                    mTextCurrentVolume.setText(getResources().getString(R.string.control_volume_level, String.valueOf(volume)));
                    mBtnMute.setImageResource(R.drawable.icon_volume);
                    mBtnMute.setTranslationX(0);
                    // Example: 51 shows the full icon, 50 or any level from 1 shows the low icon,
                    // and 0 shows the empty one.
                    if (volume > 50) {
                        mImageVolume.setImageResource(R.drawable.icon_vol_full);
                    } else if (volume == 0) {
                        mImageVolume.setImageResource(R.drawable.icon_vol_null);
                    } else {
                        mImageVolume.setImageResource(R.drawable.icon_vol_low);
                    }
                }
            }
        });

        // Tapping the dimmed background closes the pan overlay; Back hides it as INVISIBLE instead
        // of GONE, and either way onKeyDown's VISIBLE check fails afterwards.
        mPanBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        // The move and size grids share one overlay, so showing one hides the other before the
        // background is shown.
        mPanMoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPanSizeLayout.setVisibility(View.GONE);
                mPanMoveLayout.setVisibility(View.VISIBLE);
                mPanBackground.setVisibility(View.VISIBLE);
            }
        });
        mPanSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPanMoveLayout.setVisibility(View.GONE);
                mPanSizeLayout.setVisibility(View.VISIBLE);
                mPanBackground.setVisibility(View.VISIBLE);
            }
        });
        // Long presses on the two pan openers only show what the button does and return true, so
        // no click follows.
        mPanSizeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_pan_size, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mPanMoveButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_pan_move, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // Each pan button sends its own constant with the click animation and vibration; the
        // constant is fixed per button, whatever the button's grid position.
        mPanMoveRTButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_RT, v);
            }
        });
        mPanMoveRMButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_RM, v);
            }
        });
        mPanMoveRBButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_RB, v);
            }
        });
        mPanMoveCTButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_CT, v);
            }
        });
        mPanMoveCMButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_CM, v);
            }
        });
        mPanMoveCBButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_CB, v);
            }
        });
        mPanMoveLTButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_LT, v);
            }
        });
        mPanMoveLMButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_LM, v);
            }
        });
        mPanMoveLBButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PM_LB, v);
            }
        });
        mPanSizeRSButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PS_RS, v);
            }
        });
        mPanSizeIHButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PS_IH, v);
            }
        });
        mPanSizeDHButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PS_DH, v);
            }
        });
        mPanSizeIWButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PS_IW, v);
            }
        });
        mPanSizeDWButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PS_DW, v);
            }
        });
        mPanSizeISButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PS_IS, v);
            }
        });
        mPanSizeDSButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PS_DS, v);
            }
        });
        // A double click on the control-buttons area sends the panic command only when that
        // preference is on, and without vibration or animation.
        mCBLayout.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick() {
                if(mPanicButton)
                    sendCommand(COMMAND_BOSS_BUTTON, false);
            }
        });
        mBtnPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_PP, v);
            }
        });
        // Returning sendCommand's true marks the long press as handled, so releasing the button
        // does not also send play/pause.
        mBtnPlayButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return sendCommand(COMMAND_STOP, view);
            }
        });
        mBtnForwardStep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(mCommandStepForward, v);
            }
        });
        mBtnForwardStep.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Fixed-step seek: the new position is the current bar progress plus or minus the
                // fixed distance. Example: progress 65000 with distance 10000 sends 75000 forward
                // or 55000 backward. Nothing is sent while dragging or when fixed step is off, but
                // true is still returned so the long press never turns into a normal step click.
                if(mFixedStep&&!mSeekProgressLock)sendPosition(mSeekProgress.getProgress()+mFixedStepDistance, view);
                return true;
            }
        });
        mBtnBackStep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(mCommandStepBack, v);
            }
        });
        mBtnBackStep.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(mFixedStep&&!mSeekProgressLock)sendPosition(mSeekProgress.getProgress()-mFixedStepDistance, view);
                return true;
            }
        });
        // A short press and a long press on the next and previous buttons send different commands,
        // with the long press consuming the event.
        mBtnNextFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(COMMAND_NEXT, v);
            }
        });
        mBtnNextFile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return sendCommand(COMMAND_NEXT_FILE, view);
            }
        });
        mBtnPrevFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(COMMAND_PREV, v);
            }
        });
        mBtnPrevFile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return sendCommand(COMMAND_PREV_FILE, view);
            }
        });
        // Animates the volume image as well as the mute button, since sendCommand also animates
        // the view passed to it.
        mBtnMute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doClickAnimation(mImageVolume);
                sendCommand(COMMAND_MUTE, v);
            }
        });
        mBtnFullscreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_FULLSCREEN, v);
            }
        });
        mBtnSubtitles.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_SUBONFF, v);
            }
        });
        mBtnSubtitles.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return sendCommand(COMMAND_NEXTSUB, view);
            }
        });
        mBtnAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_NEXTAUDIO, v);
            }
        });
        // After one navigation button opens a screen, taps on all four are ignored until onResume
        // unlocks them again.
        mBtnServers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                lockOthersButtons(true);
                startActivity(new Intent(ControlActivity.this, ServerListActivity.class));
            }
        });
        mBtnTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                lockOthersButtons(true);
                startActivity(new Intent(ControlActivity.this, InfoActivity.class));
            }
        });
        // The browser screen receives the current address and port as extras rather than reading
        // the saved server itself.
        mBtnBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                lockOthersButtons(true);
                Intent browserIntent = new Intent(ControlActivity.this, BrowserActivity.class);
                browserIntent.putExtra("current_url", mAddress);
                browserIntent.putExtra("current_port", mPort);
                startActivity(browserIntent);
            }
        });
        mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                lockOthersButtons(true);
                startActivity(new Intent(ControlActivity.this, SettingsActivity.class));
            }
        });
        // Rotation 180 means the strip is collapsed, so it expands to 166 dp; any other rotation
        // collapses it to 36 dp. The arrow then turns to the other angle over 200 ms, the same
        // length as the height animation, and the button stays disabled until the turn ends so a
        // second tap cannot start overlapping animations.
        mExtExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doClickVibration();
                v.setEnabled(false);
                if (v.getRotation() == 180) {
                    expand(mExtLayout, dptopx(166));
                } else {
                    collapse(mExtLayout);
                }
                v.animate().rotation(v.getRotation() == 0 ? 180 : 0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        v.setEnabled(true);
                    }
                });

            }
        });
        mExt1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT1, v);
            }
        });
        mExt2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT2, v);
            }
        });
        mExt3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT3, v);
            }
        });
        mExt4Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT4, v);
            }
        });
        mExt5Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT5, v);
            }
        });
        mExt6Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT6, v);
            }
        });
        mExt7Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT7, v);
            }
        });
        // Sends the current value, then advances the cycle 813, 832, 833, 834 and back to 813.
        // Example: the first tap sends 813, the fourth sends 834 and the fifth sends 813 again;
        // any value outside the cycle resets it to 813.
        mExt8Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT8, v);
                switch (COMMAND_EXT8) {
                    case "813":
                        COMMAND_EXT8 = "832";
                        break;
                    case "832":
                        COMMAND_EXT8 = "833";
                        break;
                    case "833":
                        COMMAND_EXT8 = "834";
                        break;
                    default:
                        COMMAND_EXT8 = "813";
                        break;
                }
            }
        });
        mExt9Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT9, v);
            }
        });
        mExt10Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand(COMMAND_EXT10, v);
            }
        });
        // Long presses on the extra buttons only show a toast with that button's label and return
        // true, so no command is sent.
        mExt1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext1_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext2_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext3_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext4_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext5_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext6_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt7Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext7_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt8Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext8_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt9Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext9_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mExt10Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(ControlActivity.this, R.string.control_ext10_button, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // During a drag only the user's changes update the current-time text, shown through
        // Utils.millisToTime, because the bar's progress counts milliseconds.
        mSeekProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    mTextCurrentTime.setText(Utils.millisToTime(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekProgressLock = true;
            }

            // Builds the seek request here instead of using sendPosition, so the release has no
            // click animation or vibration and can clear the lock from both the success and the
            // error listener. The lock stays set until the server answers, so polled positions
            // cannot snap the bar back in the meantime.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                String wholeURL = mCommandURL + "?wm_command=-1&position=" + Utils.millisToTime(progress);
                StringRequest volleyRequest = new StringRequest(Request.Method.GET, wholeURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                mSeekProgressLock = false;
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSeekProgressLock = false;
                    }
                });
                mRequestQueue.add(volleyRequest);
            }
        });

        mSeekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    mTextCurrentVolume.setText(getResources().getString(R.string.control_volume_level, String.valueOf(progress)));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekVolumeLock = true;
            }

            // When muted, the live level shown during the drag is replaced by the "muted" label
            // again, but the new level is still sent with wm_command=-2, so it applies after
            // unmuting.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (mMuted)
                    mTextCurrentVolume.setText(R.string.control_muted);
                String wholeURL = mCommandURL + "?wm_command=-2&volume=" + progress;
                StringRequest volleyRequest = new StringRequest(Request.Method.GET, wholeURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                mSeekVolumeLock = false;
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSeekVolumeLock = false;
                    }
                });
                mRequestQueue.add(volleyRequest);
            }
        });
    }

    /**
     * A null command means a seek, sent as wm_command=-1 plus a position converted from
     * milliseconds by Utils.millisToTime; otherwise the command is appended as is and position is
     * ignored. Both listeners are null, so replies and errors are ignored. It always returns true,
     * which lets key and long-click handlers return its result as "handled". Callers pass a null
     * view when no on-screen button is involved.
     */
    private boolean sendCommand(String command, int position, View view, boolean vibration) {
        doClickAnimation(view);
        doClickVibration(vibration);
        String wholeURL = mCommandURL + "?wm_command=";
        if (command != null)
            wholeURL += command;
        else
            wholeURL += "-1" + "&position=" + Utils.millisToTime(position);
        StringRequest volleyRequest = new StringRequest(Request.Method.GET, wholeURL,
                null,
                null);
        mRequestQueue.add(volleyRequest);
        return true;
    }

    /**
     * Used by volume keys and the panic double click, where there is no button to animate and
     * vibration is chosen by the caller.
     */
    private boolean sendCommand(String command, boolean vibration) {
        return sendCommand(command, 0, null, vibration);
    }
    /**
     * Used by on-screen buttons and the notification receiver, always with vibration.
     */
    private boolean sendCommand(String command, View view) {
        return sendCommand(command, 0, view, true);
    }
    /**
     * Seeks to an absolute position in milliseconds by passing a null command to the shared
     * sender.
     */
    private void sendPosition(int position, View view) {
        sendCommand(null, position, view, true);
    }

    /**
     * The server saved under "tag_book_current" supplies address and port; with no saved server
     * both become empty so the URL is still built.
     */
    private void getServerInfo() {
        ServerInfo currentServer = Paper.book().read("tag_book_current");
        if (currentServer != null) {
            mAddress = currentServer.getIp();
            mPort = currentServer.getPort();
        } else {
            mAddress = "";
            mPort = "";
        }
        mCommandURL = "http://" + mAddress + ":" + mPort + "/command.html";
    }

    /**
     * Must run before setListeners and before any status callback, since those use these fields
     * without null checks.
     */
    private void initViews() {

        mMainLayout = findViewById(R.id.mainLayout);

        mBtnPlayButton = findViewById(R.id.btnPlayPause);
        mBtnForwardStep = findViewById(R.id.btnForwardStep);
        mBtnBackStep = findViewById(R.id.btnBackStep);
        mBtnNextFile = findViewById(R.id.btnNextFile);
        mBtnPrevFile = findViewById(R.id.btnPrevFile);

        mExtLayout = findViewById(R.id.mainExtButtonsLayout);
        mCBLayout = findViewById(R.id.mainCBLayout);
        mPanBackground = findViewById(R.id.extMoveSizePan);
        mPanMoveLayout = findViewById(R.id.extMovePan);
        mPanSizeLayout = findViewById(R.id.extSizePan);

        mBtnSubtitles = findViewById(R.id.btnSubtitles);
        mBtnFullscreen = findViewById(R.id.btnFullscreen);
        mBtnMute = findViewById(R.id.btnMute);
        mBtnAudio = findViewById(R.id.btnAudio);
        mBtnBrowser = findViewById(R.id.btnBrowser);
        mImageVolume = findViewById(R.id.imageVolume);
        mShutdownIndicator = findViewById(R.id.ivShutdownIndicator);
        mBtnTips = findViewById(R.id.btnInfoTips);
        mBtnSettings = findViewById(R.id.btnSettings);
        mBtnServers = findViewById(R.id.btnServerList);

        mSeekVolume = findViewById(R.id.seekVolume);
        mSeekProgress = findViewById(R.id.seekTime);
        mTextCurrentTime = findViewById(R.id.textCurrentTime);
        mTextTotalTime = findViewById(R.id.textTotalTime);
        mTextCurrentVolume = findViewById(R.id.textVolumeStatus);
        mTextFileName = findViewById(R.id.textFileName);
        
        mImagePreviewTop = findViewById(R.id.ivTopPreview);
        mImagePreviewBottom = findViewById(R.id.ivBottomPreview);

        mExtExpandButton = findViewById(R.id.extExpandButton);
        mExt1Button = findViewById(R.id.extButton1);
        mExt2Button = findViewById(R.id.extButton2);
        mExt3Button = findViewById(R.id.extButton3);
        mExt4Button = findViewById(R.id.extButton4);
        mExt5Button = findViewById(R.id.extButton5);
        mExt6Button = findViewById(R.id.extButton6);
        mExt7Button = findViewById(R.id.extButton7);
        mExt8Button = findViewById(R.id.extButton8);
        mExt9Button = findViewById(R.id.extButton9);
        mExt10Button = findViewById(R.id.extButton10);

        mPanMoveButton = findViewById(R.id.extPanMoveButton);
        mPanMoveRTButton = findViewById(R.id.btnPanMoveRT);
        mPanMoveRMButton = findViewById(R.id.btnPanMoveRM);
        mPanMoveRBButton = findViewById(R.id.btnPanMoveRB);
        mPanMoveCTButton = findViewById(R.id.btnPanMoveCT);
        mPanMoveCMButton = findViewById(R.id.btnPanMoveCM);
        mPanMoveCBButton = findViewById(R.id.btnPanMoveCB);
        mPanMoveLTButton = findViewById(R.id.btnPanMoveLT);
        mPanMoveLMButton = findViewById(R.id.btnPanMoveLM);
        mPanMoveLBButton = findViewById(R.id.btnPanMoveLB);

        mPanSizeButton = findViewById(R.id.extPanSizeButton);
        // The pan-size fields are bound by grid position, so field names and ids differ; for
        // example the RS field uses the centre-middle button and the IH field the centre-top one.
        mPanSizeRSButton = findViewById(R.id.btnPanSizeCM);
        mPanSizeIHButton = findViewById(R.id.btnPanSizeCT);
        mPanSizeDHButton = findViewById(R.id.btnPanSizeCB);
        mPanSizeIWButton = findViewById(R.id.btnPanSizeLM);
        mPanSizeDWButton = findViewById(R.id.btnPanSizeRM);
        mPanSizeISButton = findViewById(R.id.btnPanSizeLT);
        mPanSizeDSButton = findViewById(R.id.btnPanSizeRB);
        // Selecting the text view lets a marquee-ellipsized TextView scroll long file names, since
        // marquee scrolling runs only while the view is selected.
        mTextFileName.setSelected(true);
    }

    /**
     * Copies the current constraints of the control-button container, changes only the vertical
     * bias of the button group, and applies them back. A bias of 0 puts the group at the top and 1
     * at the bottom, which is why onResume shows the top preview for a bias above 0.75.
     */
    private void setControlButtonsBias(float bias) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) findViewById(R.id.mainCBLayout));
        constraintSet.setVerticalBias(R.id.mainControlButtons, bias);
        constraintSet.applyTo(findViewById(R.id.mainCBLayout));
    }

    /**
     * Covers playback, extra and pan buttons plus the browser button; settings, server list, tips,
     * the expand arrow and the pan openers are left out, so they keep working while disconnected.
     */
    private void setUIEnabled(boolean enabled) {
        mSeekVolume.setEnabled(enabled);
        mSeekProgress.setEnabled(enabled);
        mBtnAudio.setEnabled(enabled);
        mBtnBackStep.setEnabled(enabled);
        mBtnBrowser.setEnabled(enabled);
        mBtnForwardStep.setEnabled(enabled);
        mBtnFullscreen.setEnabled(enabled);
        mBtnMute.setEnabled(enabled);
        mBtnNextFile.setEnabled(enabled);
        mBtnPlayButton.setEnabled(enabled);
        mBtnPrevFile.setEnabled(enabled);
        mBtnSubtitles.setEnabled(enabled);
        mExt1Button.setEnabled(enabled);
        mExt2Button.setEnabled(enabled);
        mExt3Button.setEnabled(enabled);
        mExt4Button.setEnabled(enabled);
        mExt5Button.setEnabled(enabled);
        mExt6Button.setEnabled(enabled);
        mExt7Button.setEnabled(enabled);
        mExt8Button.setEnabled(enabled);
        mExt9Button.setEnabled(enabled);
        mExt10Button.setEnabled(enabled);
        mPanSizeIHButton.setEnabled(enabled);
        mPanSizeDHButton.setEnabled(enabled);
        mPanSizeIWButton.setEnabled(enabled);
        mPanSizeDWButton.setEnabled(enabled);
        mPanSizeISButton.setEnabled(enabled);
        mPanSizeDSButton.setEnabled(enabled);
        mPanSizeRSButton.setEnabled(enabled);
        mPanMoveRTButton.setEnabled(enabled);
        mPanMoveRMButton.setEnabled(enabled);
        mPanMoveRBButton.setEnabled(enabled);
        mPanMoveCTButton.setEnabled(enabled);
        mPanMoveCMButton.setEnabled(enabled);
        mPanMoveCBButton.setEnabled(enabled);
        mPanMoveLTButton.setEnabled(enabled);
        mPanMoveLMButton.setEnabled(enabled);
        mPanMoveLBButton.setEnabled(enabled);
    }

    /**
     * Tints the same set of controls as setUIEnabled, minus the seek bars and plus the volume
     * image, so disabled controls also look disabled.
     */
    private void setUIColorFilter(int colorFilter) {
        mBtnAudio.setColorFilter(colorFilter);
        mBtnBackStep.setColorFilter(colorFilter);
        mBtnBrowser.setColorFilter(colorFilter);
        mBtnForwardStep.setColorFilter(colorFilter);
        mBtnFullscreen.setColorFilter(colorFilter);
        mBtnMute.setColorFilter(colorFilter);
        mBtnNextFile.setColorFilter(colorFilter);
        mBtnPlayButton.setColorFilter(colorFilter);
        mBtnPrevFile.setColorFilter(colorFilter);
        mBtnSubtitles.setColorFilter(colorFilter);
        mImageVolume.setColorFilter(colorFilter);
        mExt1Button.setColorFilter(colorFilter);
        mExt2Button.setColorFilter(colorFilter);
        mExt3Button.setColorFilter(colorFilter);
        mExt4Button.setColorFilter(colorFilter);
        mExt5Button.setColorFilter(colorFilter);
        mExt6Button.setColorFilter(colorFilter);
        mExt7Button.setColorFilter(colorFilter);
        mExt8Button.setColorFilter(colorFilter);
        mExt9Button.setColorFilter(colorFilter);
        mExt10Button.setColorFilter(colorFilter);
        mPanSizeIHButton.setColorFilter(colorFilter);
        mPanSizeDHButton.setColorFilter(colorFilter);
        mPanSizeIWButton.setColorFilter(colorFilter);
        mPanSizeDWButton.setColorFilter(colorFilter);
        mPanSizeISButton.setColorFilter(colorFilter);
        mPanSizeDSButton.setColorFilter(colorFilter);
        mPanSizeRSButton.setColorFilter(colorFilter);
        mPanMoveRTButton.setColorFilter(colorFilter);
        mPanMoveRMButton.setColorFilter(colorFilter);
        mPanMoveRBButton.setColorFilter(colorFilter);
        mPanMoveCTButton.setColorFilter(colorFilter);
        mPanMoveCMButton.setColorFilter(colorFilter);
        mPanMoveCBButton.setColorFilter(colorFilter);
        mPanMoveLTButton.setColorFilter(colorFilter);
        mPanMoveLMButton.setColorFilter(colorFilter);
        mPanMoveLBButton.setColorFilter(colorFilter);
    }

    /**
     * Connected shows everything enabled in the primary colour. Disconnected disables the
     * controls, tints them with the theme's highlight colour, clears the time and volume labels
     * and sets both bars to zero, so no stale values remain from an earlier connection.
     */
    private void updateControlsUI(boolean isConnected) {
        Resources res = getResources();
        int colorPrimary = res.getColor(R.color.primaryColor);
        int colorHlLight = res.getColor(R.color.hlLightColor);
        int colorHlDark = res.getColor(R.color.hlDarkColor);
        if (isConnected) {
            setUIEnabled(true);
            setUIColorFilter(colorPrimary);
        } else {
            setUIEnabled(false);
            setUIColorFilter(isDarkTheme()?colorHlDark:colorHlLight);
            mTextCurrentVolume.setText("");
            mTextCurrentTime.setText("");
            mTextTotalTime.setText("");
            mSeekProgress.setProgress(0);
            mSeekVolume.setProgress(0);
        }
    }

    /**
     * Forward and backward use the step commands currently chosen in onResume, so they follow the
     * step preference. The close action finishes the activity and then ends the whole process with
     * System.exit(0).
     */
    private final BroadcastReceiver mNotificationControlReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
                sendCommand(COMMAND_PP, null);
            } else if (ACTION_FORWARD.equals(action)) {
                sendCommand(mCommandStepForward, null);
            } else if (ACTION_NEXT.equals(action)) {
                sendCommand(COMMAND_NEXT, null);
            } else if (ACTION_BACKWARD.equals(action)) {
                sendCommand(mCommandStepBack, null);
            } else if (ACTION_PREV.equals(action)) {
                sendCommand(COMMAND_PREV, null);
            } else if (ACTION_CLOSE.equals(action)) {
                finish();
                System.exit(0);
            }
        }
    };

    /**
     * Static and stateless, so each call returns a new filter with the same seven actions.
     */
    private static IntentFilter notificationControlIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TOGGLE_PLAYBACK);
        intentFilter.addAction(ACTION_BACKWARD);
        intentFilter.addAction(ACTION_FORWARD);
        intentFilter.addAction(ACTION_NEXT);
        intentFilter.addAction(ACTION_PREV);
        intentFilter.addAction(ACTION_CLOSE);
        intentFilter.addAction(ACTION_NOTIF_DELETED);
        return intentFilter;
    }

    /**
     * Makes the view visible before animating so the growth is seen, then animates from the
     * current height to the target. Each frame writes the layout height and calls requestLayout,
     * since changing layout params alone does not remeasure the view. The 200 ms decelerating
     * animation matches the arrow's rotation time.
     */
    public void expand(final View v, int height) {
        int prevHeight = v.getHeight();
        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, height);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    /**
     * Shrinks to 36 dp rather than zero and leaves visibility unchanged, so the strip stays on
     * screen at its collapsed height.
     */
    public void collapse(final View v) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(v.getHeight(), dptopx(36));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    /**
     * The cast truncates rather than rounds. Example: 166 dp at a density of 2.75 gives 456.5 and
     * returns 456 pixels.
     */
    public int dptopx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

}
