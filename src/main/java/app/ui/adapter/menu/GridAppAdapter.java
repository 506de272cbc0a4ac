/*
 * Shows apps as grid cells with an icon and a name, with icons rounded at radius 20. setApps
 * stores the list and redraws everything. A click passes the position captured at bind time to
 * itemClickListener when one is set, and no selection state changes. Before inflating a cell,
 * onCreateViewHolder recomputes density with AutoSizeCompat so the cell's dimensions use the
 * adapted density.
 */
package app.ui.adapter.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.model.AppBean;

import app.util.ImageLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import me.jessyan.autosize.AutoSizeCompat;

public final class GridAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<AppBean> apps;

    //点击事件回调
    public Function1<? super Integer, Unit> itemClickListener;

    public final void setApps(List<AppBean> list) {
        this.apps = list;
        notifyDataSetChanged();
    }

    /** 添加item点击事件*/
    public final void setItemClickListener(Function1<? super Integer, Unit> listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        List<AppBean> list = this.apps;
        return list == null ? 0 : list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final View itemView = holder.itemView;
        // The item is read once and used for both the icon and the name; when apps is null both
        // get null.
        final AppBean item = this.apps == null ?
                null : this.apps.get(position);

        ImageLoader.INSTANCE.loadRoundedImage(
                MyApplication.Companion.getContext(), item == null ? null : item.getLogo(), (ImageView) itemView.findViewById(R.id.iv_app_icon), 20);

        TextView appName = itemView.findViewById(R.id.tv_app_name);
        appName.setText(item == null ? null : item.getName());

        itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                this.itemClickListener.invoke(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Runs before inflate so that the sizes in adapter_quick_app are resolved against the
        // converted density.
        AutoSizeCompat.autoConvertDensityOfGlobal(parent.getResources());
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_quick_app, parent, false);
        // The holder only wraps the view, so AppAdapter's holder class serves here too.
        return new AppAdapter.AppViewHolder(view);
    }
}
