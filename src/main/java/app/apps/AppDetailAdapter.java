/*
 * Shows a list of AppX entries in a RecyclerView, with one row per entry showing its name and
 * logo. RecyclerView calls getItemCount for the row count and onCreateViewHolder to inflate
 * item_app_detail rows into bare holders. It then calls onBindViewHolder to fill a row from items
 * at the given position. The holder keeps no state of its own, so every bind reads the list again.
 */
package app.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.model.AppX;

import app.util.ImageLoader;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class AppDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and reassignable, so it can become null after construction; getItemCount then reports
     * 0, and binding would leave the text and logo null.
     */
    public List<AppX> items;

    public AppDetailAdapter(List<AppX> list) { //构造函数 接收全部的items数据,直接传成员变量
        super();
        Intrinsics.checkNotNullParameter(list, "list");
        this.items = list;
    }

    public int getItemCount() {
        List<AppX> list = this.items;
        return list == null ? 0 : list.size();
    }

    public static final class AppDetailHolder extends RecyclerView.ViewHolder {
        public AppDetailHolder(View itemView) {//构造函数 itemView泛指代具体的单个item View
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_detail, parent, false);//view泛指具体的单个item view
        Intrinsics.checkNotNullExpressionValue(view, "from(parent.context).inf…pp_detail, parent, false)");
        return new AppDetailAdapter.AppDetailHolder(view);//返回为AppDetailHolder()类型 -链接 public static final class AppDetailHolder extends RecyclerView.ViewHolder{...}
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {  //viewholder 是上述返回类型AppDetailHolder的综合体
        Intrinsics.checkNotNullParameter(holder, "holder");
        View itemView = holder.itemView;

        //begin set text
        String name = null;
        // A null entry at this position yields a null name, which clears the text view instead of
        // leaving a recycled row's old text showing.
        if (this.items != null) {
            AppX app = this.items.get(position);
            if (app != null) {
                name = app.getName();
            }
        }

        ((TextView)itemView.findViewById(R.id.tv_app_name)).setText(name);
        //end set text
        ImageLoader imageLoader = ImageLoader.instance;
        // The logo is loaded with the application-wide context from MyApplication rather than the
        // row's own context.
        Context context = MyApplication.instance.getContext();
        String logo = null;
        if (this.items != null) {
            AppX item = this.items.get(position);
            if (item != null) {
                logo = item.getLogo();    //取出logo的地
            }
        }
        imageLoader.loadIcon(context, logo, (ImageView)itemView.findViewById(R.id.iv_app_icon), 30);   //加载logo图标
    }
}
