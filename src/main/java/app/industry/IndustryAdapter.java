/*
 * Shows the top-level IndustryBean names as a single-choice list where one row is highlighted. The
 * adapter keeps selectedPosition, starting from the constructor value. onBindViewHolder styles the
 * row at that position with the highlight colours and attaches a click handler that routes to the
 * static onItemClick. onItemClick forwards the position to the listener set through
 * setOnItemClickListener, then moves the selection and rebinds both the old and new rows. Clicks
 * change nothing until a listener is set.
 */
package app.industry;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.IndustryBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class IndustryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<IndustryBean> items;
    public Function1<? super Integer, Unit> listener;
   /**
    * Index of the highlighted row; it is only compared with bound positions, so a value outside
    * the list highlights nothing.
    */
   public int selectedPosition;
    public IndustryAdapter(List<IndustryBean> items,int selectedPosition) {
        super();
        this.items = items;
        this.selectedPosition=selectedPosition;
    }

    @Override
    public int getItemCount() {
        List<IndustryBean> list = this.items;
        return list == null ? 0 : list.size();
    }

    public static final  void onItemClick(IndustryAdapter adapter, int position, View view){
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        Function1 it = adapter.listener;
        if (it != null) {  //if 判断句柄是否为null
            it.invoke(position);

            //adapter局部刷新
            adapter.notifyItemChanged(adapter.selectedPosition);
            adapter.selectedPosition=position;
            adapter.notifyItemChanged(adapter.selectedPosition);
        }
    }

    public final void setOnItemClickListener(Function1<? super Integer, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }




    public static final class IndustryHolder extends RecyclerView.ViewHolder {
        public IndustryHolder(View item) {
            super(item);
            Intrinsics.checkNotNullParameter(item, "item");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_text, parent, false);
        Intrinsics.checkNotNullExpressionValue(v, "from(parent.context).inf\u2026m_rv_text, parent, false)");
        return new IndustryAdapter.IndustryHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        View itemView = holder.itemView;
        ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setMaxEms(8);   //设置一行最多放几个字
        ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setEllipsize(TextUtils.TruncateAt.END);
        ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setText(items==null||items.get(position)==null?null:items.get(position).getName());
        // The lambda captures the position of this bind, and a recycled holder gets a fresh
        // listener on its next bind.
        holder.itemView.setOnClickListener(v -> {this.onItemClick(this,position, v);});  //大括号中执行句柄监听器是否为null
        // Both branches set text and background colour because a recycled holder may still carry
        // the other row's styling.
        if(position==selectedPosition){
            ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setTextColor(Color.parseColor("#006EFF"));
            ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setBackgroundColor(Color.parseColor("#FFFFFF"));
        }else {
            ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setTextColor(Color.parseColor("#313754"));
            ((AppCompatTextView)itemView.findViewById(R.id.tv_industry)).setBackgroundColor(Color.parseColor("#F7F7F9"));
        }
    }
}
