package unnamed

import java.util.Random

/**
 * Every random call is delegated to the supplied java.util.Random.
 */
public abstract class RandomSource : by0() {
    public abstract val random: Random

    // Takes the requested number of upper bits of a random int.
    override fun b(bitCount: Int): Int = cy0.d(random.nextInt(), bitCount)

    override fun d(): Int = random.nextInt()

    override fun e(until: Int): Int = random.nextInt(until)

    override fun c() = random.nextBoolean()
}
