package unnamed

// Holds nothing, a single element, or an ArrayList once a second element is added.
@JvmInline
value class InlineList<E>(private val holder: Any? = null) {
    fun add(element: E): InlineList<E> = when (holder) {
        null -> InlineList(element)
        is ArrayList<*> -> {
            @Suppress("UNCHECKED_CAST")
            (holder as ArrayList<E>).add(element)
            // The same list is mutated, so earlier InlineList values sharing it also see the new
            // element.
            InlineList(holder)
        }
        else -> {
            val list = ArrayList<Any?>(4)
            list.add(holder)
            list.add(element)
            InlineList(list)
        }
    }
}
