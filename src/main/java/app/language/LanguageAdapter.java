/*
 * Shows a fixed two-row language picker, with Simplified Chinese at row 0 and English at row 1,
 * and marks with a check icon the row that matches the current app locale. A caller registers a
 * callback through setListener. Tapping an unmarked row passes that row's code to the callback.
 * The adapter itself does not move the mark; the mark follows the locale read from
 * LanguageSettings on the next bind.
 */
package app.language;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;

import app.util.LanguageSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import me.jessyan.autosize.AutoSizeCompat;

public final class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public Function1<? super Integer, Unit> listener;

  /**
   * Recomputed on every bind from the current locale: 1 when its language is English, else 0, so
   * any other locale, such as French, marks the Chinese row.
   */
  public int selectedIndex;

  /**
   * Description: 设置条目点击回调 <br>
   */
  public final void setListener(Function1<? super Integer, Unit> function1) {
    this.listener = function1;
  }

  @Override
  /**
   * Description: 创建视图持有者对象 <br>
   */
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    Intrinsics.checkNotNullParameter(viewGroup, "parent");
    // Rescales display density against a 720-unit design width before inflating, so the row layout
    // keeps its designed proportions on any screen.
    AutoSizeCompat.autoConvertDensity(viewGroup.getResources(), 720f, true);
    View itemView =
        LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.item_language, viewGroup, false);
    Intrinsics.checkNotNullExpressionValue(itemView, "from(parent.context)\n   …_language, parent, false)");
    return new LanguageViewHolder(itemView);
  }

  @Override
  /**
   * Description: 条目数量 <br>
   */
  public int getItemCount() {
    // Row count is fixed at two because onBindViewHolder only fills labels for positions 0 and 1.
    return 2;
  }

  @Override
  /**
   * Description: 绑定数据和视图关系 <br>
   */
  @SuppressLint("SetTextI18n")
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    Intrinsics.checkNotNullParameter(viewHolder, "holder");
    switch (i) {
      case 0:
        TextView tvSC = (AppCompatTextView) viewHolder.itemView.findViewById(R.id.tv_language);
        if (tvSC != null) {
          tvSC.setText("简体中文");
        }
        break;
      case 1:
        TextView tvEN = (AppCompatTextView) viewHolder.itemView.findViewById(R.id.tv_language);
        if (tvEN != null) {
          tvEN.setText("English");
        }
        break;
    }
    selectedIndex =
        Intrinsics.areEqual(
                LanguageSettings.Companion.getLocale().getLanguage(),
                new Locale("en").getLanguage())
            ? 1
            : 0;
    ImageView done = (AppCompatImageView) viewHolder.itemView.findViewById(R.id.iv_done);
    if (done != null) {
      done.setVisibility(selectedIndex == i ? View.VISIBLE : View.GONE);
    }
    viewHolder.itemView.setOnClickListener(
        v -> {
          // Tapping the already marked row does nothing. Otherwise the callback receives i + 1, so
          // Chinese reports 1 and English reports 2.
          if (selectedIndex == i) return;
          Function1<? super Integer, Unit> function1 = listener;
          if (function1 != null) {
            function1.invoke(i + 1);
          }
        });
  }

  public static final class LanguageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Description: ViewHolder <br>
     */
    public LanguageViewHolder(View view) {
      super(view);
      Intrinsics.checkNotNullParameter(view, "itemView");
    }
  }
}
