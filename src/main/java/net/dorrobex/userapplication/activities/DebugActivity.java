package net.dorrobex.userapplication.activities;

import android.os.Bundle;

import net.dorrobex.userapplication.activities.base.BaseActivity;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;

import org.androidannotations.annotations.EActivity;

/** Takes the user into the app: Home once setup is done, else the setup flow. */
@EActivity
public class DebugActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new UserSettingsFactory(this).create().isDoneSetUp()) {
            HomeActivity_.intent(this).start();
        } else {
            WelcomeBlueToothActivity_.intent(this).start();
        }
        finish();
    }
}
