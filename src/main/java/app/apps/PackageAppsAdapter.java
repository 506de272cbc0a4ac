/*
 * Lists the apps inside one PackageX as RecyclerView rows showing name, intro and logo.
 * getItemCount takes the size of packageInfo's app list, and onCreateViewHolder inflates
 * item_rv_hot_app rows. onBindViewHolder reads the app at the bound position from that same list
 * each time, so the row count and the bound data come from one source.
 */
package app.apps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.PackageX;

import app.util.ImageLoader;

import kotlin.jvm.internal.Intrinsics;

public final class PackageAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final PackageX packageInfo;
    /**
     * packageInfo may be null; every read checks it and its app list, giving 0 rows and null
     * fields instead of throwing.
     */
    public PackageAppsAdapter(PackageX packageInfo) {
        super();
        this.packageInfo = packageInfo;
    }

    public int getItemCount() {
        PackageX info = this.packageInfo;
        // Either a null packageInfo or a null app list counts as empty; for example, a PackageX
        // with 3 apps gives 3 rows.
        return info != null && info.getApps() != null ? info.getApps().size() : 0;
    }

    public static final class PackageAppHolder extends RecyclerView.ViewHolder {
        public PackageAppHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_hot_app, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "from(parent.context).inf…v_hot_app, parent, false)");
        return new PackageAppsAdapter.PackageAppHolder(view);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        View itemView = holder.itemView;
        ((TextView)itemView.findViewById(R.id.tv_app_name)).setText(this.packageInfo != null && packageInfo.getApps() != null && packageInfo.getApps().get(position) != null ? packageInfo.getApps().get(position).getName() : null);

        ((TextView)itemView.findViewById(R.id.tv_app_Intro)).setText(this.packageInfo != null && packageInfo.getApps() != null && packageInfo.getApps().get(position) != null ? packageInfo.getApps().get(position).getIntro():null);
        // The icon uses the row view's own context, and a null package, list or entry passes a
        // null logo to loadIcon.
        ImageLoader.instance.loadIcon(itemView.getContext(), this.packageInfo != null && packageInfo.getApps() != null && packageInfo.getApps().get(position) != null ? packageInfo.getApps().get(position).getLogo() : null, (ImageView)itemView.findViewById(R.id.iv_app_icon), 20);
    }
}
