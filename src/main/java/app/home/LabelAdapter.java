/*
 * Renders a list of strings as rounded, colored tags. In whiteText mode every tag has white text
 * on a fixed green background. Otherwise each position takes a background and text color pair from
 * colorPairs, cycling every four positions. Labels and mode come only from the constructor, and no
 * setter here notifies the view.
 */
package app.home;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;

import app.style.TextStyleUtils;

import kotlin.Pair;
import kotlin.TuplesKt;

import java.util.List;

public final class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each pair holds the background color first and the text color second; the cycle length is
     * the array length, 4.
     */
    public final Pair<String, String>[] colorPairs;
    {
        //内置一个可使用颜色
        colorPairs = new Pair[] {
                TuplesKt.to("#FFF0E2", "#FE9E54"),
                TuplesKt.to("#E4EBFF", "#6B8CFF"),
                TuplesKt.to("#FFECF6", "#F380B7"),
                TuplesKt.to("#E7F9D3", "#71DC7E")
        };
    }


    public static final class LabelViewHolder extends RecyclerView.ViewHolder {
        public LabelViewHolder(View itemView) {
            super(itemView);
        }
    }

    public List<String> labels;

    //标签类型 true为白色文字绿色底色，false为按位置循环颜色
    public boolean whiteText;

    public LabelAdapter(List<String> list, boolean whiteText) {
        this.labels = list;
        this.whiteText = whiteText;
    }

    @Override
    public int getItemCount() {
        List<String> list = this.labels;
        return list == null ? 0 : list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final View itemView = holder.itemView;

        ((TextView) itemView.findViewById(R.id.tv_label)).setText(this.labels == null ? null : this.labels.get(position));
        ((TextView) itemView.findViewById(R.id.tv_label)).setTextColor(Color.parseColor(whiteText ? "#FFFFFF" : this.colorPairs[position % this.colorPairs.length].getSecond()));

        String garden = this.colorPairs[position % this.colorPairs.length].getFirst();

        // This local holds the green background and shadows the field of the same name, so the
        // mode must be read as this.whiteText on the next lines.
        String whiteText = "#92D523";
        TextView textView = itemView.findViewById(R.id.tv_label);
        // The background is redrawn on every bind, so a recycled view never keeps the color of the
        // row it showed before.
        TextStyleUtils.setRoundBackground(textView, this.whiteText ? whiteText:garden, 8.0f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_rv_label, parent,false);
        return new LabelViewHolder(view);
    }
}
