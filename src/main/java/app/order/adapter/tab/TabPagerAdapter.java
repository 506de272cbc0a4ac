/*
 * Serves a fixed list of fragments as ViewPager pages, titling each page from the string list at
 * the same index.
 */
package app.order.adapter.tab;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    public List<String> title;
    public List<? extends Fragment> fragments;

    public TabPagerAdapter(Context context, List<String> list, List<? extends Fragment> fragmentList, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.title = list;
        this.fragments = fragmentList;
    }

    @Override
    public int getCount() {
        // The page count follows fragments only, so title needs at least as many entries, or
        // getPageTitle throws for the extra pages.
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.title.get(position);
    }
}
