/*
 * Checks the whole path from the settings screen to a running service. AccService is bound with
 * pref_live off; clicking the first preference in the activity's list turns pref_live on. The
 * activity's broadcast reaches the service once the main looper idles, and a short volume-down
 * press then locks the screen.
 */
package com.pelrovik.volumepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void switchingLiveOnMakesRunningServiceLock() throws Exception {
        AccService service = AccServiceTest.connect(false, new AccServiceTest.Connection());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ListView list = activity.getListView();
        // Position 0 is taken to be the pref_live switch; clicking it toggles the stored value
        // from false to true.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Delivers the broadcast the preference change sent, so the service reloads pref_live
        // before the press.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_live", false));
        assertTrue(AccServiceTest.press(service, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                AccServiceTest.actions(service));
    }
}
