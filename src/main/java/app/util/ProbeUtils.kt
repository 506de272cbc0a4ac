/*
 * Fetches a probe job for an auth code, then repeatedly measures reachability of the job's first
 * destination and uploads each result. startProbe reads the job through httpGet and, when its
 * status is 1, schedules a TimerTask on one shared timer. Each run measures through PingUtils,
 * parses the result and posts it with httpPost. Both HTTP helpers build requests through
 * buildRequest and turn any exception into null. The field task holds the latest TimerTask, which
 * cancelTask cancels.
 */
package app.util

import app.api.ApiService
import app.base.launch
import app.config.AppConfig
import app.net.RetrofitClient
import com.google.gson.Gson
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.ProbeBean
import com.talradex.quickback.model.ProbeResult
import com.talradex.quickback.model.User
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

object ProbeUtils {

    /**
     * Created on first use, and one timer thread then runs every scheduled probe task.
     */
    private val timer: Timer by lazy {
        Timer()
    }

    /**
     * Returns a builder with the shared headers and URL but no method, so callers add get() or
     * post(); the token and IMEI are read on each call, and a null IMEI becomes an empty header.
     */
    private fun buildRequest(url: String): Request.Builder {
        return okhttp3.Request.Builder()
            .addHeader("Authorization", "Bearer ${User.loginToken}")
            .addHeader("os-type", "1")
            .addHeader("org-id", "7")
            .addHeader("version", getAppVersionName(MyApplication.instance))
            .addHeader("channel", AppConfig.instance.getAppName())
            .addHeader("imei", DeviceIdProvider.getImei() ?: "")
            .addHeader("Content-Type", "application/json")
            .addHeader("app-type", "7")
            .url(url)
    }


    private fun log(msg: String) {
        println("${DateUtils.format("yyyy-MM-dd HH:mm:ss")} $msg")
    }

    private fun httpGet(url: String): String? {
        try {
            val client = RetrofitClient.plainClient()
            val request = buildRequest(url).get().build()
            val responseBody = client.newCall(request).execute().body
            // Any exception yields null, and so does a missing body; the status code is not
            // checked, so whatever body arrives is decoded as UTF-8.
            return responseBody?.bytes()?.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            return null
        }
    }

    private fun httpPost(url: String, dataList: List<ProbeResult>): String? {
        try {
            val client = RetrofitClient.plainClient()
            val gson = Gson()
            // Serialises the list as a JSON array.
            val json = gson.toJson(dataList)
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = json.toRequestBody(mediaType)
            val request = buildRequest(url).post(requestBody).build()
            log("send post ping data")
            val responseBody = client.newCall(request).execute().body
            return responseBody?.bytes()?.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Keeps the latest scheduled task even after cancelTask, so cancelling it again has no effect.
     */
    private var task: TimerTask? = null


    /**
     * Each call schedules another task on the shared Timer and cancels the one it replaces in
     * task, so cancelTask stops the only one running.
     */
    fun startProbe(authCodeId: String, orgId: String) {
        launch {
            try {
                val response: String? =
                    httpGet(ApiService.baseUrl + "/api/app/connections/probe/" + authCodeId)
                log("start ping:$response")
                // A null response makes JSONObject throw, and the outer catch only logs, so
                // nothing is scheduled.
                val json = JSONObject(response)
                val dataStr = json.optJSONObject("data")
                val bean = Gson().fromJson(dataStr.toString(), ProbeBean::class.java)
                // Any status other than 1 leaves the current task running, since the cancel
                // happens only inside this branch.
                if (bean != null && bean.status == 1) {
                    task?.cancel()
                    task = object : TimerTask() {
                        override fun run() {
                            // Each run probes only the first item.
                            val item = bean.items[0]
                            val timestamp = System.currentTimeMillis() / 1000
                            val dest = item.destination.split(":")
                            var result: String = ""
                            when (item.type) {
                                1 -> {
                                    // Type 1 passes the interval divided by 1000 and the
                                    // frequency, while types 2 and 3 pass the interval unchanged.
                                    result = PingUtils.getLossAndAvgRtt(
                                        item.destination,
                                        item.packages,
                                        item.interval / 1000,
                                        item.frequency
                                    )
                                }

                                2 -> {
                                    if (dest.size > 1) {
                                        result = PingUtils.ping(
                                            dest[0], dest[1].toInt(),
                                            item.packages,
                                            item.interval,
                                            "tcp"
                                        )
                                    }
                                }

                                3 -> {
                                    if (dest.size > 1) {
                                        result = PingUtils.ping(
                                            dest[0], dest[1].toInt(),
                                            item.packages,
                                            item.interval,
                                            "udp"
                                        )
                                    }
                                }
                            }
                            val dataList: MutableList<ProbeResult> = ArrayList()

                            log("ping result:$result")

                            // The result is read as avg_rtt and packets lost joined by an
                            // underscore, so "23_0" gives avg_rtt 23 and packets_lost 0; an empty
                            // result splits into one element, and nothing is sent.
                            val validArray = result.split("_")

                            if(validArray.size > 1) {
                                dataList.add(
                                    ProbeResult(
                                        destination = item.destination,
                                        destination_type = item.destination_type,
                                        type = item.type,
                                        frequency = item.frequency,
                                        excuted_at = timestamp,
                                        avg_rtt = validArray[0].toInt(),
                                        packets_lost = validArray[1].toInt(),
                                        org_id = orgId.toInt(),
                                        device_id = bean.device_id
                                    )
                                )
                                // Posts a one-element list to the job's upload URL and logs the
                                // reply, which is null when the post failed.
                                log("send ping :" + httpPost(bean.upload_url, dataList))
                            }
                        }
                    }
                    // The first run starts at once and repeats every frequency seconds, so
                    // frequency 30 gives a 30000 ms period; a frequency of zero or less, or an
                    // empty item list, throws here and is only logged.
                    timer.schedule(task, 0, bean.items[0].frequency * 1000L)
                }
            } catch (e: Exception) {
                log("ping start method exception")
            }
        }
    }


    /**
     * Stops future runs of the current task while the timer thread stays alive for a later
     * startProbe.
     */
    fun cancelTask() {
        task?.cancel()
    }
}
