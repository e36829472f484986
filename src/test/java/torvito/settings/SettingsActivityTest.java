/*
 * Drives SettingsActivity under Robolectric by clicking settings and dialog buttons. Results are
 * checked through shared preferences, started and stopped services, and local broadcasts. The PIN
 * tests enter digits through the pin dialog's number buttons and read its tutorial text to follow
 * its state. Several tests recreate the activity while a dialog is open and then continue with the
 * latest dialog.
 */
package torvito.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.moolocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

import torvito.activity.SettingsActivity;
import torvito.core.App;
import torvito.service.LockscreenService;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This static flag is reset before each activity is built so it does not carry over from
        // an earlier test in the same process.
        App.lockscreenServiceStarted = false;
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each digit selects its button by index, digit minus '0'. Idling after the last press lets
     * the dialog react before the caller reads it.
     */
    private static void enterPin(Dialog dialog, String digits) {
        int[] ids = {R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2,
                R.id.pin_code_button_3, R.id.pin_code_button_4, R.id.pin_code_button_5,
                R.id.pin_code_button_6, R.id.pin_code_button_7, R.id.pin_code_button_8,
                R.id.pin_code_button_9};
        for (char c : digits.toCharArray()) {
            dialog.findViewById(ids[c - '0']).performClick();
        }
        idle();
    }

    private static String tutorial(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.pin_tutorial)).getText().toString();
    }

    private boolean lockscreenEnabled() {
        // The lockscreen counts as enabled when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("setting_enable_lockscreen", true);
    }

    @Test
    public void switchingOffAsksAndDisableStopsTheService() {
        SwitchCompat lockSwitch = activity.findViewById(R.id.setting_lockscreen_switch);
        assertTrue(lockSwitch.isChecked());

        // Unchecking the switch asks for confirmation instead of disabling at once.
        lockSwitch.setChecked(false);
        idle();
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(lockscreenEnabled());
        assertFalse(lockSwitch.isChecked());
        // Confirming stops LockscreenService, which the shadow application records.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(LockscreenService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void cancellingTheDisableDialogTurnsTheSwitchBackOn() {
        SwitchCompat lockSwitch = activity.findViewById(R.id.setting_lockscreen_switch);
        lockSwitch.setChecked(false);
        idle();
        // The negative button turns the switch back on and leaves both the preference and the
        // service untouched.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(lockSwitch.isChecked());
        assertTrue(lockscreenEnabled());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void choosingPinCreatesAndConfirmsIt() {
        activity.findViewById(R.id.setting_security_type).performClick();
        idle();
        AlertDialog typeDialog = latestAlert();
        // Item 1 of the type list is the PIN option, which is later saved as type 1.
        typeDialog.getListView().performItemClick(null, 1, 1);
        typeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Dialog pin = ShadowDialog.getLatestDialog();
        // The pin dialog first asks the user to create a PIN, then to confirm it.
        assertEquals(app.getString(R.string.pin_code_create), tutorial(pin));
        enterPin(pin, "1234");
        assertEquals(app.getString(R.string.pin_code_confirm), tutorial(pin));

        // A confirmation that differs saves nothing and asks again
        enterPin(pin, "4321");
        assertEquals(app.getString(R.string.pin_code_incorrect), tutorial(pin));
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
        // Neither the PIN nor the type is stored after the mismatch.
        assertNull(prefs.getString("settings_security_pin_pass", null));
        assertEquals(0, prefs.getInt("settings_security_type", 0));

        // Entering the first PIN again completes the flow, so the first entry survives the failed
        // confirmation. The dialog closes, and the summary shows the PIN option.
        enterPin(pin, "1234");
        assertFalse(pin.isShowing());
        assertEquals("1234", prefs.getString("settings_security_pin_pass", null));
        assertEquals(1, prefs.getInt("settings_security_type", 0));
        TextView desc = activity.findViewById(R.id.setting_security_type_desc);
        assertEquals(app.getString(R.string.settings_screenlock_option_pin), desc.getText().toString());
    }

    @Test
    public void changingTheTypeWithAPinAsksForItFirst() {
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
        prefs.putString("settings_security_pin_pass", "2580");
        prefs.putInt("settings_security_type", 1);

        activity.findViewById(R.id.setting_security_type).performClick();
        idle();
        Dialog pin = ShadowDialog.getLatestDialog();
        // When a PIN exists, the first dialog is the PIN check rather than the type list.
        assertFalse(pin instanceof AlertDialog);
        assertEquals(app.getString(R.string.pin_code_validate), tutorial(pin));

        // A wrong PIN keeps the check dialog open with the incorrect text.
        enterPin(pin, "1111");
        assertTrue(pin.isShowing());
        assertEquals(app.getString(R.string.pin_code_incorrect), tutorial(pin));

        enterPin(pin, "2580");
        assertFalse(pin.isShowing());
        AlertDialog typeDialog = latestAlert();
        assertTrue(typeDialog.isShowing());
        // Once the check passes, the type list opens with the stored type, 1, selected.
        assertEquals(1, typeDialog.getListView().getCheckedItemPosition());
    }

    @Test
    public void pinDialogRestoredWithTheScreenStillSavesThePin() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.setting_security_type).performClick();
        idle();
        latestAlert().getListView().performItemClick(null, 1, 1);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The activity is recreated while the create dialog is open. The latest dialog afterwards
        // is the one that must still save the PIN.
        controller.recreate();
        idle();

        Dialog pin = ShadowDialog.getLatestDialog();
        enterPin(pin, "1234");
        enterPin(pin, "1234");
        assertFalse(pin.isShowing());
        assertEquals("1234", new SharedPreferencesUtil(app).getString("settings_security_pin_pass", null));
    }

    @Test
    public void fingerprintValidatesTheRestoredPinDialogThenStopsListening() {
        // The shadow reports hardware with one enrolled fingerprint, so the PIN check can also
        // accept a fingerprint.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
        prefs.putString("settings_security_pin_pass", "2580");
        prefs.putInt("settings_security_type", 1);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.setting_security_type).performClick();
        idle();
        controller.recreate();
        idle();

        // A successful fingerprint closes the check dialog restored after recreation.
        fingerprints.authenticationSucceeds();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        try {
            // The shadow throws IllegalStateException when no authentication is pending, so
            // reaching the catch shows that listening stopped after the success.
            fingerprints.authenticationSucceeds();
            fail("still listening");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void logoutAsksThenBroadcasts() {
        final List<Intent> received = new ArrayList<>();
        // The receiver is registered on the local broadcast manager for the logout action before
        // the click.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("setting_activit_logout"));

        activity.findViewById(R.id.settings_logout).performClick();
        idle();
        // Nothing is broadcast until the dialog is confirmed.
        assertTrue(received.isEmpty());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Exactly one broadcast follows the confirmation, and the activity finishes.
        assertEquals(1, received.size());
        assertTrue(activity.isFinishing());
    }
}
