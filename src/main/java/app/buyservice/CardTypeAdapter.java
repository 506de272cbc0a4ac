/*
 * Shows card types as a list of selectable rows and passes each tap's position to an optional
 * callback. The selection mode is chosen by whether the current user's expiry time is above zero.
 * In that mode, each CardType carries its own select flag, and a tap toggles the tapped item's
 * flag while clearing every other row. Otherwise the adapter keeps one selectedPosition and
 * highlights only that row. setCards replaces the list and redraws all rows, and every tap also
 * redraws the whole list so the highlight follows.
 */
package app.buyservice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.CardType;
import com.talradex.quickback.model.User;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class CardTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called with the tapped row's position only after the selection state has been updated.
     */
    public Function1<? super Integer, Unit> itemClickListener;
    public List<CardType> cards;
    /**
     * Used only in the mode without an expiry time; there it starts at 0, so the first row shows
     * as selected until a tap moves it.
     */
    public int selectedPosition;

    public CardTypeAdapter() {
        // The mode is read once, here, from the current user; with an expiry time above zero, the
        // position-based selection starts at -1, meaning no row.
        if (User.Companion.getUser().getExpired_time() > 0) {
            selectedPosition = -1;
        }
    }

    public final void setCards(List<CardType> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    public final void setItemClickListener(@NotNull Function1<? super Integer, Unit> listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        CardType item = cards == null ? null : cards.get(position);
        ((TextView) itemView.findViewById(R.id.tv_card_name)).setText(item == null ? null : item.getName());

        itemView.setOnClickListener(view -> {
            // With an expiry time the selection is kept on the items themselves, otherwise by position
            if (User.Companion.getUser().getExpired_time() > 0) {
                if (item != null) {
                    item.set_select(!item.is_select());
                }
                int count = cards == null ? null : cards.size();
                // Clears every row except the tapped one, so at most one flag stays set; tapping
                // an already selected row turns it off and leaves none selected.
                for (int i = 0; i < count; i++) {
                    if (i != position){
                        CardType item2 = cards.get(i);
                        item2.set_select(false);
                    }
                }
            } else {
                for (CardType other : cards) other.set_select(false);
                if (item != null) {
                    item.set_select(true);
                }
                selectedPosition = position;
            }
            // A full refresh is needed because any row's flag may have changed.
            notifyDataSetChanged();
            if (itemClickListener != null) {
                itemClickListener.invoke(position);
            }
        });
        // The highlight comes from the item flag or from selectedPosition, matching the branch the
        // click handler takes.
        if (User.Companion.getUser().getExpired_time() > 0) {
            Boolean is_select = item == null ? null : item.is_select();
            itemView.setSelected(is_select);
        } else {
            itemView.setSelected(selectedPosition == position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_service, parent, false));
    }

    public static final class CardViewHolder extends RecyclerView.ViewHolder {

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
