/*
 * Writes a map as a zero flag byte, an int size and that many key/value objects, and reads the
 * same layout back into a new map. Reading rejects any other flag and negative sizes. Because
 * every constructor parameter has a default, Kotlin emits the public no-arg constructor that
 * Externalizable deserialization requires.
 */
package unnamed

import java.io.Externalizable
import java.io.InvalidObjectException
import java.io.ObjectInput
import java.io.ObjectOutput

/** Map 的序列化代理：反序列化后通过 readResolve 返回 map 本身。 */
internal class SerializableMap(
    @JvmField var map: Map<*, *> = emptyMap<Any, Any>(),
) : Externalizable {
    /**
     * Java serialization calls this after readExternal, so readers receive the rebuilt map instead
     * of this wrapper.
     */
    private fun readResolve(): Any = map

    override fun writeExternal(output: ObjectOutput) {
        output.writeByte(0)
        output.writeInt(map.size)

        for ((key, value) in map) {
            output.writeObject(key)
            output.writeObject(value)
        }
    }

    override fun readExternal(input: ObjectInput) {
        val flags = input.readByte().toInt()
        if (flags != 0) {
            throw InvalidObjectException("Unsupported flags value: $flags")
        }
        val size = input.readInt()
        if (size < 0) {
            throw InvalidObjectException("Illegal size value: $size.")
        }

        // Entries are inserted in stream order; if a key repeats, the later value wins and the map
        // ends up smaller than size.
        this.map = buildMap<Any?, Any?>(size) {
            repeat(size) {
                val key = input.readObject()
                val value = input.readObject()
                put(key, value)
            }
        }
    }

    companion object {
        /**
         * Fixed at 0; changing it makes previously written streams fail to read.
         */
        private const val serialVersionUID: Long = 0
    }
}
