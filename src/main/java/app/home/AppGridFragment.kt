/*
 * Shows the host activity's current app list as a five-column grid and launches a tapped app only
 * when it is among the launcher apps; otherwise it shows an install toast. All setup runs in
 * onActivityCreated, after the layout is inflated, and views are read through a per-view cache
 * that onDestroyView clears. The title bar pops the back stack on back and opens one picker
 * directly. For the other picker it fetches the package list in a launched coroutine, then
 * switches to the main dispatcher to start that picker with the list and its app limit.
 */
package app.home

import android.content.Intent
import android.os.Bundle
import app.api.ApiService
import app.base.launch
import com.talradex.quickback.ui.addapp.AddAppActivity
import com.talradex.quickback.ui.addapp.AddAppServiceActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.widget.TitleBar
import app.base.BaseFragment
import app.ui.adapter.menu.GridAppAdapter
import app.util.getLauncherApps
import app.util.showToast

class AppGridFragment : BaseFragment() {
    /**
     * Id-to-view cache filled by findCachedView; it is cleared in onDestroyView so views from a
     * destroyed layout are never handed out again.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    private lateinit var adapter: GridAppAdapter
    /**
     * Set in onCreate with a hard cast, so a host that is not a MainActivity throws there.
     */
    private var activity: MainActivity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_app_grid, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onCreateView has already inflated the layout by now, so getView() is non-null; the cast
        // throws if the rv id is missing.
        val rv = findCachedView(R.id.rv) as RecyclerView
        rv.layoutManager = GridLayoutManager(
            MyApplication.instance.activity(),
            5,
            RecyclerView.VERTICAL,
            false
        )
        rv.setHasFixedSize(true)
        adapter = GridAppAdapter()
        // The adapter gets the flow's value as it is at this moment; this fragment does not push
        // later emissions to it.
        adapter.setApps(activity?.appListFlow?.value)
        rv.adapter = adapter
        adapter.setItemClickListener({ position ->
            val app = activity?.appListFlow?.value?.get(position)
            // Only launch apps that are present among the launcher apps
            val isInstalled = activity?.getLauncherApps()?.values?.any { it == app?.package_name }
            // isInstalled is null when the activity is missing, so only an explicit false shows
            // the install toast and null falls through to the launch branch.
            if (isInstalled == false) {
                val content = rv.resources.getString(R.string.toast_nav_install_into)
                showToast(content)
            } else {
                // A NullPointerException anywhere in the launch path becomes the start-failure
                // toast instead of a crash.
                try {
                    val packageName = app?.package_name
                    if (packageName != null) {
                        // getLaunchIntentForPackage returns null for a package with no launchable
                        // activity.
                        val intent = activity?.packageManager?.getLaunchIntentForPackage(packageName)
                        startActivity(intent)
                    }
                } catch (e: NullPointerException) {
                    val content = rv.resources.getString(R.string.toast_nav_start_app)
                    showToast(content)
                }
            }
        })
        val titleBar = findCachedView(R.id.title_bar) as TitleBar
        titleBar.setOnBackClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        // The pickers that change the accelerated apps: by package, or all apps in one grid.
        titleBar.setOnRightTextClickListener { startActivity(Intent(requireContext(), AddAppServiceActivity::class.java)) }
        titleBar.setOnMostRightClickListener {
            launch({
                val list = ApiService.getInstance().getPackageList("1", "9999999").data
                // Starting an activity is a UI call, so it switches back to the main dispatcher
                // after the request.
                withContext(Dispatchers.Main) {
                    // When data is null, the picker gets an empty list and a maxNum of 0.
                    startActivity(Intent(requireContext(), AddAppActivity::class.java)
                        .putExtra("packList", ArrayList(list?.items ?: emptyList())).putExtra("maxNum", list?.app_limits ?: 0))
                }
            })
        }
    }

    // Looks up a view by id in the fragment's view, caching hits until the view is destroyed.
    private fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            // The early return on a miss means a view not found yet is not cached and is searched
            // again on the next call.
            cached = getView()?.findViewById(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }
}
