/*
 * Thread-local holder that lazily creates a new Random per thread.
 */
package unnamed

import java.util.Random

class ThreadRandomStorage : ThreadLocal<Random>() {

    public override fun initialValue(): Random = Random()
}
