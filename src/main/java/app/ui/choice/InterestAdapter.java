/*
 * Lists interests with a name, a logo and a check mark, and lets the user tick any number of them.
 * Each InterestsBean holds its own select flag. A tap flips that item's flag, calls the optional
 * callback with the row position, then redraws only that row so its check mark matches.
 * setInterests swaps the list and redraws all rows. getInterests hands back the same list, so a
 * caller can read which items are ticked.
 */
package app.ui.choice;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.model.InterestsBean;

import app.util.ImageLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class InterestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Selection is read from and written to these items, so callers holding this list see every
     * toggle.
     */
    public List<InterestsBean> interests;
    public Function1<? super Integer, Unit> itemClickListener;

    @Nullable
    public final List<InterestsBean> getInterests() {
        return interests;
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void setInterests(@Nullable List<InterestsBean> interests) {
        this.interests = interests;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return interests == null ? 0 : interests.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        ((AppCompatTextView) itemView.findViewById(R.id.tv_interest_name)).setText(interests == null ? null : interests.get(position)!=null?interests.get(position).getName():null);
        ImageLoader.INSTANCE.loadImage(MyApplication.Companion.getContext(),interests == null ? null : interests.get(position)!=null?interests.get(position).getLogo():null,(AppCompatImageView) itemView.findViewById(R.id.iv_interest_icon),16);
        // Counts as unchecked when the list or the item is null.
        boolean checked = interests != null && interests.get(position)!=null && interests.get(position).is_select();
        // Both branches set visibility, so a recycled row never keeps the previous row's check
        // mark.
        if (checked) {
            ((AppCompatImageView) itemView.findViewById(R.id.iv_interest_check)).setVisibility(View.VISIBLE);
        } else {
            ((AppCompatImageView) itemView.findViewById(R.id.iv_interest_check)).setVisibility(View.GONE);
        }
        itemView.setOnClickListener(view -> {
            if (interests != null && interests.get(position)!=null) {
                // Other items are left as they are, which is what allows several interests to be
                // ticked at once.
                interests.get(position).set_select(!interests.get(position).is_select());
            }
            if (itemClickListener != null) {
                itemClickListener.invoke(position);
            }
            // Runs after the callback, redrawing only this row with its flipped flag.
            notifyItemChanged(position);
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_interest, parent, false);
        return new InterestViewHolder(itemView);
    }

    public static final class InterestViewHolder extends RecyclerView.ViewHolder {

        public InterestViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
