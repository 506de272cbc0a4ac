/*
 * Loads paged message notifications and publishes them through LiveData for a screen to observe. A
 * refresh resets the shared page counter to 1 and posts to refreshedMessages, while a load-more
 * advances the counter and posts to loadedMessages, so the two results are kept apart. Reading one
 * message and marking all as read are separate requests whose failures are only logged.
 */
package app.message

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError
import com.talradex.quickback.model.MessageX

class MessageNotificationViewModel : BaseViewModel() {

    /**
     * Gets the items of the response data, or null when the response carries no data.
     */
    val refreshedMessages = MutableLiveData<List<MessageX>>()
    val loadedMessages = MutableLiveData<List<MessageX>>()
    val markReadResult = MutableLiveData<Any?>()
    val errorMessage = MutableLiveData<Any?>()

    /**
     * Shared by refresh and load-more: a refresh followed by two load-mores asks for pages 1, 2
     * and 3.
     */
    private var page = 1
    private var pageSize = 10

    fun refreshMessages() {
        launchSafely(
            block = {
                page = 1
                val messagesModel = ApiService.getInstance().getMessages(page, pageSize)
                val data = messagesModel.data
                refreshedMessages.postValue(data?.items)
            },
            onError = {
                logError("MessageNotification refreshMessages() error:${it.message}")
                errorMessage.postValue(it.message)
            }
        )
    }

    fun loadMoreMessages() {
        launchSafely(
            block = {
                page++
                val messagesModel = ApiService.getInstance().getMessages(page, pageSize)
                val data = messagesModel.data
                loadedMessages.postValue(data?.items)
            },
            onError = {
                // The failed page is asked for again on the next load.
                page--
                logError("MessageNotification loadMoreMessages() error:${it.message}")
                errorMessage.postValue(it.message)
            }
        )
    }

    /**
     * Only the request is made: the response is not kept, nothing is posted, and a failure is
     * logged but not sent to errorMessage.
     */
    fun readMessage(id: String) {
        launchSafely(
            block = {
                ApiService.getInstance().getMessage(id)
            },
            onError = {
                logError("MessageNotification readMessage() error:${it.message}")
            }
        )
    }

    /**
     * Posts the response data as it comes; a failure only logs, so markReadResult is not changed.
     */
    fun markAllRead() {
        launchSafely(
            block = {
                val readAllModel = ApiService.getInstance().markMessagesAsRead()
                markReadResult.postValue(readAllModel.data)
            },
            onError = {
                logError("MessageNotification markAllRead() error:${it.message}")
            }
        )
    }

}
