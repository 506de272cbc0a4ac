/*
 * Lists apps as rows with an icon and a name, with icons loaded at corner radius 18. setApps
 * replaces the list and redraws all rows. A click first clears the app's is_select flag if it was
 * set and reports that position as removed. It then hands the position to the listener, if one has
 * been set.
 */
package app.ui.adapter.menu;

import android.annotation.SuppressLint;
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

public final class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<AppBean> apps;

    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        public AppViewHolder(View itemView) {
            super(itemView);
        }
    }

    //点击事件监听
    public Function1<? super Integer, Unit> itemClickListener;

    @SuppressLint("NotifyDataSetChanged")
    public final void setApps(List<AppBean> list) {
        this.apps = list;
        notifyDataSetChanged();
    }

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

        // When apps is null there are no rows, so the null branches only pass null on to the
        // loader and the text view.
        AppBean bean = this.apps == null ? null : this.apps.get(position);
        ImageLoader.INSTANCE.loadRoundedImage(
                MyApplication.Companion.getContext(),
                bean == null ? null : bean.getLogo(),
                (ImageView) itemView.findViewById(R.id.iv_app_icon), 18);

        TextView appName = itemView.findViewById(R.id.tv_app_name);

        AppBean nameBean = this.apps == null ? null : this.apps.get(position);
        appName.setText(nameBean == null ? null : nameBean.getName());

        // The lambda captures the position at bind time rather than asking the holder when the
        // click happens.
        itemView.setOnClickListener(v -> {
            AppBean clicked = this.apps == null ? null : this.apps.get(position);
            if (clicked != null && clicked.is_select()) {
                clicked.set_select(false);
                // Only the RecyclerView is told of the removal; this code leaves the bean in apps
                // and just clears its flag.
                notifyItemRemoved(position);
                // The item count is passed as the payload object of this change notice, not as a
                // range length.
                notifyItemChanged(position, getItemCount());
            }
            if (itemClickListener != null) {
                itemClickListener.invoke(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_added_app, parent, false);
        return new AppViewHolder(view);
    }
}
