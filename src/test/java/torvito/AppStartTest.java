/*
 * Checks that the manifest's application object is the one App.getInstance returns. It then
 * resolves the package's launcher intent and runs that activity through its whole lifecycle,
 * expecting LoginActivity with its login and fragment containers inflated.
 */
package torvito;

import android.app.Activity;
import android.content.Intent;

import com.moolocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torvito.core.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndLauncherOpensWelcomeScreen() throws Exception {
        // The manifest's application has run every init step of onCreate.
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());

        Intent launch = App.getInstance().getPackageManager().getLaunchIntentForPackage("com.moolocker");
        assertNotNull(launch);
        // The launcher class is read from the intent's component, so the test follows whatever the
        // manifest declares; asSubclass throws a ClassCastException if that class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals("torvito.activity.LoginActivity", launcher.getName());
        assertNotNull(activity.findViewById(R.id.login_container));
        assertNotNull(activity.findViewById(R.id.fragment_placeholder));
    }
}
