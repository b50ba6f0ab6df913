package unnamed

/** Downlink tags (message "cmd") that screens listen for outside ProtocolTags. */
class MqttTopics {
    companion object {
        /** Maintenance mode on/off (EmaintCommand). */
        fun emaintTopic(): String = "emaint"
    }
}
