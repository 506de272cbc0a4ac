/*
 * Shows routes as radio buttons with a single selection. Each bind sets the button's text and
 * checked state from RoutePop, colors the selected row's background and picks a left icon from its
 * status. A click marks the clicked route selected, clears all the others, calls the listener with
 * the position and then redraws every row. That redraw makes the buttons and backgrounds follow
 * the flags in routes.
 */
package app.ui.adapter.menu;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.RoutePop;
import com.talradex.quickback.widget.CustomRadioButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class RouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final class RouteViewHolder extends RecyclerView.ViewHolder {
        public RouteViewHolder(View itemView) {
            super(itemView);
        }
    }

    public List<RoutePop> routes;

    //点击事件回调
    public Function1<? super Integer, Unit> itemClickListener;

    //item点击事件
    public final void setItemClickListener(Function1<? super Integer, Unit> click) {
        this.itemClickListener = click;
    }

    /** The same listener under the home screen's name: it gets the clicked route's position. */
    public final void setOnRouteClick(Function1<? super Integer, Unit> click) {
        // Delegates to setItemClickListener, so the last call of either method wins.
        setItemClickListener(click);
    }

    public final void setRoutes(List<RoutePop> routes) {
        this.routes = routes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List<RoutePop> list = this.routes;
        return list == null ? 0 : list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {
        View itemView = holder.itemView;
        final RoutePop route = this.routes == null ? null : this.routes.get(position);
        ((CustomRadioButton) itemView.findViewById(R.id.item)).setText(route == null ? null : route.getName());
        ((CustomRadioButton) itemView.findViewById(R.id.item)).setChecked(route != null && route.is_select());
        // The checked state is read back from the button just set, so the background follows
        // is_select. Both branches set a background, so a reused view never keeps the previous
        // row's color.
        if (((CustomRadioButton)itemView.findViewById(R.id.item)).isChecked()){
            //设置 Item背景颜色
            itemView.setBackgroundColor(Color.parseColor("#342F61"));
        }else {
            itemView.setBackgroundResource(R.drawable.bg_item_home_menu);
        }
        Integer status = route == null ? null : route.getStatus();

        // Status 1, 2 and 3 each set a different left drawable. A null or any other status clears
        // whatever left drawable the reused view already had.
        if(status == null || status != 1) {
            // Example: status 2 passes the outer test but fails this one, so the else below sets
            // ic_sanr; status 3 passes both tests and reaches the ic_bycrcer branch.
            if(status == null || status != 2) {
                if(status != null && status == 3) {
                    Drawable drawable = itemView.getResources().getDrawable(R.drawable.ic_bycrcer, null);
                    ((CustomRadioButton) itemView.findViewById(R.id.item)).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }else {
                    ((CustomRadioButton) itemView.findViewById(R.id.item)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }else {
                Drawable drawable = itemView.getResources().getDrawable(R.drawable.ic_sanr, null);
                ((CustomRadioButton) itemView.findViewById(R.id.item)).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }else {
            Drawable drawable = itemView.getResources().getDrawable(R.drawable.ic_shjhr, null);
            ((CustomRadioButton) itemView.findViewById(R.id.item)).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        ((CustomRadioButton) itemView.findViewById(R.id.item)).setOnClickListener(v -> {
            // 选中当前item，取消其余item的选中
            RoutePop selected = this.routes == null ? null : this.routes.get(position);
            // When the clicked route is null, nothing is selected, and the loop below still clears
            // every other route.
            if (selected != null) {
                selected.set_select(true);
            }
            if (this.routes != null) {
                int index = 0;
                // The index counts positions in list order, so after the loop the clicked route is
                // the only selected one.
                for (RoutePop it : routes) {
                    if (index != position) {
                        it.set_select(false);
                    }
                    index++;
                }
            }

            //回调点击位置
            if (this.itemClickListener != null) {
                // The listener runs after the flags change but before the redraw, so it sees the
                // new selection in routes.
                this.itemClickListener.invoke(position);
            }

            // A full redraw is needed because any other row may have just lost its checked state
            // and background.
            notifyDataSetChanged();
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_rv_route, parent,false);
        return new RouteViewHolder(view);
    }
}
