package unnamed

/** Plain intent-extra keys the customer screens read when no route parameter was injected. */
object IntentKeyNames {
    /** The pay screen's channel: the same key its route passes ("ch"). */
    fun channelKey(): String = "ch"

    val itProductKey: String
        get() = SystemConfig.itProductKey
}

/** The face-pay screen's name for the same keys. */
object IntentKeys {
    fun chKey(): String = IntentKeyNames.channelKey()
}
