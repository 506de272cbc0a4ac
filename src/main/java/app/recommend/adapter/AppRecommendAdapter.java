/*
 * Shows recommended apps as rows with a rounded logo, name, intro, an app-or-web tag, an optional
 * corner badge, an area description and an add button. The list comes from setApps, which redraws
 * every row; when it is null, no rows show. Each bind creates an AddClickAction that holds the
 * row's view and position. When tapped, it either shows a hint toast while NavHostFragment reports
 * the VPN running or passes the position to itemClickListener. The add button is enabled only for
 * apps not yet marked as the user's own.
 */
package app.recommend.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.model.AppBean;
import com.talradex.quickback.ui.home.NavHostFragment;

import app.style.TextStyleUtils;
import app.util.ExtKt;
import app.util.ImageLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.AutoSizeCompat;

public final class AppRecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<AppBean> apps;
    public Function1<? super Integer, Unit> itemClickListener;

    public final List<AppBean> getApps() {
        List<AppBean> list = this.apps;
        // A null list yields a new empty list that is not stored, so adding to the result does not
        // change what the adapter shows.
        return list == null ? new ArrayList<AppBean>() : list;
    }

    @SuppressLint({"NotifyDataSetChanged"})
    public final void setApps(List<AppBean> list) {
        this.apps = list;
        notifyDataSetChanged();
    }

    /**
     * Sets the callback that receives the position of a row whose add button is tapped; it takes
     * effect on the next tap without a rebind.
     */
    public final void setItemClickListener(Function1<? super Integer, Unit> listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        List<AppBean> list = this.apps;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    @SuppressLint({""})
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        View view = viewHolder.itemView;
        ImageLoader imageLoader = ImageLoader.INSTANCE;
        Context context = MyApplication.Companion.getContext();
        String str = null;
        // Every field re-reads the same position from apps, so all of them describe the same
        // AppBean. A null list or entry leaves the text and image arguments null.
        AppBean logoBean = this.apps == null ? null : this.apps.get(position);
        imageLoader.loadRoundedImage(context, logoBean == null ? null : logoBean.getLogo(), (AppCompatImageView) view.findViewById(R.id.iv_app_icon), 24);
        TextView textView = (AppCompatTextView) view.findViewById(R.id.tv_app_name);
        AppBean nameBean = this.apps == null ? null : this.apps.get(position);
        textView.setText(nameBean == null ? null : nameBean.getName());
        TextView textView2 = (AppCompatTextView) view.findViewById(R.id.tv_app_details);
        AppBean introBean = this.apps == null ? null : this.apps.get(position);
        textView2.setText(introBean == null ? null : introBean.getIntro());
        AppBean typeBean = this.apps == null ? null : this.apps.get(position);
        boolean isApp = false;
        // Only type 1 gets the app tag; any other type, and a missing entry, gets web.
        if (typeBean != null && typeBean.getType() == 1) {
            isApp = true;
        }
        if (isApp) {
            ((AppCompatTextView) view.findViewById(R.id.tv_app_tag)).setText("app");
            AppCompatTextView textView3 = (AppCompatTextView) view.findViewById(R.id.tv_app_tag);
            TextStyleUtils.setRoundBackground(textView3, "", 26.0f);
        } else {
            ((AppCompatTextView) view.findViewById(R.id.tv_app_tag)).setText("web");
            AppCompatTextView textView4 = (AppCompatTextView) view.findViewById(R.id.tv_app_tag);
            TextStyleUtils.setRoundBackground(textView4, "", 26.0f);
        }
        AppBean addBean = this.apps == null ? null : this.apps.get(position);
        // A missing entry falls into the else branch, so its button shows the added text and stays
        // disabled and selected.
        if (addBean != null && !addBean.is_my_app()) {
            ((AppCompatButton) view.findViewById(R.id.bt_add)).setText(view.getResources().getString(R.string.app_recommend_add));
            ((AppCompatButton) view.findViewById(R.id.bt_add)).setSelected(false);
            ((AppCompatButton) view.findViewById(R.id.bt_add)).setEnabled(true);
        } else {
            ((AppCompatButton) view.findViewById(R.id.bt_add)).setText(view.getResources().getString(R.string.app_recommend_added));
            ((AppCompatButton) view.findViewById(R.id.bt_add)).setSelected(true);
            ((AppCompatButton) view.findViewById(R.id.bt_add)).setEnabled(false);
        }
        if (this.apps != null) {
            AppBean appBean = this.apps.get(position);
            Iterable flag_types = appBean == null ? null : appBean.getFlag_types();
            // A recycled row is cleared of the badge of the app it showed before
            AppCompatTextView subscript = (AppCompatTextView) view.findViewById(R.id.iv_app_subscript);
            if (subscript != null) {
                subscript.setVisibility(View.GONE);
            }
            if (flag_types != null) {
                // Flag type 4 shows the corner badge
                for (Number number : (Iterable<Number>) flag_types) {
                    if (number.intValue() == 4) {
                        AppCompatTextView appCompatTextView = (AppCompatTextView) view.findViewById(R.id.iv_app_subscript);
                        if (appCompatTextView != null) {
                            appCompatTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        TextView textView5 = (AppCompatTextView) view.findViewById(R.id.tv_app_area);
        if (textView5 != null) {
            // A null list or entry leaves str null, so a recycled row's area text is cleared
            // rather than kept.
            if (this.apps != null) {
                AppBean appBean2 = this.apps.get(position);
                if (appBean2 != null) {
                    str = appBean2.getArea_apply_describe();
                }
            }
            textView5.setText(str);
        }
        // A new AddClickAction is built on each bind so the button acts on this row's current
        // position; singleClick receives 500L along with it.
        ExtKt.singleClick((AppCompatButton) view.findViewById(R.id.bt_add), 500L, new AddClickAction(view, this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Applies the AutoSize library's global density conversion before inflating, so the row's
        // dimensions follow its adapted density.
        AutoSizeCompat.autoConvertDensityOfGlobal(viewGroup.getResources());
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_recommend_app, viewGroup, false);
        return new AppViewHolder(view);
    }

    /**
     * A Kotlin one-argument function that the add button runs. It keeps the row's view for
     * resources, the adapter for its current listener, and the bound position.
     */
    public static final class AddClickAction extends Lambda<Unit> implements Function1<AppCompatButton, Unit> {
        public final View itemView;
        public final AppRecommendAdapter adapter;
        public final int position;

        public AddClickAction(View itemView, AppRecommendAdapter adapter, int position) {
            super(1);
            this.itemView = itemView;
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public Unit invoke(AppCompatButton button) {
            onAddClicked(button);
            return Unit.INSTANCE;
        }

        public final void onAddClicked(AppCompatButton button) {
            // While the VPN is reported running, the user gets the stop hint toast and the
            // listener is not called.
            if (NavHostFragment.Companion.isVpnRunning()) {
                String string = this.itemView.getResources().getString(R.string.nav_host_stop_hint);
                ExtKt.showToast(string);
            } else if (this.adapter.itemClickListener != null) {
                Function1<? super Integer, Unit> listener = this.adapter.itemClickListener;
                listener.invoke(Integer.valueOf(this.position));
            }
        }
    }

    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        public AppViewHolder(View view) {
            super(view);
        }
    }
}
