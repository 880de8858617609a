/*
 * Builds a UserSettings over the private user_settings preferences file, so every instance shares
 * the same stored values.
 */
package net.dorrobex.userapplication.bluetooth;

import android.content.Context;

public class UserSettingsFactory {
    private final Context context;

    public UserSettingsFactory(Context context) {
        this.context = context;
    }

    public UserSettings create() {
        return new UserSettings(context.getSharedPreferences("user_settings", Context.MODE_PRIVATE));
    }
}
