/*
 * Renders each list emitted by the added-apps flow into the fragment's grid. It sizes the
 * RecyclerView at 168dp per row of four apps, so 9 apps give 3 rows and 504dp. It then passes the
 * list to the adapter and shows the count.
 */
package app.home

import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.AppBean
import app.util.DimensionUtils
import kotlinx.android.synthetic.main.fragment_index.*
import kotlinx.coroutines.flow.FlowCollector

class AddedAppsCollector(private val fragment: IndexFragment): FlowCollector<List<AppBean>> {
    override suspend fun emit(value: List<AppBean>) {
        val layoutParams = fragment.rv_added?.layoutParams
        // Ceiling division by four: 8 apps give 2 rows, 9 apps give 3.
        val rowNum = if (value.size % 4 == 0) value.size / 4 else value.size / 4 + 1
        layoutParams?.height = DimensionUtils.dp2px(MyApplication.appContext(), (rowNum * 168).toFloat())
        fragment.rv_added?.layoutParams = layoutParams
        fragment.addedAdapter?.setApps(value)
        fragment.tv_added_num.text = " ${value.size}"
    }
}
