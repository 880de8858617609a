/*
 * The Bluetooth welcome step either starts device setup within the setup flow or skips ahead to
 * the recognition screen, reporting that no devices exist.
 */
package net.dorrobex.userapplication.activities;

import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.welcome_bluetooth_activity)
public class WelcomeBlueToothActivity extends BaseActivity {

    @Click(R.id.welcome_bluetooth_yes)
    protected void onYes() {
        // The flag tells the Bluetooth setup screen that it is part of the first-run setup.
        BluetoothSetupActivity_.intent(this)
                .isSetupFlow(true)
                .start();
    }

    @Click(R.id.welcome_bluetooth_later)
    protected void onLater() {
        AboutRecognition_.intent(this)
                .hasDevices(false)
                .start();
    }

}
