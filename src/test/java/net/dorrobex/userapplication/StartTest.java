package net.dorrobex.userapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import net.dorrobex.userapplication.activities.HomeActivity_;
import net.dorrobex.userapplication.activities.WelcomeBlueToothActivity_;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher intent opens the update notice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest's launcher intent names, as Android does. */
    static Activity launch(Application app) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Follows the activity's next started intent. */
    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void updateOpensTheStorePageOrSaysItCannot() throws Exception {
        Activity welcome = launch(app);
        welcome.findViewById(R.id.misyren_update_button).performClick();
        assertEquals("market://details?id=net.dorrobex.misyren_motorist",
                shadowOf(welcome).getNextStartedActivity().getData().toString());

        shadowOf(app).checkActivities(true);
        welcome.findViewById(R.id.misyren_update_button).performClick();
        assertEquals("Unable to Connect Try Again...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugOpensSetupThenHome() throws Exception {
        Activity welcome = launch(app);
        welcome.findViewById(R.id.update_debug_button).performClick();
        assertEquals(WelcomeBlueToothActivity_.class, next(next(welcome)).getClass());

        new UserSettingsFactory(app).create().setDoneSetUp();
        welcome = launch(app);
        welcome.findViewById(R.id.update_debug_button).performClick();
        assertEquals(HomeActivity_.class, next(next(welcome)).getClass());
    }
}
