/*
 * Fetches the global route list and marks as selected the entry whose app_id matches the stored
 * user token, or else any default entries. It then appends the routes to the shared popList and
 * hands them to the adapter.
 */
package com.talradex.quickback.ui.home

import app.config.AppConfig
import app.api.ApiService
import app.ui.adapter.menu.RouteAdapter
import com.talradex.quickback.model.BaseModel
import com.talradex.quickback.model.RoutePop
import kotlin.jvm.internal.Ref

suspend fun loadRoutePops(
    selectedIndex: Ref.IntRef,
    popList: Ref.ObjectRef<MutableList<RoutePop>>,
    adapter: RouteAdapter
) {
    val model: BaseModel<List<RoutePop>> = ApiService.getInstance().getGlobalApps()

    var isAnyRouteSelect = false
    model.data?.forEachIndexed { index, item ->
        if (item.app_id == AppConfig.instance.getUserToken().toIntOrNull()) {
            item.is_select = true
            selectedIndex.element = index
            isAnyRouteSelect = true
        }
    }

    // 没有匹配到已保存的线路时，选中默认线路
    if (!isAnyRouteSelect) {
        // When several routes have is_default == 1, each one is marked as selected, and
        // selectedIndex ends on the last of them.
        model.data?.forEachIndexed { index, item ->
            if (item.is_default == 1) {
                selectedIndex.element = index
                item.is_select = true
            }
        }
    }

    // addAll appends without clearing, so each call adds to whatever popList already holds.
    model.data?.let { popList.element.addAll(it) }
    model.data?.let { adapter.setRoutes(it) }
}
