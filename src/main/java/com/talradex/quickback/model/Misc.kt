package com.talradex.quickback.model

import java.io.Serializable

class AreaIP

class ShareInfo(var title: String? = null, var content: String? = null, var url: String? = null, var logo: String? = null)

class Invite

class InviteUser(var items: List<InviteUserItem>? = null)

class InviteUserItem(
    var invited_user: InviteUserMobile? = null,
    var created_at: String? = null,
    var duration_unit: String? = null,
    var duration: String? = null,
)

class InviteUserMobile(var mobile: String? = null)

class CountryCity(
    var type: Int = 0,
    var pinyin: String? = null,
    var sc: String? = null,
    var en: String? = null,
    var code: String? = null,
    var visibility: Int = 0,
)

/** The device bound by v2/devices; its JSON text is what the screens read the id from. */
class DeviceBind(var id: String? = null) {
    override fun toString() = org.json.JSONObject().put("id", id).toString()
}

class DropDownItem(var id: Int = 0, var select: Boolean = false, var name: String? = null)

class IndustryBean(
    var id: Int = 0,
    var name: String = "",
    var children: List<IndustryChildren> = emptyList(),
) : Serializable

class IndustryChildren(var id: Int = 0, var name: String = "") : Serializable

class InterestsBean(var id: Int = 0, var name: String = "", var logo: String = "", var is_select: Boolean = false)

class JobBean(var id: Int = 0, var name: String = "", var logo: String = "")

class MessageX(
    var id: String = "",
    var type: Int = 0,
    var is_read: Int = 0,
    var created_at: String? = null,
    var message: MessageContent = MessageContent(),
)

class MessageContent(var title: String? = null, var url: String? = null)

class ProbeBean(
    var status: Int = 0,
    var items: List<ProbeItem> = emptyList(),
    var device_id: Int = 0,
    var upload_url: String = "",
)

class ProbeItem(
    var destination: String = "",
    var destination_type: Int? = null,
    var type: Int = 0,
    var packages: Int = 0,
    var interval: Int = 0,
    var frequency: Int = 0,
)

class ProbeResult(
    var destination: String = "",
    var destination_type: Int? = null,
    var type: Int = 0,
    var frequency: Int = 0,
    var excuted_at: Long = 0,
    var avg_rtt: Int = 0,
    var packets_lost: Int = 0,
    var org_id: Int = 0,
    var device_id: Int = 0,
)

class SystemConfigBean(
    var global_app_id: String? = null,
    var recommend_apps: List<AppBean>? = null,
    var log_config: LogConfig? = null,
)

class LogConfig(var is_upload: String? = null, var max_save_time: String? = null)

class TrafficStatsGo(var isRunning: Boolean = false, var startTime: Long = 0)

class UpgradeResult(
    var version: String = "",
    var is_force: Int = 0,
    var url: String = "",
    var is_warning: String = "",
    var detail: String? = null,
)

class UpLoadFileBean(var file_path: String? = null)
