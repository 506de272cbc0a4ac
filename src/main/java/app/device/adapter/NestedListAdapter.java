/*
 * Renders rows from a list of small untyped lists, where each inner list supplies a display name,
 * a count and a device-type code by index. Data arrives through a constructor or setLists, which
 * replaces the reference and redraws all rows. Binding reads elements 0, 1 and 2 of the row's
 * inner list to set name, count and icon. It also toggles a divider line under the row from
 * showDivider and the row's place in the list.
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

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class NestedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 整体数据列表
    public List<? extends List<? extends Object>> lists;
    /**
     * When false, every row's divider is hidden; when true, all rows except the last show one.
     */
    public boolean showDivider = true;

    // 静态内部类 ViewHolder
    public static final class NestedListViewHolder extends RecyclerView.ViewHolder {
        public NestedListViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // 构造函数
    public NestedListAdapter(List<? extends List<? extends Object>> lists, boolean showDivider) {
        this.lists = lists;
        this.showDivider = showDivider;
    }

    // With dividers between the rows
    public NestedListAdapter(List<? extends List<? extends Object>> lists) {
        this(lists, true);
    }

    // showDivider falls back to true when bit 2 of the mask is set
    public NestedListAdapter(List lists, boolean showDivider, int defaultsMask, DefaultConstructorMarker marker) {
        // Worked example: a mask of 2 always yields true whatever showDivider holds, while a mask
        // of 0 passes the given value through.
        this(lists, (defaultsMask & 2) != 0 ? true : showDivider);
    }

    /**
     * Unchecked cast of the wildcard-typed field, so the binder can read inner elements as Object.
     */
    public final List<List<Object>> getLists() {
        return (List<List<Object>>)this.lists;
    }

    // Setter 方法，更新数据列表并通知 RecyclerView 更新
    public final void setLists(List<? extends List<? extends Object>> lists) {
        // A null argument throws before the field changes; the constructors accept null, which
        // getItemCount treats as zero rows.
        Intrinsics.checkNotNullParameter(lists, "lists");
        this.lists = lists;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List currentLists = this.lists;
        return currentLists == null ? 0 : currentLists.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each inner list needs at least three elements, or get(0..2) throws
        // IndexOutOfBoundsException; element 0 gets a fixed suffix appended and element 1 goes
        // through String.valueOf, so a null shows as "null".
        View itemView = holder.itemView;
        ((TextView)itemView.findViewById(R.id.tv_device_name)).setText(getLists().get(position).get(0) + "设备 ");
        ((TextView)itemView.findViewById(R.id.tv_device_num)).setText(String.valueOf(getLists().get(position).get(1)));
        if (showDivider) {
            // Hides the line under the last row: with three rows, positions 0 and 1 show it and
            // position 2 does not.
            if (position == getLists().size() - 1) {
                itemView.findViewById(R.id.v_device_line).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.v_device_line).setVisibility(View.VISIBLE);
            }
        } else {
            itemView.findViewById(R.id.v_device_line).setVisibility(View.GONE);
        }

        Object deviceType = getLists().get(position).get(2);
        // Intrinsics.areEqual uses equals, so element 2 must be a boxed Integer; a Long or a
        // string with the same digits matches no branch and leaves the icon unchanged.
        if (Intrinsics.areEqual(deviceType, 1)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.android_remote);
        } else if (Intrinsics.areEqual(deviceType, 2)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.pc_remote);
        } else if (Intrinsics.areEqual(deviceType, 3)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.ios_remote);
        } else if (Intrinsics.areEqual(deviceType, 4)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.pc_remote);
        } else if (Intrinsics.areEqual(deviceType, 5)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.link);
        } else if (Intrinsics.areEqual(deviceType, 6)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.hk_item_device);
        } else if (Intrinsics.areEqual(deviceType, 7)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.ic_server);
        } else if (Intrinsics.areEqual(deviceType, 8)) {
            ((ImageView)itemView.findViewById(R.id.iv_device_bg)).setImageResource(R.drawable.ic_server);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_device_my_common, parent, false);
        // Null check on the inflated view; the message text only names the expression that
        // produced it.
        Intrinsics.checkNotNullExpressionValue(view, "from(parent.context)\n   \u2026my_common, parent, false)");
        RecyclerView.ViewHolder viewHolder = new NestedListViewHolder(view);
        return viewHolder;
    }
}
