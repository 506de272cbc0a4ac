/*
 * Shows the recommended apps list and lets the user add an app to their own apps. When the view is
 * ready, the fragment wires up its views and listeners, asks the view model to fetch the list, and
 * observes both LiveData values. Tapping a row sends its id and position to the view model; the
 * position returns through addResult once the add succeeds. The fragment then marks the row as
 * added and updates MainActivity's id set and app list flow. An empty result switches to an empty
 * layout whose retry action opens the upload screen.
 */
package app.collect.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.base.BaseVmFragment
import app.recommend.adapter.AppRecommendAdapter
import app.util.LanguageSettings
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.my.uploadapp.UpLoadAppActivity
import com.talradex.quickback.ui.web.CommonH5Activity
import com.talradex.quickback.widget.MultiStateLayout
import java.util.Locale

/**
 * 收集推荐应用 fragment
 */
class RecommendAppsFragment : BaseVmFragment<CollectRecommendViewModel>() {

    companion object Factory {
        fun newInstance() = RecommendAppsFragment()
    }

    /**
     * Created once per fragment instance, so it outlives view recreation; setupViews attaches it
     * to each new RecyclerView.
     */
    private val adapter = AppRecommendAdapter()

    private var mainActivity: MainActivity? = null

    override fun getViewModelClass() = CollectRecommendViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the host is not a MainActivity, and then every main screen update and the
        // upload navigation are silently skipped.
        mainActivity = activity as? MainActivity
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_recommend_apps, container, false)
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both setup steps look views up through view, which is already set here because
        // onCreateView has run.
        setupViews()
        setupListeners()
        // 获取推荐的APP列表
        viewModel.fetchRecommendedApps()
        // Bound to viewLifecycleOwner, so the observer is removed in onDestroyView and a recreated
        // view does not register a second one.
        viewModel.recommendedApps.observe(viewLifecycleOwner, { apps ->
            onAppsChanged(apps)
        })
        // Cleared once handled, so a recreated view does not add the app again.
        viewModel.addResult.observe(viewLifecycleOwner, { position ->
            position?.let { onAppAdded(it); viewModel.addResult.value = null }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupViews() {
        // Consume clicks
        view?.isClickable = true

        // return button
        val returnBtn = view?.findViewById<AppCompatTextView>(R.id.tv_back)
        // Only a "zh" language code gets the Chinese label; every other locale shows English.
        returnBtn?.text = if (LanguageSettings.locale.language == Locale("zh").language)
            "< 返回"
        else
            "< Return"

        // 设置显示默认
        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)?.apply {
            setState(3)
            // The last call decides the visible state; hideEmptyState sets the same value 2.
            setState(2)
        }

        // 初始化 recyclerview
        view?.findViewById<RecyclerView>(R.id.rv_state)?.also {
            it.layoutManager =
                LinearLayoutManager(
                    MyApplication.appContext,
                    LinearLayoutManager.VERTICAL,
                    false
                )
            // Lets RecyclerView skip measuring itself again when the adapter's contents change.
            it.setHasFixedSize(true)
            // notifyItemChanged时不执行改变动画
            ((it.itemAnimator) as SimpleItemAnimator).supportsChangeAnimations = false
            it.adapter = adapter
        }
    }

    private fun setupListeners() {
        // next button: pop the whole back stack
        view?.findViewById<AppCompatButton>(R.id.bt_next)?.setOnClickListener(::onBackToRootClick)

        // The position the adapter reports is passed unchanged to the view model and returns in
        // addResult, so onAppAdded indexes the same adapter slot.
        adapter.itemClickListener = {
            viewModel.addUserApps(adapter.apps[it].id, it)
        }

        view?.findViewById<AppCompatTextView>(R.id.tv_back)?.setOnClickListener(::onBackClick)

        // 联系我们
        view?.findViewById<ConstraintLayout>(R.id.cl_link)?.setOnClickListener(::onContactClick)
    }

    private fun onBackToRootClick(view: View) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, while onBackClick
        // pops only the top one.
        activity?.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun onBackClick(view: View) {
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun onContactClick(view: View) {
        startActivity(
            Intent(context, CommonH5Activity::class.java).apply {
                putExtra(
                    "url",
                    "portal.example/views/welfare/contact_us"
                )
            }
        )
    }

    /**
     * A null list and an empty list are handled the same way.
     */
    private fun onAppsChanged(list: List<AppBean>?) {
        // 空数据，添加空布局
        if (list == null || list.isEmpty()) {
            showEmptyState()
            return
        }

        hideEmptyState()

        // 设置适配器内容
        adapter.setApps(list)
    }

    private fun showEmptyState() {
        // The retry listener is registered for state 3; it does nothing if mainActivity is null.
        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)
            ?.setListener(3,
            object : MultiStateLayout.Listener {
                override fun onRetry() {
                    mainActivity?.openActivity(UpLoadAppActivity::class.java)
                }
            })

        // hide the return button
        view?.findViewById<AppCompatTextView>(R.id.tv_back)?.visibility =
            View.GONE

        // show the link layout
        view?.findViewById<ConstraintLayout>(R.id.cl_link)?.visibility =
            View.VISIBLE
    }

    private fun hideEmptyState() {
        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)
            ?.setState(2)
    }

    /**
     * Example: tapping row 4 calls addUserApps(id, 4); on success 4 is posted, and this marks
     * adapter.apps[4] and refreshes row 4 only.
     */
    private fun onAppAdded(position: Int) {
        // 标记为已添加
        val appBean = adapter.apps[position].apply {
            is_my_app = true
        }
        // 刷新该项
        adapter.notifyItemChanged(position)

        // 主页的应用id集合也要添加
        mainActivity?.nameSet?.add(appBean.id.toString())

        // Notify主页数据发生变化(添加数据)
        mainActivity?.appListFlow?.let {
            // Emits a new list built from a copy of the first replayed value plus the added app,
            // instead of changing the cached list in place.
            it.tryEmit(it.replayCache[0].toMutableList()
                .apply { add(appBean) })
        }
    }
}
