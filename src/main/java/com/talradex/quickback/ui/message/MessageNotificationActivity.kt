/*
 * Shows a paged list of messages in a RecyclerView inside a SmartRefreshLayout. Pull-to-refresh
 * and load-more call the view model. Its LiveData observers then replace or extend the shared
 * messages list and pass it to the adapter. Tapping a row opens a detail screen or an external
 * URL, and the activity remembers that row so onRestart can mark it read locally. Marking all
 * messages read through the title bar reloads the list from the view model.
 */
package com.talradex.quickback.ui.message

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.message.MessageAdapter
import app.message.MessageNotificationViewModel
import app.util.AdManager
import app.util.showToast
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.MessageX
import com.talradex.quickback.widget.TitleBar
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import me.jessyan.autosize.AutoSizeCompat

class MessageNotificationActivity : BaseVmActivity<MessageNotificationViewModel>() {

    /**
     * The adapter clicks and onRestart both index into this one list, which is only ever cleared,
     * appended to or edited in place.
     */
    private val messages = mutableListOf<MessageX>()
    /**
     * -1 means no item of the shown list has been opened yet; onRestart skips its update then.
     */
    private var clickedPosition: Int = -1

    /**
     * This field is assigned in setupRecyclerView. setupListeners reaches it with adapter?.apply,
     * so the click listener is only attached if that method ran first.
     */
    private var adapter: MessageAdapter? = null

    override fun getViewModelClass(): Class<MessageNotificationViewModel> =
        MessageNotificationViewModel::class.java


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_notification)
        AdManager.setStatusBarColor(this, Color.WHITE)
        // Order matters here: if setupListeners ran first, adapter would still be null and rows
        // would not respond to taps.
        setupRecyclerView()
        setupListeners()

        // 调用ViewModel的方法获取消息
        viewModel.refreshMessages()

        // 观察ViewModel的数据变化
        viewModel.refreshedMessages.observe(this) { messagesList ->
            // The opened row's index belongs to the list being replaced.
            clickedPosition = -1
            messages.clear()
            messages.addAll(messagesList)
            findViewById<SmartRefreshLayout>(R.id.srl)?.finishRefresh()
            adapter?.setMessages(messages)
        }

        viewModel.loadedMessages.observe(this) { messagesList ->
            if (messagesList.isEmpty()) {
                findViewById<SmartRefreshLayout>(R.id.srl)?.finishLoadMoreWithNoMoreData()
                return@observe
            }

            findViewById<SmartRefreshLayout>(R.id.srl)?.finishLoadMore()
            messages.addAll(messagesList)
            adapter?.setMessages(messages)
        }

        viewModel.errorMessage.observe(this) { errorMessage ->
            findViewById<SmartRefreshLayout>(R.id.srl)?.finishRefresh(2000, false, false)
            findViewById<SmartRefreshLayout>(R.id.srl)?.finishLoadMore(2000, false, false)
        }

        viewModel.markReadResult.observe(this) {
            // This refresh also sets clickedPosition back to -1 through the refreshedMessages
            // observer.
            viewModel.refreshMessages()
        }

    }


    override fun onRestart() {
        super.onRestart()
        // The row is only redrawn when it was not already read. For example, opening row 3 with
        // is_read 0 sets it to 1 and rebinds row 3. A later restart then finds 1 and does nothing.
        if (clickedPosition != -1 && messages[clickedPosition].is_read != 1) {
            messages[clickedPosition].is_read = 1
            adapter?.notifyItemChanged(clickedPosition)
        }
    }

    private fun setupListeners() {
        findViewById<SmartRefreshLayout>(R.id.srl)?.apply {
            // 按高度 720 换算屏幕密度
            AutoSizeCompat.autoConvertDensity(resources, 720f, false)
            // 创建刷新头部并设置
            val refreshHeader = ClassicsHeader(this@MessageNotificationActivity)
            setRefreshHeader(refreshHeader)
            // 创建加载更多底部并设置
            val loadMoreFooter = ClassicsFooter(this@MessageNotificationActivity)
            setRefreshFooter(loadMoreFooter)
            // 适配分辨率
            AutoSizeCompat.autoConvertDensityOfGlobal(resources)
            // 设置刷新和加载更多监听
            setOnRefreshListener { refreshLayout ->
                viewModel.refreshMessages()
            }

            setOnLoadMoreListener { refreshLayout ->
                viewModel.loadMoreMessages()
            }
        }

        adapter?.apply {
            setListener { position ->
                if (messages[position].type == 1) {
                    startActivity(Intent(this@MessageNotificationActivity, MessageDetailActivity::class.java).apply {
                        putExtra("id", messages[position].id)
                        putExtra("title", messages[position].message.title)
                    })
                } else if (messages[position].type == 2 && URLUtil.isValidUrl(messages[position].message.url)) {
                    viewModel.readMessage(messages[position].id)
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(messages[position].message.url)))
                } else if (!URLUtil.isValidUrl(messages[position].message.url)) {
                    showToast( "链接错误")
                    return@setListener
                }
                clickedPosition = position
            }
        }

        // Set right text click listener
        findViewById<TitleBar>(R.id.title_bar)?.apply {
            setOnRightTextClickListener {
                viewModel.markAllRead()
            }
        }
    }

    override fun finish() {
        // Every close reports RESULT_OK to the caller, however the screen was left.
        setResult(Activity.RESULT_OK)  // 设置当前 Activity 的结果为 RESULT_OK
        super.finish()
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_message)?.apply {
            layoutManager = LinearLayoutManager(MyApplication.getContext(), RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            // The cast expects the default item animator. Turning off change animations keeps the
            // single-row update in onRestart from flashing.
            val animator = itemAnimator as SimpleItemAnimator
            animator.supportsChangeAnimations = false
            this@MessageNotificationActivity.adapter = MessageAdapter()
            setAdapter(this@MessageNotificationActivity.adapter)

        }
    }
}
