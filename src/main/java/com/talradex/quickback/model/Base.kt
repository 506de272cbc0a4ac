package com.talradex.quickback.model

class BaseModel<T>(var code: Int = 0, var message: String = "", var data: T? = null)

class BaseModel2<T>(var code: Int = 0, var message: String = "", var data: Page<T>? = null)

class Page<T>(var items: T? = null)

class AdsBean(var items: List<AdsItem> = emptyList())

class CardTypeList(var items: List<CardType> = emptyList())

class DeviceTypeList(var items: List<DeviceX> = emptyList())

class MessageBean(var items: List<MessageX> = emptyList())

class OrderRecordBean(var items: List<RechargeRecord> = emptyList())

class PayPackageList(var items: List<PayPackage> = emptyList())

class PackageList(var items: List<PackageX> = emptyList(), var app_limits: Int = 0)

class UserResources(var items: List<ResourcesItem> = emptyList())
