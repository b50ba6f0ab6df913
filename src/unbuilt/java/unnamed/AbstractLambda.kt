package unnamed

import java.io.Serializable

/**
 * 带 arity 的 lambda 抽象基类；toString 渲染 lambda 的签名。
 */
abstract class AbstractLambda<out R>(override val arity: Int) : ArityFunction<R>, Serializable {
    /**
     * Prints the lambda's signature instead of the default class@hash form.
     */
    override fun toString(): String {
        return ReflectionSupport.renderLambdaToString(this)
    }
}
