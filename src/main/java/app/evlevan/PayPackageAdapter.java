/*
 * Shows pay packages as rows of name, price and intro, and tracks one picked row by position. A
 * click stores the position, redraws every row so that only the picked row carries the selected
 * state, and then calls the select listener. Each price is read from one of two fields chosen by
 * payType. setData stores payType before the list is rebound.
 */
package app.evlevan;

import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.PayPackage;

import app.util.SpannableUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PayPackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<PayPackage> packages;
    public Function1<? super Integer, Unit> selectListener;
    /**
     * Starts at 0, so the first row is drawn as picked before any click.
     */
    public int selectedPosition;
    /**
     * The pay channel of the prices shown: 6 (PayPal) shows the dollar prices, any other the yuan ones.
     */
    public int payType;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buy_gold, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "from(parent.context).inf…_buy_gold, parent, false)");
        return new PackageViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        View view=holder.itemView;
        TextView nameView =
        (TextView)view.findViewById(R.id.tv_name);
        nameView.setText(this.packages.get(position).getName());
        TextView priceView = view.findViewById(R.id.tv_price);
        SpannableUtil.SpanBuilder builder = SpannableUtil.of("");
        builder.addSpan(new RelativeSizeSpan(0.7f));
        // Example: with payType 6 the row shows getDollar_money(), and with 1 or any other value
        // it shows getMoney(). Both are turned into text by String.valueOf after the 0.7 relative
        // size span is added to the builder.
        builder.append(String.valueOf(payType == 6 ? this.packages.get(position).getDollar_money() : this.packages.get(position).getMoney()));
        priceView.setText(builder.build());
        TextView describeView = view.findViewById(R.id.tv_describe);
        describeView.setText(this.packages.get(position).getIntro().toString());
        

        // Each bind sets or clears the selected state, so a recycled view never keeps the mark of
        // another row.
        view.setSelected(this.selectedPosition == position);
        view.setOnClickListener(clicked -> PayPackageAdapter.handleItemClick(PayPackageAdapter.this, position, clicked));
    }

    public static final void handleItemClick(PayPackageAdapter adapter, int position, View view) {
        Intrinsics.checkNotNullParameter(adapter, "");
        adapter.selectedPosition = position;
        // The whole list is redrawn because the previously picked row is not tracked and must lose
        // its selected state.
        adapter.notifyDataSetChanged();
        Function1<? super Integer, Unit> listener = adapter.selectListener;
        if (listener != null) {
            Intrinsics.checkNotNull(listener);
            listener.invoke(position);
        }
    }

    /**
     * Replaces the list and redraws it with the current payType.
     */
    public final void setPackages( List<PayPackage> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.packages = list;
        notifyDataSetChanged();
    }

    /**
     * Sets the packages and the pay channel their prices are shown for.
     */
    public final void setData(List<PayPackage> list, int payType) {
        // payType is stored first so that the redraw started by setPackages already uses it.
        this.payType = payType;
        setPackages(list);
    }

    public final void setOnSelectListener( Function1<? super Integer, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.selectListener = listener;
    }

    @Override
    public int getItemCount() {
        List<PayPackage> list = this.packages;
        // Zero rows until a list is set, so binding never reads a null list.
        return list == null ? 0 : list.size();
    }

    public static final class PackageViewHolder extends RecyclerView.ViewHolder {

        public PackageViewHolder( View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }
}
