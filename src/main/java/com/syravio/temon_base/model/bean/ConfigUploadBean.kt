/*
 * Records when error files were last uploaded and the file names sent with that upload.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class ConfigUploadBean : Serializable {
    /**
     * 上次错误文件上传日期
     */
	var errorFileUploadTime: Long = 0

    /**
     * 上次错误上报的文件名
     */
	var errorFileUploadName: List<String>? = null
}
