/*
 * Displays a list of Device entries as rows showing the device model and an icon chosen from the
 * OS type code. onCreateViewHolder inflates item_device_unbind, and onBindViewHolder hands the
 * Device at each position to the holder's bind, which does all the view work.
 */
package app.device.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.style.TextStyleUtils;

import com.talradex.quickback.R;
import com.talradex.quickback.model.Device;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class DeviceUnbindAdapter extends RecyclerView.Adapter<DeviceUnbindAdapter.UnbindDeviceViewHolder> {
    @Override
    public void onBindViewHolder(@NonNull @NotNull DeviceUnbindAdapter.UnbindDeviceViewHolder holder, int position) {
        holder.bind(devices.get(position));
    }

    @NonNull
    @NotNull
    @Override
    public DeviceUnbindAdapter.UnbindDeviceViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_unbind, parent, false);
        return new UnbindDeviceViewHolder(view);
    }

    /**
     * Final reference with no setter and no refresh method here, so whoever changes this list's
     * contents must notify the adapter.
     */
    public final List<Device> devices;

    public DeviceUnbindAdapter(List<Device> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static final class UnbindDeviceViewHolder extends RecyclerView.ViewHolder {

        public UnbindDeviceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * On every bind, sets the model text, gives the root layout a rounded background of radius
         * 8 with the colour string "#FFFFFF", then picks the icon by OS type.
         */
        public final void bind(Device data) {
            View itemView = this.itemView;
            ((TextView)itemView.findViewById(R.id.device_item_type)).setText(data.getDeviceModel());
            TextStyleUtils.setRoundBackground((ConstraintLayout)itemView.findViewById(R.id.fragment_device_unbind_item1), "#FFFFFF", 8.0f);
            // Codes 2 and 4 share the PC icon and 7 and 8 share the server icon; a code outside 1
            // to 8 sets no icon, so the view keeps whatever icon it already shows.
            switch (data.getOsType()) {
                case 1:
                    ((ImageView)itemView.findViewById(R.id.device_item_icon)).setImageResource(R.drawable.android_remote);
                    break;
                case 2:
                    ((ImageView)itemView.findViewById(R.id.device_item_icon)).setImageResource(R.drawable.pc_remote);
                    break;
                case 3:
                    ((ImageView)itemView.findViewById(R.id.device_item_icon)).setImageResource(R.drawable.ios_remote);
                    break;
                case 4:
                    ((ImageView)itemView.findViewById(R.id.device_item_icon)).setImageResource(R.drawable.pc_remote);
                    break;
                case 5:
                    ((ImageView)itemView.findViewById(R.id.device_item_icon)).setImageResource(R.drawable.link);
                    break;
                case 6:
                    ((ImageView)itemView.findViewById(R.id.device_item_icon)).setImageResource(R.drawable.hk_item_device);
                    break;
                case 7:
                case 8:
                    ((ImageView)itemView.findViewById(R.id.device_item_icon)).setImageResource(R.drawable.ic_server);
                    break;
            }
        }
    }
}
