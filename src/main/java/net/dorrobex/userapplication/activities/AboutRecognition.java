/*
 * Serves as a setup screen whose two buttons both save the recognition choice and then open
 * SetupComplete; the skip button shows only when the launching intent says that a device was
 * saved.
 */
package net.dorrobex.userapplication.activities;

import android.view.View;

import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/** Explains activity recognition and turns it on, or off when the user has devices and skips it. */
@EActivity(R.layout.activity_about_recognition)
public class AboutRecognition extends BaseActivity {

    /**
     * AndroidAnnotations fills this from the intent extra; when the extra is absent it stays
     * false, which hides skip.
     */
    @Extra
    protected boolean hasDevices;

    @ViewById(R.id.about_recognition_skip)
    protected View skip;

    @AfterViews
    protected void viewInit() {
        // GONE removes the button from the layout entirely rather than just hiding it.
        skip.setVisibility(hasDevices ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.about_recognition_use)
    protected void onUse() {
        next(true);
    }

    @Click(R.id.about_recognition_skip)
    protected void onSkip() {
        next(false);
    }

    /**
     * UserSettings commits synchronously before the next screen starts, so SetupComplete already
     * sees the saved choice.
     */
    private void next(boolean useRecognition) {
        new UserSettingsFactory(this).create().setUseActivityRecognition(useRecognition);
        SetupComplete_.intent(this).start();
    }
}
