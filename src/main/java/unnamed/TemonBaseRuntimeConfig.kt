package unnamed

import org.koin.core.module.Module

/**
 * 运行时配置。
 *
 * @param debug 调试开关。
 * @param buildTest 构建测试模式。
 * @param designWidthDp 设计稿宽度（dp），默认为 360。
 * @param extraKoinModules 额外注册的 Koin Module。
 * @param initializeRouter 是否初始化路由器。
 */
data class TemonBaseRuntimeConfig(
    val debug: Boolean,
    val buildTest: Boolean,
    val designWidthDp: Float = 360f,
    val extraKoinModules: List<Module> = emptyList(),
    val initializeRouter: Boolean = true
) {
}
