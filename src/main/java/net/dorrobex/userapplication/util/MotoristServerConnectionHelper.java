/*
 * Passes the base class the host string and port integer from the app's resources, so the server
 * is changed there rather than in code.
 */
package net.dorrobex.userapplication.util;

import android.content.Context;

import net.dorrobex.appslib.util.ServerConnectionHelper;
import net.dorrobex.userapplication.R;

/** The alert server that res/values/settings.xml names. */
public class MotoristServerConnectionHelper extends ServerConnectionHelper {
    public MotoristServerConnectionHelper(Context context) {
        super(context.getString(R.string.server_host), context.getResources().getInteger(R.integer.server_port));
    }
}
