/*
 * Shows a country list that mixes letter header rows with country rows, choosing each row's kind
 * from the item's type field. Header rows show the item's pinyin text. Country rows show the getSc
 * or getEn name depending on the app locale, the dialing code with a leading plus, and a divider
 * whose visibility comes from the item. Only country rows respond to taps, passing their position
 * to the optional callback. The list must be non-null from construction on, because getItemCount
 * reads its size directly.
 */
package app.ui.country;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.model.CountryCity;
import com.talradex.quickback.widget.MediumBoldTextView;

import org.jetbrains.annotations.NotNull;

import app.util.LanguageSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for country rows; letterViewType stays at its default of 0, so items whose type is
     * 0 become headers.
     */
    public final int contentViewType;
    public int letterViewType;
    public List<CountryCity> cities;
    public Function1<? super Integer, Unit> itemClickListener;

    public CountryAdapter(@NotNull List<CountryCity> list) {
        cities = list;
        contentViewType = 1;
    }

    public final List<CountryCity> getCities() {
        return this.cities;
    }

    public final void setCities(@NotNull List<CountryCity> mList) {
        this.cities = mList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an item with type 0 returns 0 and is a header, while an item with type 2
        // returns 1 and is a country row.
        return cities.get(position).getType() != letterViewType ? contentViewType : letterViewType;
    }

    public final void setItemClickListener(@NotNull Function1<? super Integer, Unit> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        // The getSc name is used when the locale language is "zh", otherwise getEn. A code of 44
        // shows as +44. The item's visibility value goes straight to setVisibility, so it must be
        // a View visibility constant.
        if (this.getItemViewType(position) == letterViewType) {
            ((MediumBoldTextView) (holder.itemView.findViewById(R.id.tvLetter))).setText(cities.get(position).getPinyin());
        } else {
            ((TextView) (holder.itemView.findViewById(R.id.city_name))).setText(
                    Objects.equals(LanguageSettings.Companion.getLocale().getLanguage(),
                            (new Locale("zh")).getLanguage()) ?
                    cities.get(position).getSc() : cities.get(position).getEn());
            ((TextView) (holder.itemView.findViewById(R.id.city_code))).setText("+" + cities.get(position).getCode());
            (holder.itemView.findViewById(R.id.view_line)).setVisibility(cities.get(position).getVisibility());
            // Only country rows get a listener; headers use their own view type and layout, so
            // they are never recycled into a row that has one.
            holder.itemView.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    itemClickListener.invoke(position);
                }
            });
        }
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view;
        // The layout is picked from the same type value that getItemViewType returns.
        if (viewType == letterViewType) {
            view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_country_letter, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_country_content, parent, false);
        }
        return new CountryAdapter.CountryViewHolder(view);
    }

    public static final class CountryViewHolder extends RecyclerView.ViewHolder {
        public CountryViewHolder(@NotNull View itemView) {
            super(itemView);
        }
    }
}
