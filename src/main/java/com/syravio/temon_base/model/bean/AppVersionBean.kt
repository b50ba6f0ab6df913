package com.syravio.temon_base.model.bean

/** An app version offered for update; the class carries the obfuscated name [AGA]. */
typealias AppVersionBean = AGA
