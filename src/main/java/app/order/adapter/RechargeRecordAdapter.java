/*
 * Lists RechargeRecord entries, one row per record, showing its creation time, package name and
 * recharge amount. The constructor fixes the list and nothing replaces it, so the caller must
 * change it in place and notify the adapter itself. RecordViewHolder.bind fills each row.
 */
package app.order.adapter;

import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.RechargeRecord;

import app.util.SpannableUtil;

import java.util.List;

public final class RechargeRecordAdapter extends RecyclerView.Adapter<RechargeRecordAdapter.RecordViewHolder> {
    /**
     * Must not be null, because getItemCount calls size on it without a check.
     */
    public final List<RechargeRecord> records;

    public RechargeRecordAdapter(List<RechargeRecord> list) {
        this.records = list;
    }

    @Override
    public void onBindViewHolder(RecordViewHolder recordViewHolder, int position) {
        recordViewHolder.bind(this.records.get(position));
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recharge_record, viewGroup, false);
        return new RecordViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.records.size();
    }

    public static final class RecordViewHolder extends RecyclerView.ViewHolder {
        public RecordViewHolder(View view) {
            super(view);
        }

        /**
         * Looks up each view by id on the row at every call, so the new record's time, name and
         * amount fully overwrite a recycled row. The amount is turned into text with
         * String.valueOf.
         */
        public final void bind(RechargeRecord rechargeRecord) {
            View view = this.itemView;
            ((TextView) view.findViewById(R.id.tv_recharge_time)).setText(rechargeRecord.getCreateAt());
            ((TextView) view.findViewById(R.id.tv_recharge_name)).setText(rechargeRecord.getPayPackageName());
            TextView priceView = (TextView) view.findViewById(R.id.tv_recharge_price);
            SpannableUtil.SpanBuilder builder = SpannableUtil.of("");
            builder.addSpan(new RelativeSizeSpan(0.7f));
            builder.append(String.valueOf(rechargeRecord.getRechargeMoney()));
            priceView.setText(builder.build());
            ((TextView) view.findViewById(R.id.tv_recharge_price)).setText(String.valueOf(rechargeRecord.getRechargeMoney()));
        }
    }
}
