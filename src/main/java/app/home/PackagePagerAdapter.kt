/*
 * Feeds IndexFragment's ViewPager. Page count and titles come from the package list, while each
 * page fragment is taken by position from IndexFragment.packageFragments, which must hold at least
 * that many entries.
 */
package app.home

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.talradex.quickback.model.PackageBean

class PackagePagerAdapter(private val list:List<PackageBean>?, val fragment: IndexFragment, supportFragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(supportFragmentManager) {

    override fun getItem(position: Int): PackageAppsFragment = fragment.packageFragments?.get(position)!!

    override fun getCount(): Int = list?.size ?: 0

    override fun getPageTitle(position: Int): CharSequence? = list?.get(position)?.name

}
