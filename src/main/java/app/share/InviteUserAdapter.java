/*
 * Shows invite records one per row: the invited user's mobile, the creation time, and a reward
 * text made of the duration followed by a unit label. The list is fixed at construction and the
 * adapter has no method to replace it. Each holder fills its own views in bind. The duration_unit
 * codes "1" to "5" map to the minute, hour, day, moon and year strings, and any other value or
 * null maps to the unknown string.
 */
package app.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.InviteUserItem;
import com.talradex.quickback.model.InviteUserMobile;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class InviteUserAdapter extends RecyclerView.Adapter<InviteUserAdapter.InviteViewHolder> {
    /**
     * Held by reference, so the adapter shows edits to the caller's list only after one of its
     * notify methods is called.
     */
    public final List<InviteUserItem> items;

    public InviteUserAdapter(List<InviteUserItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.items = list;
    }

    @Override
    public InviteViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "view");
        return new InviteViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder( InviteViewHolder holder, int position) {

        Intrinsics.checkNotNullParameter(holder, "holder");
        // Binding is delegated to the holder, which reads only the record at this position.
        holder.bind(this.items.get(position));
    }

    @Override
    public int getItemCount() {
        List<InviteUserItem> list = this.items;
        // The constructor rejects a null list, so this returns the list size.
        return list == null ? 3 : list.size();
    }

    public static final class InviteViewHolder extends RecyclerView.ViewHolder {

        /**
         * Sets all three texts on every bind, so a recycled row never shows the values of an
         * earlier record.
         */
        public final void bind( InviteUserItem data) {
            Intrinsics.checkNotNullParameter(data, "data");
            InviteUserMobile invitedUser = data.getInvited_user();
            AppCompatTextView mobileView = this.itemView.findViewById(R.id.tv_mobile);

            // A record without an invited user passes null, which a TextView shows as empty text.
            mobileView.setText(invitedUser == null ? null : invitedUser.getMobile());
            AppCompatTextView createAtView = this.itemView.findViewById(R.id.tv_create_at);
            createAtView.setText(data.getCreated_at());
           String durationString;
            String duration_unit = data.getDuration_unit();
            if (duration_unit != null) {
                // A one-character string hashes to its char code, so "1" to "5" give 49 to 53. The
                // equals check in each case sends any other string with the same hash to the
                // unknown label.
                switch (duration_unit.hashCode()) {
                    case 49:
                        if (duration_unit.equals("1")) {
                            String string = this.itemView.getResources().getString(R.string.invite_time_minute);
                            Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.invite_time_minute)");
                            durationString = string;
                            break;
                        } else {
                            String unknownString = this.itemView.getResources().getString(R.string.invite_time_unknown);
                            Intrinsics.checkNotNullExpressionValue(unknownString, "resources.getString(R.string.invite_time_unknown)");
                            durationString = unknownString;
                            break;

                        }
                    case 50:
                        if (duration_unit.equals("2")) {
                            String string = this.itemView.getResources().getString(R.string.invite_time_hour);
                            Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.invite_time_hour)");
                            durationString = string;
                            break;
                        } else {
                            String unknownString = this.itemView.getResources().getString(R.string.invite_time_unknown);
                            Intrinsics.checkNotNullExpressionValue(unknownString, "resources.getString(R.string.invite_time_unknown)");
                            durationString = unknownString;
                            break;

                        }
                    case 51:
                        if (duration_unit.equals("3")) {
                            String string = this.itemView.getResources().getString(R.string.invite_time_day);
                            Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.invite_time_day)");
                            durationString = string;
                            break;
                        } else {

                            String unknownString = this.itemView.getResources().getString(R.string.invite_time_unknown);
                            Intrinsics.checkNotNullExpressionValue(unknownString, "resources.getString(R.string.invite_time_unknown)");
                            durationString = unknownString;
                            break;
                        }
                    case 52:
                        if (duration_unit.equals("4")) {

                            String string = this.itemView.getResources().getString(R.string.invite_time_moon);
                            Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.invite_time_moon)");
                            durationString = string;
                            break;
                        } else {

                            String unknownString = this.itemView.getResources().getString(R.string.invite_time_unknown);
                            Intrinsics.checkNotNullExpressionValue(unknownString, "resources.getString(R.string.invite_time_unknown)");
                            durationString = unknownString;
                            break;
                        }
                    case 53:
                        if (duration_unit.equals("5")) {

                            String string = this.itemView.getResources().getString(R.string.invite_time_year);
                            Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.invite_time_year)");
                            durationString = string;
                            break;
                        } else {

                            String unknownString = this.itemView.getResources().getString(R.string.invite_time_unknown);
                            Intrinsics.checkNotNullExpressionValue(unknownString, "resources.getString(R.string.invite_time_unknown)");
                            durationString = unknownString;
                            break;
                        }
                    // Any unit outside "1" to "5", such as "6" or "", gets the unknown label.
                    default:

                        String unknownString = this.itemView.getResources().getString(R.string.invite_time_unknown);
                        Intrinsics.checkNotNullExpressionValue(unknownString, "resources.getString(R.string.invite_time_unknown)");
                        durationString = unknownString;
                        break;
                }
            } else {

                // A null unit also gets the unknown label instead of failing in the switch.
                String unknownString = this.itemView.getResources().getString(R.string.invite_time_unknown);
                Intrinsics.checkNotNullExpressionValue(unknownString, "resources.getString(R.string.invite_time_unknown)");
                durationString = unknownString;
            }
            AppCompatTextView rewardView = this.itemView.findViewById(R.id.tv_reward);
            // stringPlus joins the two parts with no separator: a duration of "30" with unit "3"
            // gives "30" followed by the invite_time_day string.
            rewardView.setText(Intrinsics.stringPlus(data.getDuration(), durationString));
        }

        /**
         * Views are looked up in bind rather than cached in the holder.
         */
        public InviteViewHolder( View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }
}
