/*
 * Pages through a fixed list of prebuilt views. instantiateItem adds a page's view to the
 * container and returns that view as the page key, and destroyItem removes it again.
 * isViewFromObject matches a page by equality. views must not be null, because getCount calls size
 * on it directly.
 */
package app.ui.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public final class ViewPagerAdapter extends PagerAdapter {

    public List<? extends View> views;

    public ViewPagerAdapter(List<? extends View> list) {
        this.views = list;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        viewGroup.removeView((View) obj);
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        viewGroup.addView(this.views.get(position));
        // The view itself is the key, which is why isViewFromObject can compare by equality.
        return this.views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view.equals(obj);
    }
}
