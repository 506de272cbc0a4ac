/*
 * Shows package groups as an expandable two-level checklist of apps and keeps the ids of checked
 * apps in checkedIds as the one record of the selection. Each time a group row is bound, its
 * checkbox and its "checked of total" label are worked out again from that set. Each time a child
 * row is bound, the app's isCheck is copied from that set. A tap on a child row or a group
 * checkbox updates the set and copies the new state onto every app with the same id in any group.
 * It then calls the optional listener and refreshes the whole list.
 */
package app.addapp

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import app.base.launchRequest
import app.util.ImageLoader
import com.talradex.quickback.R
import com.talradex.quickback.model.AppX
import com.talradex.quickback.model.PackageX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 可勾选的应用，按分组树形分层展示
 */
class AddAppServiceAdapter(private val packages: List<PackageX>) : BaseExpandableListAdapter() {

    /**
     * Optional callback run after each selection change and before the list refresh; while null,
     * no one is told of changes.
     */
    private var listener: (() -> Unit)? = null

    /**
     * Ids of checked apps. An id held by apps in several groups is stored once, so checking it in
     * one group checks it in all of them.
     */
    val checkedIds = mutableSetOf<Int>()

    /**
     * Reassigned on every bind to the holder of the row being bound, so its value is only right
     * within the call that set it.
     */
    private lateinit var groupViewHolder: GroupViewHolder
    private lateinit var childViewHolder: ChildViewHolder

    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun getGroup(groupPosition: Int): PackageX {
        return packages[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): AppX {
        return packages[groupPosition].apps[childPosition]
    }

    override fun getGroupCount(): Int {
        return packages.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return packages[groupPosition].apps.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return 0L
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0L
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    @SuppressLint("SetTextI18n")
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_add_package_group, parent, false)
            groupViewHolder = GroupViewHolder(view)
            view.tag = groupViewHolder
        } else {
            view = convertView
            groupViewHolder = view.tag as GroupViewHolder
        }
        val packageX = getGroup(groupPosition)
        // the coroutine updates the holder bound to this group, not a later one
        val holder = groupViewHolder
        launchRequest({
            // all on an empty app list is true, so a group with no apps shows as checked, with
            // zero checked out of zero.
            packageX.isCheck = packageX.apps.all {
                checkedIds.contains(it.id)
            }
            // Example: for a group with apps 1, 2 and 3 and checkedIds {2, 9}, isCheck becomes
            // false and the label shows 1 checked of 3.
            val checkedCount = packageX.apps.count {
                checkedIds.contains(it.id)
            }
            // Android views may only be changed on the main thread, so the checkbox and label are
            // set through Dispatchers.Main.
            withContext(Dispatchers.Main) {
                holder.checkBox.isChecked = packageX.isCheck
                holder.descriptionView.text = "已选${checkedCount},共${packageX.apps.size}"
            }
        })
        holder.folderIcon.setImageResource(R.mipmap.ic_folder)
        holder.nameView.text = packageX.title
        // The click listener is set again on every bind, so a recycled checkbox toggles the group
        // it now shows and not the group it showed before.
        holder.checkBox.setOnClickListener {
            onGroupClicked(packageX, it)
        }
        if (isExpanded) {
            holder.arrowIcon.setImageResource(R.drawable.ic_arrow_up)
        } else {
            holder.arrowIcon.setImageResource(R.drawable.ic_arrow_down)
        }
        return view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(parent?.context).inflate(R.layout.item_add_package_child, parent, false)
            childViewHolder = ChildViewHolder(view)
            view.tag = childViewHolder
        } else {
            view = convertView
            childViewHolder = view.tag as ChildViewHolder
        }
        val appX = getChild(groupPosition, childPosition)
        // The selection is read from checkedIds rather than from isCheck, so a reused AppX object
        // shows the current state.
        appX.isCheck = checkedIds.contains(appX.id)
        childViewHolder.checkBox.isChecked = appX.isCheck
        ImageLoader.load(parent?.context, appX.logo, childViewHolder.logoIcon, 20)
        childViewHolder.nameView.text = appX.name
        // The whole row takes the click, not only the checkbox. The toggle starts from
        // appX.isCheck, which was just synced above.
        view.setOnClickListener {
            onChildClicked(appX, groupPosition, it)
        }
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Flips one app, then copies the new state to every app with the same id in all groups. Only
     * the tapped group's isCheck is worked out here; other groups take theirs from checkedIds when
     * getGroupView runs after the refresh. Example: with id 7 in groups A and B, a tap in A adds 7
     * to checkedIds and checks both copies.
     */
    private fun onChildClicked(item: AppX, groupPosition: Int, view: View) {
        item.isCheck = !item.isCheck
        if (item.isCheck) {
            checkedIds.add(item.id)
        } else {
            checkedIds.remove(item.id)
        }
        packages.forEach { pkg ->
            pkg.apps.forEach {
                if (it.id == item.id) {
                    it.isCheck = item.isCheck
                }
            }
        }
        val packageX = getGroup(groupPosition)
        packageX.isCheck = packageX.apps.all { it.isCheck }
        listener?.invoke()
        notifyDataSetChanged()
    }

    /**
     * Example: group A holds apps 1 and 2, and group B holds apps 2 and 3 with 3 checked. Checking
     * A adds 1 and 2 to the set and checks app 2 in B, so B also becomes fully checked. Unchecking
     * A removes 1 and 2, which leaves B unchecked.
     */
    private fun onGroupClicked(item: PackageX, view: View) {
        item.isCheck = !item.isCheck
        for (app in item.apps) {
            app.isCheck = item.isCheck
        }
        val groupAppIds = item.apps.map { it.id }
        if (item.isCheck) {
            checkedIds.addAll(groupAppIds)
        } else {
            checkedIds.removeAll(groupAppIds)
        }
        packages.forEach { pkg ->
            pkg.apps.forEach {
                if (groupAppIds.contains(it.id)) {
                    it.isCheck = item.isCheck
                }
            }
            // isCheck is worked out again for every group here, because a shared id can change
            // groups other than the one tapped.
            pkg.isCheck = pkg.apps.all { it.isCheck }
        }
        listener?.invoke()
        notifyDataSetChanged()
    }

    /**
     * Holds the group row's views; it is stored in the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    class GroupViewHolder(itemView: View) {
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.cb_parent)
        val folderIcon: AppCompatImageView = itemView.findViewById(R.id.iv_folder)
        val nameView: TextView = itemView.findViewById(R.id.tv_package_name)
        val descriptionView: TextView = itemView.findViewById(R.id.tv_check_description)
        val arrowIcon: AppCompatImageView = itemView.findViewById(R.id.iv_arrow)
    }

    /**
     * Holds the child row's views, stored in the row's tag in the same way as GroupViewHolder.
     */
    class ChildViewHolder(itemView: View) {
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.cb_child)
        val logoIcon: AppCompatImageView = itemView.findViewById(R.id.iv_app_icon)
        val nameView: TextView = itemView.findViewById(R.id.tv_app_name)
    }
}
