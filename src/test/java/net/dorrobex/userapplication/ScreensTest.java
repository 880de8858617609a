/*
 * Robolectric tests that walk the app's screens by clicking views and starting by hand each
 * activity whose intent the shadows recorded, because Robolectric only records a started activity.
 * Settings saved through UserSettings carry over between activities within a test, so later
 * screens and the assertions see what earlier ones stored. await is shared with ConnectionTest for
 * work that finishes on other threads or later on the looper.
 */
package net.dorrobex.userapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dorrobex.userapplication.activities.AboutActivity_;
import net.dorrobex.userapplication.activities.HomeActivity_;
import net.dorrobex.userapplication.activities.WelcomeBlueToothActivity_;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.bluetooth.UserSettings;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;
import net.dorrobex.userapplication.service.ServerConnectionService;
import net.dorrobex.userapplication.tile_detection.TileDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start from the launcher, the setup flow, Home and the device settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserSettings settings = new UserSettingsFactory(app).create();

    /** Starts the activity that the intent names. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        // The class comes from the intent's component name, and setup() brings the activity to a
        // resumed, visible state so its views can be clicked.
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }

    /** Starts what the manifest's launcher intent names, as Android does. */
    private Activity launch() throws ClassNotFoundException {
        // Uses the launcher intent the manifest declares, so this path follows the manifest rather
        // than a fixed class.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Clicks the view and starts the activity that the click opened. */
    private static Activity click(Activity activity, int id) throws ClassNotFoundException {
        activity.findViewById(id).performClick();
        // The click must have started an activity; getNextStartedActivity consumes one recorded
        // intent, so each call sees a different start.
        return start(shadowOf(activity).getNextStartedActivity());
    }

    private static String opened(Activity activity) {
        // Consumes the next recorded start without running it, to check where a screen leads.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs the main looper, while other threads work, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; each round runs the main looper's due
        // work, and the final assert fails the test if done still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void launcherOpensTheUpdateNotice() throws Exception {
        Activity welcome = launch();
        welcome.findViewById(R.id.misyren_update_button).performClick();
        assertEquals("market://details?id=net.dorrobex.misyren_motorist", shadowOf(welcome).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // second click must fall back to the toast.
        shadowOf(app).checkActivities(true);
        welcome.findViewById(R.id.misyren_update_button).performClick();
        assertEquals("Unable to Connect Try Again...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupFlowSavesThePickedDeviceAndEndsOnHome() throws Exception {
        // The debug button opens an activity that at once starts another: before setup the
        // Bluetooth welcome, after setup (the last assertion) Home.
        assertEquals(WelcomeBlueToothActivity_.class.getName(), opened(click(launch(), R.id.update_debug_button)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        HashSet<BluetoothDevice> paired = new HashSet<>();
        for (String address : new String[] {"00:11:22:33:44:55", "00:11:22:33:44:66"}) {
            paired.add(adapter.getRemoteDevice(address));
            // substring(15) keeps the last two characters, so the names are "Car 55" and "Car 66".
            shadowOf(adapter.getRemoteDevice(address)).setName("Car " + address.substring(15));
        }
        shadowOf(adapter).setBondedDevices(paired);

        Activity setup = click(Robolectric.setupActivity(WelcomeBlueToothActivity_.class), R.id.welcome_bluetooth_yes);
        ListView list = setup.findViewById(R.id.bluetooth_setup_list);
        assertEquals(2, list.getCount());
        // Which device the second row holds depends on list order, so the saved one is compared
        // with that row's item below.
        shadowOf(list).performItemClick(1);
        Activity about = start(shadowOf(setup).getNextStartedActivity());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_recognition_skip).getVisibility());
        // Choosing to use recognition leads to the completion screen, whose button opens Home.
        Activity home = click(click(about, R.id.about_recognition_use), R.id.setup_complete_button);

        assertTrue(settings.useActivityRecognition());
        List<DeviceSettings> saved = settings.getDevices();
        // The saved device prints as the row's text plus its mode, A2DP being the mode this flow
        // assigns.
        assertEquals(list.getItemAtPosition(1) + " (A2DP)", saved.get(0).toString());
        assertEquals(1, saved.size());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.home_devices_list)).getAdapter().getItemCount());
        assertEquals(HomeActivity_.class.getName(), opened(click(launch(), R.id.update_debug_button)));
    }

    @Test
    public void withoutPairedDevicesSetupSaysSoAndRecognitionCannotBeSkipped() throws Exception {
        Activity welcome = Robolectric.setupActivity(WelcomeBlueToothActivity_.class);
        // With no bonded devices the list's empty view shows; the later button leads to the about
        // screen without its skip button.
        assertEquals(View.VISIBLE, click(welcome, R.id.welcome_bluetooth_yes).findViewById(R.id.bluetooth_setup_empty).getVisibility());
        assertEquals(View.GONE, click(welcome, R.id.welcome_bluetooth_later).findViewById(R.id.about_recognition_skip).getVisibility());
    }

    @Test
    public void homeShowsEditedDevicesAndKeepsTheRecognitionSwitch() throws Exception {
        settings.saveDevice(new DeviceSettings("Car", "00:11:22:33:44:55", DeviceSettings.PlayBackMode.A2DP));
        Activity home = Robolectric.setupActivity(HomeActivity_.class);
        View empty = home.findViewById(R.id.home_no_devices_frame);
        assertEquals(View.GONE, empty.getVisibility());
        ((CompoundButton) home.findViewById(R.id.home_use_recognition_check)).setChecked(true);
        // A fresh Home reads the switch back as checked, so checking it was stored.
        assertTrue(((CompoundButton) Robolectric.setupActivity(HomeActivity_.class).findViewById(R.id.home_use_recognition_check)).isChecked());

        RecyclerView list = home.findViewById(R.id.home_devices_list);
        // Idling lays out the RecyclerView so its first row exists to click.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        Activity edit = start(shadowOf(home).getNextStartedActivity());
        RadioGroup modes = edit.findViewById(R.id.edit_device_modes);
        // Child 2 of the mode group is SCO, as the row text after saving shows.
        modes.check(modes.getChildAt(2).getId());
        edit.findViewById(R.id.edit_device_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving changes the settings, and the adapter's preference listener rebinds the row to
        // "Car (SCO)" once the looper runs.
        assertEquals("Car (SCO)", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        start(shadowOf(home).getNextStartedActivity()).findViewById(R.id.edit_device_remove).performClick();
        // Removal shows the empty frame again, but not at once, hence await.
        await(() -> empty.getVisibility() == View.VISIBLE);

        shadowOf(home).clickMenuItem(R.id.home_about);
        assertEquals(AboutActivity_.class.getName(), opened(home));
    }

    @Test
    public void homeAsksForLocationSettingsWhenLocationIsOff() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // With both providers off, Home must ask for a location settings resolution through an
        // intent sender.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity home = Robolectric.setupActivity(HomeActivity_.class);
        await(() -> shadowOf(home).getLastIntentSenderRequest() != null);
    }

    @Test
    public void mapShowsRespondersAndTheMotoristAndKeepsItsSwitch() throws Exception {
        ActivityController<HomeActivity_> controller = Robolectric.buildActivity(HomeActivity_.class).setup();
        HomeActivity_ home = controller.get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map_layout)).getMapAsync(m -> map[0] = m);
        app.sendBroadcast(new Intent(ServerConnectionService.RESPONDER_BR).putExtra("lat", 44.2).putExtra("lng", -77.3));
        app.sendBroadcast(new Intent(TileDetector.MOTORIST_BR).putExtra("lat", 44.5).putExtra("lng", -77.5));
        shadowOf(Looper.getMainLooper()).idle();
        Marker marker = ReflectionHelpers.<List<Marker>>getField(home, "responderList").get(0);
        assertEquals(44.2, marker.getPosition().latitude, 0);
        assertEquals(-77.5, map[0].getCameraPosition().target.longitude, 0);
        // The responder marker is still shown after nine seconds of looper time and hidden by
        // eleven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(marker.isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(marker.isVisible());

        ((CompoundButton) home.findViewById(R.id.home_use_map)).setChecked(false);
        // The switch is off before teardown, so a new Home must read the stored choice: no map
        // fragment, switch off, and latitude 44.5 from the earlier motorist broadcast.
        controller.pause().stop().destroy();
        HomeActivity_ again = Robolectric.setupActivity(HomeActivity_.class);
        assertFalse(((CompoundButton) again.findViewById(R.id.home_use_map)).isChecked());
        assertNull(again.getFragmentManager().findFragmentById(R.id.map_layout));
        assertEquals(44.5, (double) ReflectionHelpers.getField(again, "motoristLastLat"), 1e-5);
    }
}
