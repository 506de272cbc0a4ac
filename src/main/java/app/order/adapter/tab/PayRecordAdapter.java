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
        TextView textView = (AppCompatTextView) view.findViewById(R.id.tv_card_type);
        if (textView != null) {
            List<RechargeRecord> list = this.records;
            RechargeRecord record = list == null ? null : list.get(position);
            textView.setText(record == null ? null : record.getPayPackageName());
        }
        TextView textView2 = (AppCompatTextView) view.findViewById(R.id.tv_pay_sum);
        if (textView2 != null) {
            Resources resources = view.getResources();
            List<RechargeRecord> list2 = this.records;
            RechargeRecord rechargeRecord = list2 == null ? null : list2.get(position);
            Integer payType = rechargeRecord == null ? null : rechargeRecord.getPayType();
            Number rechargeMoney = rechargeRecord == null ? null : rechargeRecord.getRechargeMoney();
            Float amount = rechargeMoney == null ? null : Float.valueOf(rechargeMoney.floatValue());
            textView2.setText(resources.getString((payType != null && payType.intValue() == 6) ? R.string.pay_type_freeze : R.string.pay_sum, amount));
        }
        TextView textView3 = (AppCompatTextView) view.findViewById(R.id.tv_pay_time);
        if (textView3 != null) {
            Resources resources2 = view.getResources();
            List<RechargeRecord> list3 = this.records;
            RechargeRecord timeRecord = list3 == null ? null : list3.get(position);
            textView3.setText(resources2.getString(R.string.pay_time, timeRecord == null ? null : timeRecord.getPayTimeAt()));
        }
        TextView textView4 = (AppCompatTextView) view.findViewById(R.id.tv_order_number);
        if (textView4 == null) {
            return;
        }
        Resources resources3 = view.getResources();
        List<RechargeRecord> list4 = this.records;
        RechargeRecord rechargeRecord2 = list4 == null ? null : list4.get(position);
        textView4.setText(resources3.getString(R.string.order_no_and_serial_no, rechargeRecord2 != null ? rechargeRecord2.getTradeNo() : null));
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
