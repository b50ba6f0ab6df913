package com.syravio.temon_base.model.bean

/** The payment QR codes of one order; the class carries the obfuscated name [AAB]. */
typealias PayQrBean = AAB
