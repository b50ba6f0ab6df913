package unnamed

import com.syravio.temon_base.model.bean.DeviceBean

/** The device's label on screens: its platform id, else its serial number. */
fun DeviceBean.deviceLabel(): String = cID?.takeIf { it.isNotBlank() } ?: sn.orEmpty()
