/*
 * Lists recharge records page by page from OrderRecordViewModel in a pull-to-refresh list. The
 * refresh and load-more gestures call the view model, and its three LiveData results come back to
 * observers that rebuild the shared records list, tell the refresh layout how the load ended and
 * show the empty text when nothing is listed. loadingMore records which of the two gestures an
 * error belongs to.
 */
package com.talradex.quickback.ui.my.orders

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.order.adapter.tab.OrderRecordViewModel
import app.order.adapter.tab.PayRecordAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.RechargeRecord

/**
 * The user's recharge records (opened from the member centre's "records" and from the my page):
 * the first page loads on open, a pull refreshes from page 1, a push loads the next page.
 */
class OrderRecordActivity : BaseVmActivity<OrderRecordViewModel>() {

    private val records = mutableListOf<RechargeRecord>()
    private val adapter = PayRecordAdapter()
    private var loadingMore = false

    override fun getLayoutId(): Int = R.layout.activity_order_record

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.srl_record)
        findViewById<RecyclerView>(R.id.rv_record).apply {
            layoutManager = LinearLayoutManager(this@OrderRecordActivity)
            // Qualified because inside apply a bare adapter would be the RecyclerView's own
            // property.
            adapter = this@OrderRecordActivity.adapter
        }
        refreshLayout.setOnRefreshListener { viewModel.refreshRecharge() }
        refreshLayout.setOnLoadMoreListener {
            loadingMore = true
            viewModel.loadMoreRecharge()
        }

        // A refresh result replaces everything, and fewer items than pageSize mean it was the last
        // page: 12 items with a page size of 20 turn load more off, a full 20 keeps it on.
        viewModel.rechargeRecords.observe(this) { list ->
            records.clear()
            list?.let { records.addAll(it) }
            adapter.setRecords(records)
            refreshLayout.finishRefresh()
            refreshLayout.setNoMoreData((list?.size ?: 0) < viewModel.pageSize)
            showEmpty()
        }
        // A next page is appended to the same list, and a short page ends load more for good.
        viewModel.moreRechargeRecords.observe(this) { list ->
            loadingMore = false
            list?.let { records.addAll(it) }
            adapter.setRecords(records)
            if ((list?.size ?: 0) < viewModel.pageSize) refreshLayout.finishLoadMoreWithNoMoreData()
            else refreshLayout.finishLoadMore()
            showEmpty()
        }
        // On an error the records already listed stay; only the running gesture is ended as
        // failed.
        viewModel.errorMessage.observe(this) {
            if (loadingMore) refreshLayout.finishLoadMore(false) else refreshLayout.finishRefresh(false)
            loadingMore = false
            showEmpty()
        }
        // The first page loads once the observers are in place.
        viewModel.refreshRecharge()
    }

    private fun showEmpty() {
        findViewById<TextView>(R.id.tv_record_empty).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
    }
}
