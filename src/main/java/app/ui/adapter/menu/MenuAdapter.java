/*
 * Builds a menu where each entry is a pair of a drawable resource id and a label, and a null entry
 * is a divider. getItemViewType maps null to TYPE_DIVIDER and a pair to TYPE_MENU, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills only menu rows. A click
 * hands the listener the icon's resource id rather than the position, so callers tell menus apart
 * by their icon. setItemClickListener and setOnMenuClick write the same field.
 */
package app.ui.adapter.menu;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

import me.jessyan.autosize.AutoSizeCompat;

public final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final class MenuViewHolder extends RecyclerView.ViewHolder {
        public MenuViewHolder(View itemView) {
            super(itemView);
        }
    }

    //View类型为 分类菜单
    public final int TYPE_MENU = 1;

    //View类型为 分割线
    public final int TYPE_DIVIDER = 2;

    /**
     * Example: a list of (iconA, "Home"), null, (iconB, "Settings") gives a menu row, a divider
     * and another menu row.
     */
    public ArrayList<Pair<Integer, String>> items;

    //点击事件回调
    public Function1<? super Integer, Unit> itemClickListener;

    @SuppressLint("NotifyDataSetChanged")
    public final void setItems(ArrayList<Pair<Integer, String>> array) {
        this.items = array;
        notifyDataSetChanged();
    }

    /** 设置item点击事件*/
    public final void setItemClickListener(Function1<? super Integer, Unit> listener) {
        itemClickListener = listener;
    }

    /** The click listener as a property (Kotlin: menuAdapter.onMenuClick = { iconId -> }). */
    public final Function1<? super Integer, Unit> getOnMenuClick() {
        return itemClickListener;
    }

    public final void setOnMenuClick(Function1<? super Integer, Unit> listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        ArrayList<Pair<Integer, String>> list = this.items;
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<Pair<Integer, String>> list = this.items;
        Pair<Integer, String> it = list == null ? null : list.get(position);
        // A null list also yields TYPE_DIVIDER here, though getItemCount reports 0 rows in that
        // case.
        if (it == null) return this.TYPE_DIVIDER;
        return this.TYPE_MENU;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArrayList<Pair<Integer, String>> list = this.items;
        Pair<Integer, String> it = list == null ? null : list.get(position);
        // Divider rows have nothing to bind and get no click listener.
        if (it == null) return;

        final View itemView = holder.itemView;
        if (this.items != null) {
                final Pair<Integer, String> menu = this.items.get(position);
                if (menu != null) {
                    ((AppCompatImageView) itemView.findViewById(R.id.iv_icon)).setImageResource(menu.getFirst());
                    ((AppCompatTextView) itemView.findViewById(R.id.tv_menu_name)).setText(menu.getSecond());
                    itemView.setOnClickListener(v -> {
                        if (itemClickListener != null) {
                            // The pair was captured at bind time, so the id sent is the one shown
                            // on this row even if items changes later.
                            this.itemClickListener.invoke(menu.getFirst());
                        }
                    });
                }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AutoSizeCompat.autoConvertDensityOfGlobal(parent.getResources());
        // Any type other than TYPE_MENU, not only TYPE_DIVIDER, gets the divider layout.
        if (viewType == this.TYPE_MENU) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_menu, parent, false);
                return new MenuViewHolder(view);
        }else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_divide, parent, false);
                return new MenuViewHolder(view);
        }
    }
}
