/*
 * Lists notification messages from a MessageX list set by setMessages. Each row shows a title, a
 * creation time and a dot that is red when unread and grey otherwise. A callback registered
 * through setListener is told the tapped position. The row is then rebound, so the dot reflects
 * whatever read state the list holds at that moment. A null list is treated as empty.
 */
package app.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.MessageX;

import app.style.TextStyleUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced wholesale by setMessages, which redraws every row instead of working out which
     * items changed.
     */
    public List<MessageX> messages;
    public Function1<? super Integer, Unit> listener;

    @SuppressLint("NotifyDataSetChanged")
    public final void setMessages(List<MessageX> list) {
        messages = list;
        notifyDataSetChanged();
    }

    /**
     * 设置条目点击回调
     */
    public final void setListener(Function1<? super Integer, Unit> listener) {
        this.listener = listener;
    }

    @Override
    /**
     * 数据数量
     */
    public int getItemCount() {
        List<MessageX> list = messages;
        return list != null ? list.size() : 0;
    }

    @Override
    /**
     * 设置ViewHolder
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View item =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_message_notification, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(
                item, "from(parent.context)\n   …ification, parent, false)");
        return new MessageViewHolder(item);
    }

    @Override
    /**
     * 绑定视图和数据
     */
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        View item = viewHolder.itemView;
        // Only an element whose is_read is 0 counts as unread; a null list or null element falls
        // to the grey dot, the same as a read message.
        boolean unread = false;
        List<MessageX> list = messages;
        if (list != null && list.get(position) != null && list.get(position).is_read() == 0) {
            unread = true;
        }
        if (unread) {
            View dot = item.findViewById(R.id.v_dot);
            Intrinsics.checkNotNullExpressionValue(dot, "v_dot");
            // The dot background is set on both branches because row views are recycled and would
            // otherwise keep the previous message's colour.
            TextStyleUtils.setRoundBackground(dot, "#FF2435", 16.0f);
        } else {
            View dot = item.findViewById(R.id.v_dot);
            Intrinsics.checkNotNullExpressionValue(dot, "v_dot");
            TextStyleUtils.setRoundBackground(dot, "#CCCCCC", 16.0f);
        }
        TextView title = (AppCompatTextView) item.findViewById(R.id.tv_title);
        if (title != null) {
            // The title becomes null, clearing the text, when the list, the element or its nested
            // message is missing.
            title.setText(messages != null ? messages.get(position) == null ? null : messages.get(position).getMessage() == null ? null : messages.get(position).getMessage().getTitle() : null);
        }
        TextView updatedAt = (AppCompatTextView) item.findViewById(R.id.tv_time);
        if (updatedAt != null) {
            updatedAt.setText(messages != null ? messages.get(position) == null ? null : messages.get(position).getCreated_at() : null);
        }
        item.setOnClickListener(v -> {
            if (listener != null) {
                Function1<? super Integer, Unit> function1 = listener;
                Intrinsics.checkNotNull(function1);
                function1.invoke(position);
            }
            // Rebinding this row after the callback re-reads is_read from the list, so a callback
            // that marks the message read turns the dot grey at once.
            notifyItemChanged(position);
        });
    }

    public static final class MessageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Description: 自定义 ViewHolder <br>
         */
        public MessageViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
        }
    }
}
