/*
 * Turns the volume keys into screen controls while the "pref_live" preference is on, and otherwise
 * leaves key events to the system. A first volume-up press only shows the volume panel. While that
 * panel counts as shown, both volume keys pass through normally. A short volume-down press locks
 * the screen, and holding it opens the power dialog. The flags volumePanelShown and
 * volumeDownPending and their delayed runnables all run on one Handler. They are reset by screen
 * broadcasts and reloaded by command broadcasts. onServiceConnected must run first: it loads
 * preferences, reads longPressTimeout and enables key filtering.
 */
package com.pelrovik.volumepower;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccService extends AccessibilityService {
    private int screenWidth;
    private int screenHeight;
    private SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private BroadcastReceiver screenReceiver;
    private AudioManager audioManager;

    private CommandReceiver commandReceiver;
    private Rect statusBarArea = new Rect();
    private Rect navbarArea = new Rect();
    private ArrayList<Rect> windowRects = new ArrayList<Rect>();
    private boolean liveEnabled = false;
    /**
     * True for 3000 ms after the panel was last shown or touched by a volume key. While true,
     * volume keys are not consumed, so they change the volume as usual.
     */
    private boolean volumePanelShown = false;
    private int keyCode;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service. So the
     * posted runnables run on the same thread as onKeyEvent and the receivers, and the flags need
     * no locking.
     */
    private Handler handler = new Handler();
    private Runnable resetRunnable;
    private ArrayList<String> whitelist;
    private ArrayList<String> blacklist;
    /**
     * One flag per KeyAction constant, which makes 13 slots, all false at start.
     */
    private boolean[] keyActions = new boolean[KeyAction.values().length];
    private int longPressTimeout;
    private PointBuffer pointBuffer = new PointBuffer();
    private Runnable longPressRunnable;
    /**
     * Set when a volume-down press starts a long-press timer. Cleared by the timer itself or by
     * ScreenReceiver.
     */
    private boolean volumeDownPending = false;
    private boolean musicException;
    private boolean callException;

    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    /**
     * Looks up the platform's status_bar_height dimension by name. Returns 0 when the resource id
     * is 0, meaning not found.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
    /**
     * Copies the stored "blacklist" and "whitelist" string sets into lists. When a stored set is
     * absent or empty, the list stays empty and an empty set is committed synchronously under that
     * key.
     */
    private void loadLists(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        blacklist = new ArrayList<String>();
        Set<String> blackset = preferences.getStringSet("blacklist", Collections.<String>emptySet());

        if (blackset.isEmpty())
        {
            Set<String> defaultBlacklist = new HashSet<String>(blacklist);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet("blacklist", defaultBlacklist);
            editor.commit();
        }
        else {
            blacklist = new ArrayList<String>(blackset);
        }

        whitelist = new ArrayList<>();
        Set<String> whiteset = preferences.getStringSet("whitelist", Collections.<String>emptySet());

        if (whiteset.isEmpty())
        {
            Set<String> defaultWhitelist = new HashSet<String>(whitelist);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet("whitelist", defaultWhitelist);
            editor.commit();
        }
        else {
            whitelist = new ArrayList<String>(whiteset);
        }
    }
    /**
     * Its only use here is to size keyActions.
     */
    private enum KeyAction
    {
        MOVE,
        ADJUST,
        TIMER,
        PAUSE_TIMER,
        SET_TIMER,
        HOME,
        S_UP,
        S_UP_SLOW,
        UP,
        DOWN,
        S_DOWN_SLOW,
        S_DOWN,
        HIDE
    }

    /**
     * The editor field is replaced on each call. All three flags default to false when never
     * saved.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        liveEnabled = preferences.getBoolean("pref_live", false);
        musicException = preferences.getBoolean("pref_exception_music", false);
        callException = preferences.getBoolean("pref_exception_call", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister is wrapped on its own, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. One failure must not
        // skip the other or the flag write below.
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) { }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) { }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        editor.putBoolean("service_running", false);
        editor.apply();
    }

    @Override
    public void onInterrupt() {}
    /**
     * Returning true consumes the event; returning false lets the system handle it.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent keyEvent) {
        if (!liveEnabled) {
            return super.onKeyEvent(keyEvent);
        }

        keyCode = keyEvent.getKeyCode();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // conditionsMet is false when the screen is not interactive, when music plays and the
        // music exception is on, or when audio is in any non-normal mode (ringing or a call) and
        // the call exception is on. In those cases volume keys are not consumed.
        boolean on = powerManager.isInteractive();
        boolean conditionsMet = on &&
                !(musicException && audioManager.isMusicActive()) &&
                !(callException && audioManager.getMode() != AudioManager.MODE_NORMAL);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (conditionsMet) {
                    // The down event is swallowed only when its matching up will show the panel.
                    // Otherwise the system gets the down and changes the volume.
                    return !volumePanelShown;
                }
                return false;
            }

            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (conditionsMet) {
                    if (!volumePanelShown) {
                        // ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without changing
                        // the level.
                        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                        handler.removeCallbacks(resetRunnable);
                        resetRunnable = new Runnable() {
                            @Override
                            public void run() {
                                volumePanelShown = false;
                            }
                        };
                        handler.postDelayed(resetRunnable, 3000);
                        volumePanelShown = true;
                        return true;
                    }
                    else {
                        handler.removeCallbacks(resetRunnable);
                        resetRunnable = new Runnable() {
                            @Override
                            public void run() {
                                volumePanelShown = false;
                            }
                        };
                        handler.postDelayed(resetRunnable, 3000);
                    }
                }
                return false;
            }
            return conditionsMet;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (conditionsMet) {
                    if (!volumePanelShown) {
                        // Auto-repeat downs from a held key are consumed so they do not start more
                        // timers.
                        if (keyEvent.getRepeatCount() > 0) {
                            return true;
                        }
                        // If the key is still held after longPressTimeout, the power dialog opens.
                        // Clearing volumeDownPending then stops the following up event from also
                        // locking the screen.
                        longPressRunnable = new Runnable() {
                            @Override
                            public void run() {
                                performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                                volumeDownPending = false;
                            }
                        };
                        handler.postDelayed(longPressRunnable, longPressTimeout);
                        volumeDownPending = true;
                    }
                    else {
                        // With the panel shown, volume-down passes through and lowers the volume.
                        return false;
                    }
                }
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (conditionsMet) {
                    // While the panel counts as shown, each release restarts the 3000 ms window
                    // and passes through.
                    if (volumePanelShown) {
                        handler.removeCallbacks(resetRunnable);
                        resetRunnable = new Runnable() {
                            @Override
                            public void run() {
                                volumePanelShown = false;
                            }
                        };
                        handler.postDelayed(resetRunnable, 3000);
                        return false;
                    }

                    // A release before the long-press timer fired counts as a short press. The
                    // screen is locked and the pending power-dialog runnable is cancelled.
                    if (volumeDownPending) {
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                        handler.removeCallbacks(longPressRunnable);
                    }
                }
            }
            // When conditions hold, every volume-down event reaches this point and is consumed,
            // including the down that starts the timer.
            return conditionsMet;
        }
        return super.onKeyEvent(keyEvent);
    }

    @Override
    public void onServiceConnected() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        editor.putBoolean("service_running", true);
        editor.apply();
        AccessibilityServiceInfo info = getServiceInfo();
        // Without FLAG_REQUEST_FILTER_KEY_EVENTS the system does not deliver key events to
        // onKeyEvent.
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);

        commandReceiver = new CommandReceiver();
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
        // From API 33 a runtime receiver must declare whether it is exported. Older versions
        // instead restrict senders to holders of the package-scoped permission string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, commandFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        windowRects.add(new Rect());
        measureScreenSize();
        ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        // The system long-press delay is the hold time that separates the power dialog from
        // locking the screen.
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        getStatusBarHeight();
        loadPreferences();

        // Screen-off and user-present broadcasts both go to ScreenReceiver.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenFilter);
    }

    /**
     * Switches on the "command" string extra of broadcasts with the ACC_LISTENER_SERVICE action.
     */
    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("command").equals("configuration_changed")) {
            } else if (intent.getStringExtra("command").equals("refresh_live")) {
                // Reads the preferences field, which onServiceConnected assigns before this
                // receiver is registered.
                liveEnabled = preferences.getBoolean("pref_live", false);
            } else if (intent.getStringExtra("command").equals("show_overlay")) {
            } else if (intent.getStringExtra("command").equals("report")) {
                // Replies to a "report" command with a broadcast on the ACT_LISTENER_SERVICE
                // action carrying message "ready".
                Intent replyIntent = new Intent(
                        "com.pelrovik.volumepower.ACT_LISTENER_SERVICE");
                replyIntent.putExtra("message", "ready");
                sendBroadcast(replyIntent);
            } else if (intent.getStringExtra("command").equals("refresh_values")) {
                loadPreferences();
            } else if (intent.getStringExtra("command").equals("refresh_graphics")) {
            } else if (intent.getStringExtra("command").equals("refresh_lists")) {
                loadLists();
            } else if (intent.getStringExtra("command").equals("refresh_app_setting")) {
            } else if (intent.getStringExtra("command").equals("enable_landscape")) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
                loadPreferences();
            } else if (intent.getStringExtra("command").equals("disable_landscape")) {
                // Same metrics read as enable_landscape, but with width and height stored swapped.
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                screenHeight = metrics.widthPixels;
                screenWidth = metrics.heightPixels;
                loadPreferences();
            } else if (intent.getStringExtra("command").equals("activate")) {
            } else if (intent.getStringExtra("command").equals("deactivate")) {
            } else if (intent.getStringExtra("command").equals("recents")) {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            } else if (intent.getStringExtra("command").equals("disable")) {
                disableSelf();
            }
        }
    }

    /**
     * Clears pending timers and both flags whenever the screen turns off or the user unlocks. This
     * keeps a half-finished press or a stale panel window from affecting the next session.
     */
    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.removeCallbacks(longPressRunnable);
            handler.removeCallbacks(resetRunnable);
            volumePanelShown = false;
            volumeDownPending = false;
        }
    }

    // Measures the screen; the result is not stored.
    private void measureScreenSize() {
        int width;
        int height;
        // Below API 30 the size comes from the default display's metrics. From API 30 it comes
        // from the bounds of the maximum window metrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        else {
            WindowMetrics windowMetrics = getApplicationContext().getSystemService(WindowManager.class).getMaximumWindowMetrics();
            width = windowMetrics.getBounds().width();
            height = windowMetrics.getBounds().height();
        }
    }

    /**
     * Holds a fixed array of 20 points.
     */
    private class PointBuffer {
        private Point[] points = new Point[20];

        /**
         * Every slot starts at (0,0), so no entry in the array is null after construction.
         */
        public PointBuffer() {
            points[0] = new Point(0, 0);
            points[1] = new Point(0, 0);
            points[2] = new Point(0, 0);
            points[3] = new Point(0, 0);
            points[4] = new Point(0, 0);
            points[5] = new Point(0, 0);
            points[6] = new Point(0, 0);
            points[7] = new Point(0, 0);
            points[8] = new Point(0, 0);
            points[9] = new Point(0, 0);
            points[10] = new Point(0, 0);
            points[11] = new Point(0, 0);
            points[12] = new Point(0, 0);
            points[13] = new Point(0, 0);
            points[14] = new Point(0, 0);
            points[15] = new Point(0, 0);
            points[16] = new Point(0, 0);
            points[17] = new Point(0, 0);
            points[18] = new Point(0, 0);
            points[19] = new Point(0, 0);
        }
    }
}
