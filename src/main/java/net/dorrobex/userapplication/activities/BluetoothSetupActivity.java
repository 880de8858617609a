/*
 * Lists the bonded Bluetooth devices by name and saves the tapped one with A2DP playback. In the
 * setup flow it goes on to AboutRecognition and tells it a device exists; otherwise it just closes
 * and returns to the previous screen.
 */
package net.dorrobex.userapplication.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/** Lists the paired devices; the one picked is saved. */
@EActivity(R.layout.activity_bluetooth_setup)
public class BluetoothSetupActivity extends BaseActivity {

    @Extra
    protected boolean isSetupFlow;

    @ViewById(R.id.bluetooth_setup_list)
    protected ListView list;

    /**
     * Filled in step with the adapter's name list, so a list position picks the same device in
     * both.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @AfterViews
    protected void viewInit() {
        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on hardware without Bluetooth; the lists then stay
        // empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                names.add(device.getName());
            }
        }
        // With no bonded devices, the bluetooth_setup_empty view is shown in place of the list.
        list.setEmptyView(findViewById(R.id.bluetooth_setup_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @ItemClick(R.id.bluetooth_setup_list)
    protected void onDevicePicked(int position) {
        BluetoothDevice device = devices.get(position);
        // A new pick always gets A2DP, which EditDeviceActivity can change later; saving
        // overwrites any stored entry with the same address.
        new UserSettingsFactory(this).create().saveDevice(
                new DeviceSettings(device.getName(), device.getAddress(), DeviceSettings.PlayBackMode.A2DP));
        if (isSetupFlow) {
            // hasDevices(true) makes AboutRecognition show its skip button.
            AboutRecognition_.intent(this).hasDevices(true).start();
        } else {
            finish();
        }
    }
}
