/*
 * Shows the about layout through AndroidAnnotations and adds no behaviour of its own.
 */
package net.dorrobex.userapplication.activities;

import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.activities.base.BaseActivity;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_about)
public class AboutActivity extends BaseActivity {
}
