/*
 * Shows a list of AppX items as rows with name, logo and a select mark, and keeps a capped set of
 * selected item ids. Selection is stored by app id, not by position, in a set that keeps the order
 * in which ids were picked. Row clicks go through handleItemClick, and Selectable callers use
 * setSelected. Each of these changes the id set, reports the position to onItemClickListener and
 * rebinds the row. setData supplies the list and the cap, and it must run before a row can be
 * picked.
 */
package app.addapp;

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

import app.widget.select.Selectable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AppSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Selectable {
    /**
     * Null until setData; while null the count is 0 and lookups by position yield no item.
     */
    public List<AppX> apps;
    /**
     * Receives the position after a click or setSelected call that was not turned away by the cap.
     */
    public Function1<? super Integer, Unit> onItemClickListener;
    public Function1<? super Integer, Unit> onItemLongClickListener;
    /**
     * Stays 0 until setData, and at 0 the empty set already counts as full, so no row can be
     * picked.
     */
    public int selectLimit;
    /**
     * LinkedHashSet drops duplicate ids and keeps the order in which they were picked.
     */
    public Set<Integer> selectedIds = new LinkedHashSet<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // layout resource of a single app item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_add_app, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "from(parent.context).inf…v_add_app, parent, false)");
        return new AddAppViewHolder(view);
    }

    /**
     * Every position is selectable; the cap is applied in setSelected and handleItemClick instead.
     */
    @Override
    public boolean canSelect(int position) {
        return true;
    }

    
    /**
     * Sets a row to a given state rather than toggling it. A request to select while the set holds
     * selectLimit ids returns with no listener call and no rebind. Otherwise the listener is
     * called and the row is rebound even when nothing changed, such as when deselecting a row that
     * was not selected.
     */
    @Override
    public void setSelected(int position, boolean selected) {
        if (selected && this.selectedIds.size() == this.selectLimit) {
            // selection limit reached: nothing more is selected
        } else {
           
            if (!selected) {
                Set<Integer> set = this.selectedIds;
                List<AppX> list = this.apps;
                AppX appX = list == null ? null : list.get(position);
                Integer id = appX == null ? null : appX.getId();
                // Throws if apps is null or the item has no id, so this needs setData first.
                Intrinsics.checkNotNull(id);
                set.remove(id);
            } else {
                Set<Integer> set = this.selectedIds;
                List<AppX> list = this.apps;
                AppX appX = list == null ? null : list.get(position);
                // A missing id counts as absent here and then fails the checkNotNull below.
                if (!CollectionsKt.contains(set, appX == null ? null : appX.getId())) {
                    Integer id = appX == null ? null : appX.getId();
                    Intrinsics.checkNotNull(id);
                    set.add(id);
                }
            }
            Function1<? super Integer, Unit> listener = this.onItemClickListener;
            if (listener != null) {
                Intrinsics.checkNotNull(listener);
                listener.invoke(Integer.valueOf(position));
            }
            
            // Rebinds the row so its mark and its captured click position are refreshed.
            notifyItemChanged(position);
        }
    }

    /**
     * False when no list is set or when the item's id is not in the set.
     */
    @Override
    public boolean isSelected(int position) {
        AppX appX = this.apps == null ? null : this.apps.get(position);
        return appX != null && this.selectedIds.contains(appX.getId());
    }

    /**
     * Returns the live set, not a copy, so changes made through it show at the next bind.
     */
    public final Set<Integer> getSelectedIds() {
        return this.selectedIds;
    }

    @Override
    public int getItemCount() {

        List<AppX> list = this.apps;
        return list == null ? 0 : list.size();
    }

    /**
     * Leaves selectedIds as they are, so ids picked earlier stay marked on rows with the same ids.
     */
    public final void setData( List<AppX> list, int selectLimit) {
        this.apps = list;
        this.selectLimit = selectLimit;
        notifyDataSetChanged();
    }

    public final void setOnItemClickListener( Function1<? super Integer, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.onItemClickListener = listener;
    }

    public final void setOnItemLongClickListener( Function1<? super Integer, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.onItemLongClickListener = listener;
    }

    /**
     * Replaces the set without notifying, so visible rows keep their old marks until they are
     * rebound.
     */
    public final void setSelectedIds( Set<Integer> set) {
        Intrinsics.checkNotNullParameter(set, "<set-?>");
        this.selectedIds = set;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        TextView nameView = holder.itemView.findViewById(R.id.tv_app_name);
        List<AppX> list = this.apps;
        AppX appX = list == null ? null : list.get(position);
        // A null item or name gives an empty label, so a recycled view never keeps a previous
        // row's name.
        String str = "";
        if (appX != null) {
            String name = appX.getName();
            if (name != null) {
                str = name;
            }
            
        }
        nameView.setText(str);
        Context context = MyApplication.Companion.getContext();
        List<AppX> logoList = this.apps;
        AppX logoApp = logoList == null ? null : logoList.get(position);

        ImageLoader.INSTANCE.loadImage(context, logoApp == null ? null : logoApp.getLogo(), (ImageView) holder.itemView.findViewById(R.id.iv_app_icon), 30);
        List<AppX> selectList = this.apps;
        AppX selectApp = selectList == null ? null : selectList.get(position);
        // Visibility is set in both branches because a recycled view keeps the value from its
        // previous row.
        if (CollectionsKt.contains(getSelectedIds(), selectApp == null ? null : selectApp.getId())) {
            View view=holder.itemView;
                    ((ImageView)view.findViewById(R.id.iv_select_label)).setVisibility(View.VISIBLE);
        } else {
            View view=holder.itemView;
                    ((ImageView)view.findViewById(R.id.iv_select_label)).setVisibility(View.GONE);
        }

        View view=holder.itemView;
        // The lambdas capture the position at bind time, and each toggle rebinds its row through
        // notifyItemChanged.
        view.setOnClickListener(clicked -> AppSelectAdapter.handleItemClick(AppSelectAdapter.this, position, clicked));

        view.setOnLongClickListener(clicked -> AppSelectAdapter.handleItemLongClick(AppSelectAdapter.this, position, clicked));
    
    }

    /**
     * Returns true so the long press is consumed and the plain click handler does not also toggle
     * the row.
     */
    public static final boolean handleItemLongClick( AppSelectAdapter adapter, int position, View view) {
        Intrinsics.checkNotNullParameter(adapter, "");
        Function1<? super Integer, Unit> listener = adapter.onItemLongClickListener;
        if (listener != null) {
            Intrinsics.checkNotNull(listener);
            listener.invoke(position);
           
        }
        return true;
    }

    // Toggles the item; once the limit is reached only deselection is possible.
    public static final void handleItemClick(final AppSelectAdapter adapter, final int position, View view) {
        Intrinsics.checkNotNullParameter(adapter, "");
        // Example with selectLimit 3 and ids {4, 9, 12}: clicking the row of id 9 leaves {4, 12},
        // rebinds the row and reports it. Clicking the row of id 7 returns with no change.
        if (adapter.selectedIds.size() == adapter.selectLimit) {
            Set<Integer> set = adapter.selectedIds;
            List<AppX> list = adapter.apps;
            AppX appX = list == null ? null : list.get(position);
            if (CollectionsKt.contains(set, appX == null ? null : appX.getId())) {
                Integer id = appX == null ? null : appX.getId();
                Intrinsics.checkNotNull(id);
                set.remove(id);
                adapter.notifyItemChanged(position);
                if (adapter.onItemClickListener != null) adapter.onItemClickListener.invoke(position);
            }
            return;
        }
        Set<Integer> set = adapter.selectedIds;
        List<AppX> list = adapter.apps;
        AppX appX = list == null ? null : list.get(position);
        // Below the cap a click toggles: with limit 3 and {4}, clicking id 9 gives {4, 9}, and
        // clicking id 4 gives an empty set.
        if (CollectionsKt.contains(set, appX == null ? null : appX.getId())) {
            Integer id = appX == null ? null : appX.getId();
            Intrinsics.checkNotNull(id);
            set.remove(id);
        } else {
            Integer id = appX == null ? null : appX.getId();

            Intrinsics.checkNotNull(id);
            
            set.add(id);
            
        }
        Function1<? super Integer, Unit> listener = adapter.onItemClickListener;
        if (listener != null) {
            Intrinsics.checkNotNull(listener);
            listener.invoke(position);
        }
        
        adapter.notifyItemChanged(position);
    }

    /**
     * Holds only the item view; the child views are found with findViewById on each bind.
     */
    public static final class AddAppViewHolder extends RecyclerView.ViewHolder {

        public AddAppViewHolder( View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }
}
