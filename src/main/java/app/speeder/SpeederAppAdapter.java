/*
 * Shows AppBean entries as speeder rows whose look follows a shared running flag. onBindViewHolder
 * tags each row view with its position and hands the entry to SpeederAppHolder.bind. bind reads
 * SpeederFragment.flags to pick which views are visible, then loads the app's logo into the icon
 * view. Because the flag is read at bind time, rows already on screen keep their old look until
 * they are rebound.
 */
package app.speeder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.model.AppBean;
import com.talradex.quickback.ui.speeder.SpeederFragment;

import com.bumptech.glide.Glide;
import app.util.ImageLoader;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class SpeederAppAdapter extends RecyclerView.Adapter<SpeederAppAdapter.SpeederAppHolder> {
    /**
     * Required to be non-null at construction and read directly, so getItemCount is its size and
     * binding indexes it without null checks.
     */
    public final List<AppBean> apps;

    public SpeederAppAdapter(List<AppBean> apps) {
        super();
        Intrinsics.checkNotNullParameter(apps, "apps");
        this.apps = apps;
    }

    public void onBindViewHolder(SpeederAppAdapter.SpeederAppHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // The bound position is stored as the row view's tag, so it can be read from the view
        // alone.
        holder.itemView.setTag(position);
        holder.bind(this.apps.get(position));
    }

    public SpeederAppAdapter.SpeederAppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_speeder_app, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new SpeederAppAdapter.SpeederAppHolder(view);
    }

    public int getItemCount() {
        return apps.size();
    }


    public static final class SpeederAppHolder extends RecyclerView.ViewHolder {
        public SpeederAppHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }

        public final void bind(AppBean app) {
            Intrinsics.checkNotNullParameter(app, "app");

            try {
                if (false) {
                    throw (PackageManager.NameNotFoundException) null;
                }
                String icon = app.getLogo();
                // While running, vw_speeder1 is hidden and the background and the two circle
                // images are shown, and otherwise the reverse.
                // All four views are set in both branches because holders are recycled.
                if (SpeederFragment.flags.isRunning()) {
                    this.itemView.findViewById(R.id.vw_speeder1).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.iv_bg).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.iv_out_circle).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.iv_in_circle).setVisibility(View.VISIBLE);
                } else {
                    this.itemView.findViewById(R.id.vw_speeder1).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.iv_bg).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.iv_out_circle).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.iv_in_circle).setVisibility(View.GONE);
                }

                ImageLoader imageLoader = ImageLoader.instance;
                // The image is loaded with the application context from MyApplication, not the
                // row's own context.
                Context context = MyApplication.instance.getContext();
                // vw_speeder4 is the icon view that both the normal path and the fallback below
                // fill.
                ImageView iconView = this.itemView.findViewById(R.id.vw_speeder4);
                Intrinsics.checkNotNullExpressionValue(iconView, "itemView.vw_speeder4");
                imageLoader.loadImage(context, icon, iconView);
            } catch (PackageManager.NameNotFoundException e) {
                String icon = app.getLogo();
                Glide.with(this.itemView).load(icon).into((ImageView)this.itemView.findViewById(R.id.vw_speeder4));
            }

        }
    }
}
