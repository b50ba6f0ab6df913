package unnamed

import kotlin.experimental.ExperimentalTypeInference

/** 以挂起代码块构建 [Flow]。 */
@OptIn(ExperimentalTypeInference::class)
fun <T> buildFlow(@BuilderInference block: suspend CollectableGroup<T>.() -> Unit): Flow<T> = ChannelFlowBuilder(block)
