/*
 * Shows a list of DeviceX entries, each row pairing a device-type icon and label with an
 * AmountView quantity picker. The list is held by reference, and setDevices swaps it and redraws
 * every row. Binding reads the row's DeviceX for the picker's limit, icon and name, then wires the
 * picker so each amount change goes to amountChangeListener with the row position. The listener
 * can be set or replaced at any time, because each change reads the field when it fires.
 */
package app.device.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.DeviceX;
import com.talradex.quickback.widget.AmountView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class DeviceAmountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and held by reference, so outside edits to this list show only after a refresh such
     * as setDevices; getItemCount reads its size directly, so it must not be null.
     */
    public List<DeviceX> devices;

    public DeviceAmountAdapter(List<DeviceX> mList) {
        this.devices = mList;
    }
    /**
     * Swaps the backing list and calls notifyDataSetChanged, which rebinds every visible row
     * instead of computing a diff.
     */
    public final void setDevices(List<DeviceX> mDeviceList) {
        devices = mDeviceList;
        this.notifyDataSetChanged();
    }
    public static final class DeviceAmountViewHolder extends RecyclerView.ViewHolder {

        public DeviceAmountViewHolder(@NonNull View itemView) {
            super(itemView);

        }

    }
    @NonNull
    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pt_device, parent, false);
        return new DeviceAmountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull RecyclerView.ViewHolder holder, int position) {
        // The picker's limit is up_limit parsed as an int, or 1 when it is null; for example "5"
        // gives a limit of 5, while a non-numeric string makes Integer.parseInt throw
        // NumberFormatException during binding.
        View itemView = holder.itemView;
        ((AmountView)itemView.findViewById(R.id.amount_view_device)).setGoods_storage(devices.get(position).getUp_limit() == null ? 1 : Integer.parseInt(devices.get(position).getUp_limit()));
        // Types 1 to 5 take a fixed label from resources, 6 to 8 show the device's own name, and 7
        // and 8 share the server icon; any other type sets neither icon nor name.
        switch (devices.get(position).getType()) {
            case 1:
                ((ImageView)itemView.findViewById(R.id.iv_device_tag)).setImageResource(R.drawable.android_remote);
                ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(itemView.getResources().getString(R.string.cloud_android_2));
                break;
            case 2:
                ((ImageView)itemView.findViewById(R.id.iv_device_tag)).setImageResource(R.drawable.pc_remote);
                ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(itemView.getResources().getString(R.string.cable_pc_desktop));
                break;
            case 3:
                ((ImageView)itemView.findViewById(R.id.iv_device_tag)).setImageResource(R.drawable.ios_remote);
                ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(itemView.getResources().getString(R.string.cloud_ios_gray));
                break;
            case 4:
                ((ImageView)itemView.findViewById(R.id.iv_device_tag)).setImageResource(R.drawable.pc_remote);
                ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(itemView.getResources().getString(R.string.cable_pc_app));
                break;
            case 5:
                ((ImageView)itemView.findViewById(R.id.iv_device_tag)).setImageResource(R.drawable.link);
                ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(itemView.getResources().getString(R.string.backup_device));
                break;
            case 6:
                ((ImageView)itemView.findViewById(R.id.iv_device_tag)).setImageResource(R.drawable.hk_item_device);
                ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(devices.get(position).getName());
                break;
            case 7:
            case 8:
                ((ImageView)itemView.findViewById(R.id.iv_device_tag)).setImageResource(R.drawable.ic_server);
                ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(devices.get(position).getName());
                break;
        }
        ((AmountView)itemView.findViewById(R.id.amount_view_device)).setOnAmountChangeListener((changedView, amount, isActive) -> {
            // Reports the position captured at bind time with the new amount and flag, does
            // nothing when no listener is set, and returns Unit.INSTANCE because the picker's
            // listener is a Kotlin function type.
            if (amountChangeListener != null) {
                amountChangeListener.invoke(position, amount, isActive);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Invoked as (position, amount, isActive); while it is null, amount changes are dropped.
     */
    public Function3<? super Integer, ? super Integer, ? super Boolean, Unit> amountChangeListener;

    public final void setAmountChangeListener(Function3<? super Integer, ? super Integer, ? super Boolean, Unit> listener) {
        this.amountChangeListener = listener;
    }
}
