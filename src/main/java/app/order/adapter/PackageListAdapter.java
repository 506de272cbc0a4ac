/*
 * Shows a list of AppPackage entries in RecyclerView rows, with each row's tv_name holding the
 * package title. A tap on a row reports its position through the optional onItemClick callback.
 * Data enters through the constructor or setPackages, which redraws every row. Binding attaches a
 * click listener that forwards to the static onItemClicked helper.
 */
package app.order.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.AppPackage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class PackageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must not be null, because getItemCount calls size on it directly.
     */
    public List<AppPackage> packages;
    public Function1<? super Integer, Unit> onItemClick;

    public PackageListAdapter(List<AppPackage> list) {
        this.packages = list;
    }

    public final void setPackages(List<AppPackage> list) {
        this.packages = list;
        // Rebinds every row, which also replaces each row's click listener so that it carries the
        // position in the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.packages.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        View view = viewHolder.itemView;
        AppPackage appPackage = this.packages.get(position);
        TextView textView = (TextView) view.findViewById(R.id.tv_name);
        String title = appPackage.getTitle();
        textView.setText(title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                PackageListAdapter.onItemClicked(PackageListAdapter.this, position, view2);
            }
        });
    }

    /**
     * Reads onItemClick at click time, so a callback set after binding still fires; with no
     * callback the tap is ignored.
     */
    public static final void onItemClicked(PackageListAdapter packageListAdapter, int position, View view) {
        Function1<? super Integer, Unit> listener = packageListAdapter.onItemClick;
        if (listener != null) {
            listener.invoke(Integer.valueOf(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_buy_order, viewGroup, false);
        return new PackageViewHolder(inflate);
    }

    public static final class PackageViewHolder extends RecyclerView.ViewHolder {
        public PackageViewHolder(View view) {
            super(view);
        }
    }
}
