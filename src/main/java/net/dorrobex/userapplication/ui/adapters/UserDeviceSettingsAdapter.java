/*
 * Feeds a RecyclerView one text row per device that UserSettings returns. The constructor reads
 * the list and registers the adapter with the settings, so each later preference change replaces
 * the list and rebinds every row. A row click passes its bound DeviceSettings to the listener from
 * setListener.
 */
package net.dorrobex.userapplication.ui.adapters;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.bluetooth.UserSettings;

/** A row per saved device, kept up to date with the settings. */
public class UserDeviceSettingsAdapter extends RecyclerView.Adapter<UserDeviceSettingsAdapter.Holder>
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface OnSettingsClickedListener {
        void onSettingsClicked(DeviceSettings settings);
    }

    private final UserSettings settings;
    private List<DeviceSettings> devices;
    private OnSettingsClickedListener listener;

    public UserDeviceSettingsAdapter(UserSettings settings) {
        this.settings = settings;
        this.devices = settings.getDevices();
        settings.registerListener(this);
    }

    public void setListener(OnSettingsClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The key is ignored, so any change reloads the whole list, and notifyDataSetChanged
        // rebinds every row since no finer range is known.
        devices = settings.getDevices();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The framework layout's root is a TextView, which onBindViewHolder casts itemView to;
        // RecyclerView attaches the view itself, hence false.
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final DeviceSettings device = devices.get(position);
        ((TextView) holder.itemView).setText(device.toString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still works; with
                // none, clicks are ignored.
                if (listener != null) {
                    listener.onSettingsClicked(device);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
