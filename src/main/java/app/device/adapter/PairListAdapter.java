/*
 * Shows two-column text rows, one per Pair, with the first value on the left and the second on the
 * right. pairs stays null until set, and setPairs replaces it and redraws all rows.
 */
package app.device.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import me.jessyan.autosize.AutoSizeCompat;

public final class PairListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final class PairViewHolder extends RecyclerView.ViewHolder {
        public PairViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    /* pairs格式 ArrayList<Pair<String, String>> */
    public ArrayList<Pair<String, String>> pairs;

    public final void setPairs(ArrayList<Pair<String, String>> arr) {
        Intrinsics.checkNotNullParameter(arr, "arr");
        this.pairs = arr;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no list set yet, the adapter reports zero rows.
        return (pairs == null) ? 0 : pairs.size();
    }

    /**
     * When pairs or the entry at this position is null, both texts are set to null, which leaves
     * the TextViews empty.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull @NotNull RecyclerView.ViewHolder holder, int position) {
        ((AppCompatTextView)holder.itemView.findViewById(R.id.tv_left)).setText(pairs != null && pairs.get(position) != null ? pairs.get(position).getFirst() : null);
        ((AppCompatTextView)holder.itemView.findViewById(R.id.tv_right)).setText(pairs != null && pairs.get(position) != null ? pairs.get(position).getSecond() : null);
    }

    @NonNull
    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        // Reapplies the AutoSize density adjustment against a 720 design base before inflating, so
        // the new row's dimensions use the adjusted density.
        AutoSizeCompat.autoConvertDensity(parent.getResources(), 720, true /*按照宽度适配*/);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pair_list, parent, false);
        PairViewHolder holder = new PairViewHolder(view);
        return holder;
    }
}
