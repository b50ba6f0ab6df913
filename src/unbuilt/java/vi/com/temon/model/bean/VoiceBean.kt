/*
 * Realm-persisted cache entry mapping a text to a path.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

/**
 * 缓存语音实体
 */
@RealmClass
open class VoiceBean : RealmObject(), Serializable {
    /**
     * Keyed by the text, so each text has at most one stored path.
     */
    @PrimaryKey
    var text: String? = null
    var path: String? = null
}
