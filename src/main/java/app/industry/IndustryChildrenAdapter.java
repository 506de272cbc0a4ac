/*
 * Shows the IndustryChildren names of a chosen industry as a list with one highlighted row. The
 * owner swaps in a new list and selection through setItems, which rebinds every row.
 * onBindViewHolder colours the row whose position equals selectedPosition and wires its click to
 * onItemClick. onItemClick passes the position to the listener and then records it as the
 * selection. Without a listener set, clicks neither notify nor change the selection.
 */
package app.industry;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.IndustryChildren;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class IndustryChildrenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * -1 matches no bound position, so no child is highlighted until setItems or a click sets one.
     */
    public int selectedPosition=-1;
    /**
     * Stays null until setItems runs, and getItemCount reports 0 rows in that case.
     */
    public List<IndustryChildren> items;
    public Function1<? super Integer, Unit> listener;

    public IndustryChildrenAdapter() {
        super();
    }

    @Override
    public int getItemCount() {
        List list = this.items;
        return list == null ? 0 : list.size();

    }

    public static final void onItemClick(IndustryChildrenAdapter adapter, int position, View view) {
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        // The selection moves only when a listener exists, and the listener sees the click before
        // the field changes; only the clicked row is notified to rebind.
        if (adapter.listener != null) {
            Function1 it = adapter.listener;
            if (it != null) {
                it.invoke(position);
            }
            adapter.selectedPosition=position;
            adapter.notifyItemChanged(position);

        }
    }

    public final void setItems(List<IndustryChildren> items, int selectedPosition) {
        this.items = items;
        this.selectedPosition=selectedPosition;
        // A full refresh is used because both the list and the highlighted row may change at once.
        this.notifyDataSetChanged();
    }

    public final void setOnItemClickListener(Function1<? super Integer, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    public static final class IndustryChildHolder extends RecyclerView.ViewHolder {
        public IndustryChildHolder(View item) {
            super(item);
            Intrinsics.checkNotNullParameter(item, "item");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_text, parent, false);
        Intrinsics.checkNotNullExpressionValue(v, "from(parent.context).inf\u2026m_rv_text, parent, false)");
        return new IndustryChildrenAdapter.IndustryChildHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        View itemView = holder.itemView;
        ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setMaxEms(13);           //设置一行最多放几个字
        ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setEllipsize(TextUtils.TruncateAt.END);
        TextView childrenTextView=(AppCompatTextView)itemView.findViewById(R.id.tv_industry);

        childrenTextView.setText(items==null||items.get(position)==null?null:items.get(position).getName());  //把text 放到tv上
        holder.itemView.setOnClickListener((v) -> {
            onItemClick(this, position, v); //调用监听器
        });
        // Only the text colour differs between the selected row and the others; the background is
        // left as the layout sets it.
        if(position==selectedPosition){

            ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setTextColor(Color.parseColor("#006EFF"));
        }else {
            ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setTextColor(Color.parseColor("#313754"));
        }

    }
}
