/*
 * Route strings shared by navigation calls; they must match the @Route paths on their targets,
 * such as /main/ad on ADActivity.
 */
package vi.com.temon.router

/**
 * 全局 ARouter 路径常量
 */
object ARouterPath {
    const val MAIN_MAIN = "/main/main"
    const val MAIN_LAUNCH = "/main/launch"
    const val MAIN_AD = "/main/ad"
    const val MAIN_PAY = "/main/pay"
    const val MAIN_TIP = "/main/tip"
    const val MAIN_PRO_DETAIL = "/main/pro_detail"
    const val MAIN_RESULT_LIST = "/main/result_list"
    const val MAIN_SHOW_PIC = "/main/show_pic"
    const val MAIN_ERROR = "/main/error"
}
