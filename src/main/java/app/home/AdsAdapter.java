/*
 * Shows banner images in a RecyclerView, one row per AdsItem. Each row is inflated from the banner
 * layout, and ImageLoader fills it with the item's picture. setAds swaps in a new list and redraws
 * every row, and a null list counts as empty. Banner clicks are consumed by an empty listener.
 */
package app.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.model.AdsItem;
import com.talradex.quickback.widget.RoundGifImageView;

import app.util.ImageLoader;

import java.util.List;

public final class AdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public List<AdsItem> ads;
    public static final class AdsViewHolder extends RecyclerView.ViewHolder {
        public AdsViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Stores the caller's list reference itself, so the adapter and the caller share one list.
     * notifyDataSetChanged rebinds every visible row.
     */
    public final void setAds(List<AdsItem> list) {
        this.ads = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List<AdsItem> list = this.ads;
        return list == null ? 0 : list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final View itemView = holder.itemView;
        // Position is bounded by getItemCount, which is 0 while ads is null, so get() only runs on
        // an index in range.
        AdsItem item = this.ads == null ? null : this.ads.get(position);
        ImageLoader.INSTANCE.loadImage(MyApplication.Companion.getContext(),
                item == null ? null : item.getPic(),
                (RoundGifImageView) itemView.findViewById(R.id.iv_banner));
        // Clicks on a banner are consumed without further action
        itemView.setOnClickListener(view -> {
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_banner_img, parent, false);
        return new AdsViewHolder(view);
    }
}
