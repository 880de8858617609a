/*
 * When the completion button is pressed, setup is marked as done in the user settings and the home
 * screen opens. The flags start a new task and clear the old one, so Back can't return to the
 * setup screens.
 */
package net.dorrobex.userapplication.activities;

import android.content.Intent;

import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;
import net.dorrobex.userapplication.bluetooth.UserSettings;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_setup_complete)
public class SetupComplete extends BaseActivity {

    @Click(R.id.setup_complete_button)
    protected void done() {
        UserSettings settings = new UserSettingsFactory(this).create();
        settings.setDoneSetUp();
        HomeActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
    }

}
