/*
 * Edits one saved device passed in as a serializable extra: the radio group shows its playback
 * mode, save writes the chosen mode back under the same address, and remove deletes that address's
 * entry.
 */
package net.dorrobex.userapplication.activities;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/** Changes a saved device's playback mode, or removes the device. The modes' buttons are in PlayBackMode's order. */
@EActivity(R.layout.activity_edit_device)
public class EditDeviceActivity extends BaseActivity {

    @Extra
    protected DeviceSettings deviceSettings;

    @ViewById(R.id.edit_device_name)
    protected TextView name;

    @ViewById(R.id.edit_device_modes)
    protected RadioGroup modes;

    @AfterViews
    protected void viewInit() {
        // The mode's ordinal picks which child button to check; for example, SCO (ordinal 2)
        // checks the third button.
        name.setText(deviceSettings.name());
        ((RadioButton) modes.getChildAt(deviceSettings.mode().ordinal())).setChecked(true);
    }

    @Click(R.id.edit_device_save)
    protected void onSave() {
        // Maps the checked button's id back to its position in the group, which values() turns
        // into a mode; for example, the second button gives 1 and so A2DP.
        int checked = modes.indexOfChild(findViewById(modes.getCheckedRadioButtonId()));
        // The name and address are kept from the extra, so this replaces the stored entry under
        // the same key.
        new UserSettingsFactory(this).create().saveDevice(new DeviceSettings(
                deviceSettings.name(), deviceSettings.address(), DeviceSettings.PlayBackMode.values()[checked]));
        finish();
    }

    @Click(R.id.edit_device_remove)
    protected void onRemove() {
        // Removal matches only on the address, so the mode in the extra does not matter.
        new UserSettingsFactory(this).create().removeDevice(deviceSettings);
        finish();
    }
}
