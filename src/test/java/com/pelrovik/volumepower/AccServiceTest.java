/*
 * Robolectric tests that bind AccService the way the system does, then drive it with key events,
 * broadcasts and main-looper time to check which keys it consumes and which global actions it
 * performs. connect resolves the service's manifest entry, fakes the system's connection and calls
 * onServiceConnected. press, actions, send and advance are the helpers each test builds on.
 * Preferences are written before connect, or followed by a refresh command, because the tests
 * expect the service to read them only at those points.
 */
package com.pelrovik.volumepower;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityInteractionClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {
    /**
     * The fake connection is registered under this id with AccessibilityInteractionClient and also
     * written into the service, so the service's calls reach the fake.
     */
    private static final int CONNECTION_ID = 7;

    /** The system's side of the binding: it hands the service its info from the manifest's xml. */
    static class Connection extends IAccessibilityServiceConnection.Default {
        /**
         * Set by connect from the resolved manifest entry and returned to the service as its
         * starting info.
         */
        AccessibilityServiceInfo info;
        /**
         * Holds whatever the service writes back, so a test can check the flags it requested.
         */
        AccessibilityServiceInfo setInfo;
        /**
         * Becomes true when the service calls disableSelf, which the disable command is expected
         * to trigger.
         */
        boolean disabled;

        @Override
        public AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Override
        public void setServiceInfo(AccessibilityServiceInfo info) {
            setInfo = info;
        }

        @Override
        public void disableSelf() {
            disabled = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final Connection connection = new Connection();

    /** Binds AccService as Android does, with pref_live as given. */
    static AccService connect(boolean live, Connection connection) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the value synchronously, so it is stored before the service reads it on
        // connect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_live", live).commit();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one accessibility service must resolve; none or several fails here rather than
        // binding the wrong one.
        assertEquals(1, found.size());
        connection.info = new AccessibilityServiceInfo(found.get(0), app);
        AccService service = Robolectric.setupService(AccService.class);
        AccessibilityInteractionClient.addConnection(CONNECTION_ID, connection, false);
        // mConnectionId is a private field of AccessibilityService, so it is set by reflection;
        // without it the service would not find the fake registered under CONNECTION_ID.
        ReflectionHelpers.setField(service, "mConnectionId", CONNECTION_ID);
        // Called last, once the connection is reachable, because the service fetches and sets its
        // info here.
        service.onServiceConnected();
        return service;
    }

    /** A short press: whether the service consumed it. */
    static boolean press(AccService service, int keyCode) {
        // The non-short-circuit & always sends the up event, even when the down was not consumed;
        // the result is true only if both were consumed.
        return service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                & service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static List<Integer> actions(AccService service) {
        // The tests read and clear this list in place to see the global actions performed so far.
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private void send(String command) {
        app.sendBroadcast(new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE")
                .setPackage(app.getPackageName()).putExtra("command", command));
        // Broadcasts are delivered on the main looper, so it is idled until the receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long millis) {
        // Moves the looper clock forward and runs every callback posted with a delay up to then,
        // such as a pending long-press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void connectsFromManifestAndStoresRunningState() throws Exception {
        AccService service = connect(false, connection);
        assertTrue((connection.info.getCapabilities()
                & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS) != 0);
        assertTrue((connection.setInfo.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
        assertTrue(preferences.getBoolean("service_running", false));

        // The default of true makes the check fail unless onDestroy actually stored false.
        service.onDestroy();
        assertFalse(preferences.getBoolean("service_running", true));
    }

    @Test
    public void shortVolumeDownLocksScreen() throws Exception {
        AccService service = connect(true, connection);
        assertTrue(press(service, KEYCODE_VOLUME_DOWN));
        // Waiting out the long-press timeout after release gives any pending callback the chance
        // to run; only the lock action may appear.
        advance(ViewConfiguration.getLongPressTimeout());
        assertEquals(Collections.singletonList(GLOBAL_ACTION_LOCK_SCREEN), actions(service));
    }

    @Test
    public void longVolumeDownOpensPowerDialog() throws Exception {
        AccService service = connect(true, connection);
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN)));
        // Holding the key for the full long-press timeout before release turns the press into the
        // power dialog.
        advance(ViewConfiguration.getLongPressTimeout());
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_VOLUME_DOWN)));
        assertEquals(Collections.singletonList(GLOBAL_ACTION_POWER_DIALOG), actions(service));

        // Held with key repeats: one power dialog, and no lock on release.
        actions(service).clear();
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN)));
        // Twenty repeats 50 ms apart keep the key held for 1000 ms; each repeat must still be
        // consumed.
        for (int repeat = 1; repeat <= 20; repeat++) {
            advance(50);
            assertTrue(service.onKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN, repeat)));
        }
        advance(ViewConfiguration.getLongPressTimeout());
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_VOLUME_DOWN)));
        assertEquals(Collections.singletonList(GLOBAL_ACTION_POWER_DIALOG), actions(service));
    }

    @Test
    public void volumeUpShowsPanelThenVolumeKeysPassForThreeSeconds() throws Exception {
        AccService service = connect(true, connection);
        assertTrue(press(service, KEYCODE_VOLUME_UP));
        // With the panel shown, the next volume press is expected to pass through to the system.
        assertFalse(press(service, KEYCODE_VOLUME_UP));
        advance(2000);
        assertFalse(press(service, KEYCODE_VOLUME_DOWN));
        // This press comes 4000 ms after the panel but only 2000 ms after the last passed press,
        // so it still passes only if each passed key restarts the three-second window.
        advance(2000);
        assertFalse(press(service, KEYCODE_VOLUME_DOWN));
        assertTrue(actions(service).isEmpty());

        // 3000 ms after the last passed press the window has ended, and volume down locks again.
        advance(3000);
        assertTrue(press(service, KEYCODE_VOLUME_DOWN));
        assertEquals(Collections.singletonList(GLOBAL_ACTION_LOCK_SCREEN), actions(service));
    }

    @Test
    public void keysPassWhenScreenOffOrExcepted() throws Exception {
        // Both exceptions are switched on before connect, since the service reads them when it
        // connects.
        preferences.edit().putBoolean("pref_exception_music", true)
                .putBoolean("pref_exception_call", true).commit();
        AccService service = connect(true, connection);
        // A key other than volume is never consumed.
        assertFalse(press(service, KeyEvent.KEYCODE_BACK));

        shadowOf(audioManager).setIsMusicActive(true);
        assertFalse(press(service, KEYCODE_VOLUME_DOWN));
        shadowOf(audioManager).setIsMusicActive(false);

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        assertFalse(press(service, KEYCODE_VOLUME_DOWN));
        // Each condition is reset before the next, so every check tests one reason to let the key
        // pass.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertFalse(press(service, KEYCODE_VOLUME_DOWN));
        assertTrue(actions(service).isEmpty());
    }

    @Test
    public void commandsRefreshReportAndAct() throws Exception {
        AccService service = connect(false, connection);
        // A change made after connect is expected to have no effect until a refresh command
        // reloads it.
        preferences.edit().putBoolean("pref_live", true).commit();
        send("refresh_live");
        assertTrue(press(service, KEYCODE_VOLUME_DOWN));

        for (String command : Arrays.asList("refresh_values", "enable_landscape", "disable_landscape")) {
            // pref_live is switched off before each command and back on after it, so each command
            // is shown to reload the value by itself.
            preferences.edit().putBoolean("pref_live", false).commit();
            send(command);
            assertFalse(command, press(service, KEYCODE_VOLUME_DOWN));
            preferences.edit().putBoolean("pref_live", true).commit();
        }

        send("report");
        // The reply comes back on a different action, ACT_LISTENER_SERVICE, and the first such
        // broadcast is taken.
        Intent reply = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.pelrovik.volumepower.ACT_LISTENER_SERVICE".equals(i.getAction()))
                .findFirst().get();
        assertEquals("ready", reply.getStringExtra("message"));

        send("refresh_lists");
        // A null default makes the check fail if refresh_lists left either set unstored; both must
        // exist and be empty.
        assertTrue(preferences.getStringSet("whitelist", null).isEmpty());
        assertTrue(preferences.getStringSet("blacklist", null).isEmpty());

        send("recents");
        // Only the most recent action is checked, since earlier presses in this test added lock
        // actions.
        assertEquals(GLOBAL_ACTION_RECENTS, (int) actions(service).get(actions(service).size() - 1));
        send("disable");
        assertTrue(connection.disabled);
    }

    @Test
    public void screenOffOrUnlockClearsKeyState() throws Exception {
        AccService service = connect(true, connection);
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        // The screen goes off while volume down is held, so the long press pending for it must not
        // fire.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(ViewConfiguration.getLongPressTimeout());
        assertTrue(actions(service).isEmpty());

        // Volume up opens the pass-through window; the unlock broadcast is expected to end it, so
        // the next volume down is consumed again.
        press(service, KEYCODE_VOLUME_UP);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(press(service, KEYCODE_VOLUME_DOWN));
        assertEquals(Collections.singletonList(GLOBAL_ACTION_LOCK_SCREEN), actions(service));
    }
}
