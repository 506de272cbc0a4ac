/*
 * Lists purchasable packages from a PayPackage list. Each row shows the name, a promotional tag,
 * the price and, for recurring packages, a renewal price, in yuan or dollars depending on the
 * currency flag passed to setData. One row is marked through the view's selected state. A tap
 * moves that mark, passes the tapped position to the callback registered with setListener, and
 * rebinds the old and new rows. setSelectedPosition only stores the index, and a null list is
 * treated as empty.
 */
package app.pay;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.PayPackage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PayCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<PayPackage> packages;
    public Function1<? super Integer, Unit> listener;

    /**
     * 0 selects the yuan fields and symbols in onBindViewHolder; any other value selects the
     * dollar fields.
     */
    public int currency;

    public final List<PayPackage> getPackages() {
        return this.packages;
    }

    /**
     * 设置数据
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setData(List<PayPackage> list, int currencyType) {
        // The list is kept by reference and every row is redrawn, so the list and the currency
        // change together in one refresh.
        packages = list;
        currency = currencyType;
        notifyDataSetChanged();
    }

    /**
     * Sets the data with the yuan display.
     */
    public final void setData(List<PayPackage> list) {
        // Passing only a list resets currency to 0, so an earlier dollar setting does not carry
        // over.
        setData(list, 0);
    }

    @Override
    /**
     * 获取条目数量
     */
    public int getItemCount() {
        List<PayPackage> list = packages;
        return list == null ? 0 : list.size();
    }

    /**
     * 设置条目点击回调
     */
    public final void setListener(Function1<? super Integer, Unit> listener) {
        this.listener = listener;
    }

    /**
     * Starts at 0, so the first row is drawn selected until another row is chosen.
     */
    public int selectedPosition;

    public final void setSelectedPosition(int position) {
        // No notify call follows, so the change shows only after the affected rows are rebound,
        // for example by setData.
        selectedPosition = position;
    }

    @Override
    /**
     * 创建条目 ViewHolder
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View item =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_card_type, parent, false);
        Intrinsics.checkNotNullExpressionValue(item, "from(parent.context).inf…card_type, parent, false)");
        return new PayCardViewHolder(item);
    }

    @SuppressLint("SetTextI18n") @Override
    /**
     * 绑定数据
     */
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        View item = viewHolder.itemView;

        // 名称
        TextView typeName = (AppCompatTextView) item.findViewById(R.id.tv_card_type);
        if (typeName != null) {
            List<PayPackage> list = packages;
            // The name and tag fall back to null text when the list or element is missing, so a
            // recycled row does not keep the previous package's labels.
            typeName.setText(list != null ? list.get(position) == null ? null : list.get(position).getName() : null);
        }

        // 标签
        TextView tag = (AppCompatTextView) item.findViewById(R.id.tv_mark);
        if (tag != null) {
            List<PayPackage> list = packages;
            tag.setText(list != null ? list.get(position) == null ? null : list.get(position).getPurchase_tip() : null);
        }

        // 金额
        if (currency == 0) {
            TextView price = (AppCompatTextView) item.findViewById(R.id.tv_symbol);
            if (price != null) price.setText("\u00A5");
            TextView number =
                    (AppCompatTextView) item.findViewById(R.id.tv_total_price);
            if (number != null) {
                List<PayPackage> list = packages;
                // Yuan amounts are numeric fields turned into strings, while the dollar branch
                // passes its values to setText as they are returned.
                number.setText(list != null ? list.get(position) == null ? null : list.get(position).getPurchase_money() != null ? list.get(position).getPurchase_money().toString() : null : null);
            }
            TextView originalPrice =
                    (AppCompatTextView) item.findViewById(R.id.tv_original_price);
            List<PayPackage> list = packages;
            // The text reads as ¥, then the monthly amount, a slash, and string pay_per_month.
            originalPrice.setText(
                    '\u00A5' + ((list != null ? list.get(position) == null ? null : list.get(position).getMoney_per_month() != null ? list.get(position).getMoney_per_month().toString() : null : null) + "/" + item.getResources().getString(R.string.pay_per_month)));
            boolean showUnitPrice = false;
            // Only is_circle_recharge equal to 1 shows the renewal price; any other value, or a
            // missing element, clears the label.
            if (packages != null && packages.get(position) != null && packages.get(position).is_circle_recharge() == 1) {
                showUnitPrice = true;
            }
            if (showUnitPrice) {
                TextView tvUnitPrice = (AppCompatTextView) item.findViewById(R.id.tv_unit_price);
                if (tvUnitPrice != null) {
                    List<PayPackage> list1 = packages;
                    tvUnitPrice.setText(' ' + item.getResources().getString(R.string.pay_renew_price) + '\uFFE5' + (list1 != null ? list1.get(position) == null ? null : list1.get(position).getRecharge_money() != null ? list1.get(position).getRecharge_money().toString() : null : null));
                }
            } else {
                TextView tvUnitPrice2 = (AppCompatTextView) item.findViewById(R.id.tv_unit_price);
                // Clearing is needed because the view may be recycled from a recurring package and
                // still hold its renewal text.
                if (tvUnitPrice2 != null) tvUnitPrice2.setText("");
            }
        } else {
            TextView price2 = (AppCompatTextView) item.findViewById(R.id.tv_symbol);
            if (price2 != null) price2.setText("$");
            TextView number2 =
                    (AppCompatTextView) item.findViewById(R.id.tv_total_price);
            if (number2 != null) {
                List<PayPackage> list2 = packages;
                number2.setText(list2 != null ? list2.get(position) == null ? null : list2.get(position).getDollar_money() : null);
            }
            TextView originalPrice2 =
                    (AppCompatTextView) item.findViewById(R.id.tv_original_price);
            List<PayPackage> list2 = packages;
            originalPrice2.setText(
                    '$' + ((list2 != null ? list2.get(position) == null ? null : list2.get(position).getDollar_money_per_month() : null) + '/' + item.getResources().getString(R.string.pay_per_month)));
            boolean showUnitPrice2 = false;
            if (packages != null && packages.get(position) != null && packages.get(position).is_circle_recharge() == 1) {
                showUnitPrice2 = true;
            }
            if (showUnitPrice2) {
                TextView tvUnitPrice3 = (AppCompatTextView) item.findViewById(R.id.tv_unit_price);
                if (tvUnitPrice3 != null) {
                    List<PayPackage> list3 = packages;
                    // As in the yuan branch, the renewal label comes before the price on every row.
                    tvUnitPrice3.setText(item.getResources().getString(R.string.pay_renew_price) + '$' + (list3 != null ? list3.get(position) == null ? null : list3.get(position).getDollar_recharge_money() : null));
                }
            } else {
                ((AppCompatTextView) item.findViewById(R.id.tv_unit_price)).setText("");
            }
        }

        // 推荐标识
        boolean showRecommendBg = false;
        // The recommendation badge shows exactly when purchase_tip is non-empty, the same text
        // written into the tag label above. It is hidden otherwise, so recycled rows lose a stale
        // badge.
        if (packages != null && packages.get(position) != null && packages.get(position).getPurchase_tip() != null && packages.get(position).getPurchase_tip().length() > 0) {
            showRecommendBg = true;
        }
        if (showRecommendBg) {
            ConstraintLayout clRecommend = (ConstraintLayout) item.findViewById(R.id.cl_recommend);
            if (clRecommend != null) clRecommend.setVisibility(View.VISIBLE);
        } else {
            ConstraintLayout clRecommend2 =
                    (ConstraintLayout) item.findViewById(R.id.cl_recommend);
            if (clRecommend2 != null) clRecommend2.setVisibility(View.GONE);
        }
        // Selection is shown only through the view's selected state, compared against the stored
        // index on each bind.
        item.setSelected(selectedPosition == position);
        item.setOnClickListener(
                v -> {
                    int old = this.selectedPosition;
                    // Stores the holder's current adapter position but reports the captured bind
                    // position to the callback; the two agree unless rows have moved since
                    // binding.
                    this.selectedPosition = viewHolder.getAdapterPosition();
                    if (listener != null) {
                        listener.invoke(position);
                    }
                    // Rebinding both rows moves the mark. Tapping row 3 while row 1 is selected
                    // stores 3, reports 3, and redraws rows 1 and 3. Tapping the selected row
                    // redraws it twice and still reports it.
                    notifyItemChanged(old);
                    notifyItemChanged(position);
                });
    }

    public static final class PayCardViewHolder extends RecyclerView.ViewHolder {
        /**
         * 自定义 ViewHolder
         */
        public PayCardViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
        }
    }
}
