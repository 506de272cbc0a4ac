/*
 * Fills payment record rows with the package name, a formatted amount, the pay time and the trade
 * number, each taken from the RechargeRecord at the row's position. The records list starts null,
 * so the adapter shows nothing until setRecords supplies a list and redraws every row. Each field
 * is set only if its view exists in the inflated layout. A missing list or record becomes a null
 * argument instead of an exception.
 */
package app.order.adapter.tab;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.RechargeRecord;

import java.util.List;

public final class PayRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<RechargeRecord> records;

    /**
     * Replaces the whole list and redraws every row; passing null empties the list.
     */
    @SuppressLint({"NotifyDataSetChanged"})
    public final void setRecords(List<RechargeRecord> list) {
        this.records = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List<RechargeRecord> list = this.records;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        View view = viewHolder.itemView;
        TextView cardTypeView = (AppCompatTextView) view.findViewById(R.id.tv_card_type);
        if (cardTypeView != null) {
            List<RechargeRecord> list = this.records;
            // The record is fetched again for each field, and every lookup uses the same position,
            // so all fields see the same record.
            RechargeRecord record = list == null ? null : list.get(position);
            cardTypeView.setText(record == null ? null : record.getPayPackageName());
        }
        TextView paySumView = (AppCompatTextView) view.findViewById(R.id.tv_pay_sum);
        if (paySumView != null) {
            Resources resources = view.getResources();
            List<RechargeRecord> list = this.records;
            RechargeRecord record = list == null ? null : list.get(position);
            // Pay type 6 selects the pay_type_freeze format instead of pay_sum; a null record or
            // null pay type falls through to pay_sum.
            Integer payType = record == null ? null : record.getPayType();
            Number rechargeMoney = record == null ? null : record.getRechargeMoney();
            // The amount is passed as a Float whatever Number type the record holds; for example,
            // an Integer 12 becomes 12.0f for the format string.
            Float amount = rechargeMoney == null ? null : Float.valueOf(rechargeMoney.floatValue());
            paySumView.setText(resources.getString((payType != null && payType.intValue() == 6) ? R.string.pay_type_freeze : R.string.pay_sum, amount));
        }
        TextView payTimeView = (AppCompatTextView) view.findViewById(R.id.tv_pay_time);
        if (payTimeView != null) {
            Resources resources = view.getResources();
            List<RechargeRecord> list = this.records;
            RechargeRecord record = list == null ? null : list.get(position);
            payTimeView.setText(resources.getString(R.string.pay_time, record == null ? null : record.getPayTimeAt()));
        }
        TextView orderNumberView = (AppCompatTextView) view.findViewById(R.id.tv_order_number);
        // This is the last field, so returning here skips nothing else.
        if (orderNumberView == null) {
            return;
        }
        Resources resources = view.getResources();
        List<RechargeRecord> list = this.records;
        RechargeRecord record = list == null ? null : list.get(position);
        orderNumberView.setText(resources.getString(R.string.order_no_and_serial_no, record != null ? record.getTradeNo() : null));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pay_record, viewGroup, false);
        return new PayViewHolder(inflate);
    }

    public static final class PayViewHolder extends RecyclerView.ViewHolder {
        public PayViewHolder(View view) {
            super(view);
        }
    }
}
