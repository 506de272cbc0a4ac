package com.talradex.quickback.model

import java.io.Serializable

// The parameter order matches the positional 16-argument calls in NavHostFragment and
// NavHostFragmentBack; tags, keywords and category are not read.
class AppBean(
    var area: String = "",
    var tags: List<String> = emptyList(),
    var area_apply_describe: String = "",
    var id: Int = 0,
    var feature_code: String = "",
    var flag_types: List<Int> = emptyList(),
    var intro: String = "",
    var logo: String = "",
    var name: String = "",
    @set:JvmName("setMyAppFlag") var is_my_app: Boolean = false,
    var is_recharge: Int = 0,
    var is_select: Boolean = false,
    var keywords: List<String> = emptyList(),
    var package_name: String = "",
    var type: Int = 0,
    var category: String = "",
) : Serializable {
    fun set_my_app(value: Boolean) {
        is_my_app = value
    }
}

// Parameters after name fill the 6-argument call in IndexFragment; they are not read.
class PackageBean(
    var apps: List<AppBean> = emptyList(),
    var name: String = "",
    var id: Int = 0,
    var logo: String = "",
    var sort: Int = 0,
    var intro: String = "",
) : Serializable

class AppX(
    var id: Int = 0,
    var name: String = "",
    var logo: String = "",
    var intro: String = "",
    var isCheck: Boolean = false,
) : Serializable

class PackageX(
    var id: Int = 0,
    var title: String = "",
    var intro: String = "",
    var price: String? = null,
    var tag: List<String>? = null,
    var apps: MutableList<AppX> = ArrayList(),
    var is_lock: Int = 0,
    var is_bought: String? = null,
    var isCheck: Boolean = false,
) : Serializable

class PackageInfo(var title: String = "")

class AppPackage(var title: String? = null, var pic: String? = null) : Serializable

class OsType(var name: String? = null, var num: Int = 0, var type: Int = 0) : Serializable

class ResourcesItem(
    var app_packages: List<AppPackage> = emptyList(),
    var os_types: List<OsType> = emptyList(),
    var expired_at: String? = null,
)

class RoutePop(
    var app_id: Int = 0,
    var name: String = "",
    var status: Int? = null,
    var is_default: Int = 0,
    var is_select: Boolean = false,
)

class AdsItem(
    var pic: String = "",
    var logo: String = "",
    var place_position: String = "",
    var type: Int = 0,
    var url: String = "",
    var place: String = "",
)
