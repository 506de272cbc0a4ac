/*
 * Shows folders as rows, each built from one inner list whose first entry is the name and whose
 * second is an image source passed to ImageLoader along with ic_folder_bg. A tapped row's position
 * is reported through onItemClick. A null rows list gives an empty list. Because rows is public
 * and has no setter, a caller that replaces it must notify the adapter itself.
 */
package app.order.adapter.tab;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;

import app.util.ImageLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<? extends List<? extends Object>> rows;
    public Function1<? super Integer, Unit> onItemClick;

    public FolderListAdapter(List<? extends List<? extends Object>> list) {
        this.rows = list;
    }

    @Override
    public int getItemCount() {
        List<? extends List<? extends Object>> list = this.rows;
        // A null list counts as zero rows rather than throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        View view = viewHolder.itemView;
        List<? extends List<? extends Object>> list = this.rows;
        // Each inner list needs at least two entries, or get(1) below throws
        // IndexOutOfBoundsException. A null row or null name shows as the text null, because
        // String.valueOf turns a null Object into that string.
        List<? extends Object> row = list == null ? null : list.get(position);
        // Each row holds the folder name first and its image address second
        ((TextView) view.findViewById(R.id.tv_name)).setText(String.valueOf(row == null ? null : row.get(0)));
        ImageLoader.INSTANCE.loadImage(MyApplication.Companion.getContext(), String.valueOf(row != null ? row.get(1) : null), R.mipmap.ic_folder_bg, (ImageView) view.findViewById(R.id.iv_folder));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                FolderListAdapter.onItemClicked(FolderListAdapter.this, position, view2);
            }
        });
    }

    /**
     * Reads the listener when clicked, so one set after binding still works; with none set, the
     * tap does nothing.
     */
    public static final void onItemClicked(FolderListAdapter folderListAdapter, int position, View view) {
        Function1<? super Integer, Unit> listener = folderListAdapter.onItemClick;
        if (listener != null) {
            listener.invoke(Integer.valueOf(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_buy_order, viewGroup, false);
        return new FolderViewHolder(inflate);
    }

    public static final class FolderViewHolder extends RecyclerView.ViewHolder {
        public FolderViewHolder(View view) {
            super(view);
        }
    }
}
