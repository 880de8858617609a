/*
 * A screen pointing the user to a store page for another app, with a second button that leads to
 * the debug screen. If opening the store page fails, a toast asks the user to try again.
 */
package net.dorrobex.userapplication.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import net.dorrobex.appslib.util.BRLog;
import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;
import net.dorrobex.userapplication.bluetooth.UserSettings;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@SuppressLint("Registered")
@EActivity
public class WelcomeActivity extends BaseActivity {

    private UserSettings settings;
    private BRLog log = new BRLog("WelcomeActivity");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);
    }

    @Click(R.id.misyren_update_button)
    protected void misyren_button() {
        log.v("MiSyrenUpdate");
        try {
            // A market: URI opens the store app; any exception here, such as no app handling the
            // URI, is caught and only shown as a toast.
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=net.dorrobex.misyren_motorist")));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    @Click(R.id.update_debug_button)
    protected void goToDebug()
    {
        log.v("goToDebug");
        DebugActivity_.intent(this).start();
        // Finishing removes this screen from the back stack, so Back from the debug screen doesn't
        // return here.
        finish();
    }
}
