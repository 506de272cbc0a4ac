/*
 * Adds a 12dp gap to the left of every RecyclerView item and nothing on the other sides.
 */
package com.talradex.quickback.ui.servicedetail

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talradex.quickback.MyApplication
import app.util.DimensionUtils

/**
 * @name 标签间距装饰类
 * @desc 为RecyclerView的标签列表项添加左侧间距
 */
class LabelSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // outRect.set overwrites whatever the super call wrote; the first item also gets the gap,
        // so the row starts indented.
        super.getItemOffsets(outRect, view, parent, state)
        // 设置每个item左侧12dp的间距，实现标签之间的间隔效果
        outRect.set(
            DimensionUtils.dp2px(MyApplication.getAppContext(), 12f),
            0, 0, 0
        )
    }
}
