/*
 * Implements a growable circular FIFO queue whose array capacity stays a power of two, so index
 * wrapping uses a bit mask. addLast grows as soon as tail catches head, so head equal to tail only
 * ever means empty.
 */
package unnamed

open class ArrayQueue<T : Any> {
    var elements = arrayOfNulls<Any>(16)
    var head = 0
    var tail = 0

    // 添加元素
    @Suppress("UNCHECKED_CAST")
    fun addLast(element: T) {
        elements[tail] = element
        tail = (tail + 1) and (elements.size - 1) // 等价于 (tail + 1) % elements.size，更高效
        // 扩容逻辑：当队列满时（tail追上head）
        if (tail == head) {
            grow()
        }
    }

    // 扩容方法：容量翻倍，并复制原有元素
    fun grow() {
        val oldElements = elements
        val oldSize = oldElements.size
        val newSize = oldSize shl 1 // 容量翻倍 (oldSize * 2)
        val newElements = arrayOfNulls<Any>(newSize)
        oldElements.copyInto(newElements, 0, head, oldSize) // 复制后半部分
        oldElements.copyInto(newElements, oldSize - head, 0, head) // 复制前半部分
        elements = newElements
        head = 0
        // Example: a full 16-slot array with head 5 copies slots 5..15 to 0..10 and 0..4 to
        // 11..15, and tail becomes 16 in the 32-slot array.
        tail = oldSize
    }

    // 检查队列是否为空
    val isEmpty: Boolean get() = head == tail

    // 取出队首元素
    @Suppress("UNCHECKED_CAST")
    fun removeFirst(): T? {
        if (isEmpty) return null // 队列为空

        val element = elements[head]
        elements[head] = null // 清空对应位置，帮助GC
        head = (head + 1) and (elements.size - 1) // 等价于 (head + 1) % elements.size
        return element as T
    }
}
