/*
 * Starts LockscreenService under Robolectric, sends a screen-off broadcast, and looks for the
 * lockscreen view the service added to the window manager. One test unlocks with the plain unlock
 * control. The other stores a PIN setting first and checks that only the stored digits remove the
 * view.
 */
package torvito.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.moolocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import torvito.service.LockscreenService;
import torvito.util.SharedPreferencesUtil;
import torvito.view.LockscreenView;

@RunWith(RobolectricTestRunner.class)
public class LockscreenServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The start intent carries is_start_service true. Idling after the SCREEN_OFF broadcast lets
     * the service's receiver add the lockscreen before a test looks for it.
     */
    private void startServiceAndTurnScreenOff() {
        Intent start = new Intent(app, LockscreenService.class).putExtra("is_start_service", true);
        Robolectric.buildService(LockscreenService.class, start).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every view the shadow window manager holds and keeps the last LockscreenView that
     * still has a parent. Returns null when none is attached.
     */
    private LockscreenView shownLockscreen() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        LockscreenView found = null;
        for (View view : windowManager.getViews()) {
            if (view instanceof LockscreenView && view.getParent() != null) {
                found = (LockscreenView) view;
            }
        }
        return found;
    }

    @Test
    public void screenOffShowsTheLockscreenAndItsControlUnlocks() {
        assertNull(shownLockscreen());
        startServiceAndTurnScreenOff();

        LockscreenView lockscreen = shownLockscreen();
        assertNotNull(lockscreen);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) lockscreen.getLayoutParams();
        // The lockscreen is added as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

        lockscreen.findViewById(R.id.lockscreen_unlock).performClick();
        assertNull(shownLockscreen());
    }

    @Test
    public void pinLockscreenUnlocksOnlyWithTheStoredPin() {
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
        prefs.putString("settings_security_pin_pass", "2580");
        prefs.putInt("settings_security_type", 1);
        startServiceAndTurnScreenOff();
        LockscreenView lockscreen = shownLockscreen();
        // With a PIN set, the view has no unlock control, so the keypad is the only way out.
        assertNull(lockscreen.findViewById(R.id.lockscreen_unlock));

        press(lockscreen, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4);
        TextView tutorial = lockscreen.findViewById(R.id.pin_tutorial);
        // A wrong four-digit entry shows the incorrect text and leaves the lockscreen attached.
        assertEquals(app.getString(R.string.pin_code_incorrect), tutorial.getText().toString());
        assertEquals(lockscreen, shownLockscreen());

        press(lockscreen, R.id.pin_code_button_2, R.id.pin_code_button_5, R.id.pin_code_button_8, R.id.pin_code_button_0);
        // The stored PIN detaches the view from its window.
        assertNull(lockscreen.getParent());
        assertNull(shownLockscreen());
    }

    private static void press(View root, int... ids) {
        for (int id : ids) {
            root.findViewById(id).performClick();
        }
    }
}
