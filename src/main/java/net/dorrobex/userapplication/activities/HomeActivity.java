/*
 * The home screen lists the user's saved device settings, offers a switch for activity
 * recognition, and optionally shows a map with the motorist's position and responder markers. When
 * the views are ready, viewInit builds the adapter, starts a location-settings check off the UI
 * thread and restores saved preferences; if the map is enabled, loadMap adds the map fragment,
 * registers the broadcast receiver and starts a one-second ticker. Broadcasts either move the
 * camera to the motorist or add responder markers, and the ticker blinks those markers and clears
 * them after a countdown. onDestroy saves the map choice and the last motorist position for the
 * next launch.
 */
package net.dorrobex.userapplication.activities;

import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import net.dorrobex.appslib.util.BRLog;
import net.dorrobex.appslib.util.location_finders.GoogleLocationSettingsHelper;
import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.bluetooth.UserSettings;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;
import net.dorrobex.userapplication.tile_detection.TileDetector;
import net.dorrobex.userapplication.ui.adapters.UserDeviceSettingsAdapter;
import net.dorrobex.userapplication.util.AnyChangeDataObserver;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_home)
@OptionsMenu(R.menu.menu_main)
public class HomeActivity extends BaseActivity implements UserDeviceSettingsAdapter.OnSettingsClickedListener, OnMapReadyCallback {
    /**
     * Request code passed with the location-settings resolution, so its outcome can be matched
     * when it returns.
     */
    public static final int G_API_RESOLUTION_CODE = 1192227;

    /**
     * Tagged logger used for receiver registration, map loading and location-settings results.
     */
    private final BRLog log = new BRLog("HomeActivity");
    @ViewById(R.id.home_devices_list)
    protected RecyclerView deviceList;

    @ViewById(R.id.home_no_devices_frame)
    protected View noDevices;

    @ViewById(R.id.home_use_recognition_check)
    protected CompoundButton useRecognitionSwitch;

    /**
     * Built in viewInit and shared with the adapter, which reads the device list from it.
     */
    private UserSettings usersSettings;

    private MapFragment mMapFragment;

    private GoogleMap gMap;
    /**
     * Last motorist coordinates, from preferences or the latest broadcast; they center the map and
     * are saved on destroy.
     */
    private double motoristLastLat;
    private double motoristLastLng;
    /**
     * Markers added since the last clear; created by loadMap and set to null when the map is
     * unloaded, so the ticker and updateResponder rely on the map being loaded.
     */
    private List<Marker> responderList;
    private CheckBox useMapCB;
    /**
     * Mirrors the map checkbox; it also tells onDestroy whether the receiver is registered.
     */
    private boolean useMap;
    public static final String PREFS_NAME = "DorrobexSimplePrefs";

    private GoogleLocationSettingsHelper helper;

    /**
     * Colour of the responder markers after the last tick; it stays unchanged while the list is
     * empty.
     */
    private boolean isRed = true;

    /**
     * Seconds left before the markers are cleared. Example: a responder arrives at 0 and sets 10;
     * ten ticks count it down to 0, and the eleventh tick clears everything.
     */
    private int responderCount;
    /**
     * Created during construction on the main thread, so the ticker runs on the same thread as the
     * broadcast receiver and the UI.
     */
    private Handler sHandler = new Handler();
    // Blinks the responder markers every second and clears them once the countdown runs out.
    private Runnable sUpdateTask = new Runnable() {

        @Override
        public void run() {
            if((isRed == true) && (!responderList.isEmpty())){
                for(Marker responderMarker : responderList)
                    responderMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                isRed = false;
            }
            else if((isRed == false) && (!responderList.isEmpty())){
                for(Marker responderMarker : responderList)
                    responderMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                isRed = true;
            }
            // At zero the list and the whole map are cleared on every tick until another responder
            // arrives.
            if(responderCount <= 0) {
                responderList.clear();
                if(gMap != null)
                    gMap.clear();
                responderCount = 0;
            }
            else{
                responderCount--;
            }
            // Removing pending copies before reposting merges a duplicate post from loadMap into a
            // single one-second chain.
            sHandler.removeCallbacks(sUpdateTask);
            sHandler.postDelayed(sUpdateTask, 1000);
        }
    };


    /**
     * Any change to the adapter's data rechecks whether the empty view should replace the list.
     */
    private RecyclerView.AdapterDataObserver observer = new AnyChangeDataObserver() {
        @Override
        public void onChanged() {
            showEmptyViewIfNeeded();
        }
    };

    /**
     * Dispatches on the action string; each action was added to the filter in loadMap.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("net.dorrobex.userapplication.service.ServerConnectionService")) {
                updateResponder(intent);
            }
            if(intent.getAction().equals("net.dorrobex.userapplication.tile_detection.TileDetector")) {
                updateMotorist(intent);
            }

        }
    };

    @AfterViews
    protected void viewInit() {
        // These settings back both the recognition switch and the device adapter.
        usersSettings = new UserSettingsFactory(this).create();

        useRecognitionSwitch.setChecked(usersSettings.useActivityRecognition());

        deviceList.setLayoutManager(new LinearLayoutManager(this));

        UserDeviceSettingsAdapter adapter = new UserDeviceSettingsAdapter(usersSettings);
        adapter.registerAdapterDataObserver(observer);
        adapter.setListener(this);
        deviceList.setAdapter(adapter);

        // Sets the initial list or empty-view state, because the observer only fires on later
        // changes.
        showEmptyViewIfNeeded();

        helper = new GoogleLocationSettingsHelper(this);

        // Runs in the background; if settings need changing, a resolution dialog may open.
        getLocationSettings();

        // Must run before the checkbox is set, so that it shows the saved value.
        loadPrefs();
        useMapCB = findViewById(R.id.home_use_map);
        // The state is set before the listener is attached, so restoring it doesn't trigger a
        // load; the explicit loadMap call at the end does that.
        useMapCB.setChecked(useMap);
        useMapCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked) {
                    useMap = true;
                    loadMap();
                }
                else
                {
                    log.v("Unloading Map");
                    useMap = false;
                    // Unloading removes the fragment, drops the map and marker list, stops the
                    // ticker and unregisters the receiver, reversing loadMap.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(mMapFragment);
                    fragmentTransaction.commit();
                    responderList = null;
                    gMap = null;
                    sHandler.removeCallbacks(sUpdateTask);
                    unregisterReceiver(br);
                    log.v("Unregistered broadcast receiver");

                }
            }
        });
        if(useMap)
            loadMap();

    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Preferences are written synchronously with commit; prefs_set marks that saved values
        // exist for loadPrefs.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("prefs_set", true);
        editor.putBoolean("use_map",useMapCB.isChecked());
        // Coordinates are stored as floats, so some precision of the doubles is lost on reload.
        editor.putFloat("motorist_lat", (float) motoristLastLat);
        editor.putFloat("motorist_lng", (float) motoristLastLng);
        editor.commit();
        // The receiver is only registered while the map is loaded.
        if(useMap) {
            unregisterReceiver(br);
            log.v("Unregistered broadcast receiver");
        }
        // Stops the ticker so it doesn't keep posting after the activity is gone.
        sHandler.removeCallbacks(sUpdateTask);

        helper.disconnect();
    }

    @CheckedChange(R.id.home_use_recognition_check)
    protected void useRecognitionChange(CompoundButton button, boolean checked) {
        usersSettings.setUseActivityRecognition(checked);
    }

    @Click(R.id.home_add_device_button)
    protected void addDeviceClick() {
        BluetoothSetupActivity_.intent(this)
                .isSetupFlow(false)
                .start();
    }

    @Override
    public void onSettingsClicked(DeviceSettings settings) {
        EditDeviceActivity_.intent(this)
                .deviceSettings(settings)
                .start();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void showEmptyViewIfNeeded() {
        // An empty list also disables the recognition switch, so it can't be turned on with no
        // devices.
        boolean isEmpty = deviceList.getAdapter().getItemCount() == 0;
        showEmptyView(isEmpty);

        if (isEmpty && !useRecognitionSwitch.isChecked())
            useRecognitionSwitch.setEnabled(false);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void showEmptyView(boolean show) {
        noDevices.setVisibility(show ? View.VISIBLE : View.GONE);
        deviceList.setVisibility(!show ? View.VISIBLE : View.GONE);

        if (show)
            useRecognitionSwitch.setEnabled(false);
        else
            useRecognitionSwitch.setEnabled(true);
    }

    @OptionsItem(R.id.home_about)
    protected void onOptionAbout() {
        AboutActivity_.intent(this).start();
    }

    @Background
    protected void getLocationSettings() {
        if (!isFinishing()) {
            GoogleLocationSettingsHelper.Result result = helper.getLocationSettings();
            log.v("location result", result);
            onLocationSettingsResult(result);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void onLocationSettingsResult(GoogleLocationSettingsHelper.Result result) {
        if (!isFinishing()) {
            PendingIntent resolution = result.getResolutionIntent();
            // A null resolution means no user action is needed, so nothing is shown.
            if (resolution != null) {
                onResolution(resolution);
            }
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void onResolution(PendingIntent resolution) {
        if (!isFinishing()) {
            try {
                // Launches the system's resolution UI; if sending fails, the error is only logged.
                startIntentSenderForResult(resolution.getIntentSender(), G_API_RESOLUTION_CODE, null, 0, 0 ,0);
                log.v("onResolution: ", resolution);
            } catch (IntentSender.SendIntentException e) {
                log.w("", e);
            }
        }
    }
    @Override
    public void onMapReady(GoogleMap map) {
        // An existing map reference is kept; either way the camera centers on the last motorist
        // position at zoom 15 and the my-location layer is switched on.
        if(gMap == null) {
            gMap = map;
        }
        LatLng currentLoc = new LatLng(motoristLastLat,motoristLastLng);
        gMap.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));
        gMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        gMap.setMyLocationEnabled(true);

    }

    private void updateMotorist(Intent intent)
    {
        log.v("Got Motorist Location");
        // Missing extras default to 0. The position is stored even without a map, so a later map
        // load centers on it.
        double motoristLat =  intent.getDoubleExtra("lat", 0);
        double motoristLng = intent.getDoubleExtra("lng", 0);
        motoristLastLat = motoristLat;
        motoristLastLng = motoristLng;
        if(gMap == null)
            return;
        LatLng currentLoc = new LatLng(motoristLat,motoristLng);
        gMap.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));
        gMap.moveCamera(CameraUpdateFactory.zoomTo(15));

    }

    private void updateResponder(Intent intent)
    {
        log.v("Got Responder Location");
        // Responders are ignored until the map callback has set gMap.
        if(gMap == null)
            return;
        double responderLat =  intent.getDoubleExtra("lat", 0);
        double responderLng = intent.getDoubleExtra("lng", 0);
        LatLng responderLoc = new LatLng(responderLat,responderLng);
        responderList.add(gMap.addMarker(new MarkerOptions().position(responderLoc).title("Responder Location")));
        // The countdown starts only from zero, so responders arriving while it runs don't extend
        // the ten-second window.
        if(responderCount == 0) {
            responderCount = 10;
        }

    }

    private void loadMap()
    {
        log.v("Loading Map");
        responderList = new ArrayList<Marker>();
        mMapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_layout,mMapFragment);
        fragmentTransaction.commit();
        // The map arrives later through onMapReady; the block below covers a map reference that is
        // already held.
        mMapFragment.getMapAsync(this);
        if(gMap != null)
        {
            LatLng currentLoc = new LatLng(motoristLastLat,motoristLastLng);
            gMap.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));
            gMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            gMap.setMyLocationEnabled(true);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dorrobex.userapplication.service.ServerConnectionService");
        filter.addAction("net.dorrobex.userapplication.tile_detection.TileDetector");
        // Only senders holding TileDetector.PERMISSION can deliver; with a null scheduler,
        // onReceive runs on the main thread.
        registerReceiver(br, filter, TileDetector.PERMISSION, null);
        log.v("Registered broadcast receiver");
        // Starts the one-second blink and countdown chain.
        sHandler.postDelayed(sUpdateTask, 1000);
    }


    public void loadPrefs()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Without prefs_set (first run), both fields get the same fixed defaults that the
        // stored-value branch falls back to.
        boolean prefsset = settings.getBoolean("prefs_set",false);
        if(prefsset)
        {
            useMap  =  settings.getBoolean("use_map",true);
            motoristLastLat = settings.getFloat("motorist_lat",(float)44.160786);
            motoristLastLng = settings.getFloat("motorist_lng",(float)-77.381760);
        }
        else
        {
            useMap = true;
            motoristLastLat = 44.160786;
            motoristLastLng = -77.381760;
        }
    }
}
