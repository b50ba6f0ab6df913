/*
 * Maps each BoardCommandResult to a short Chinese message for the page. SENT maps to null, so
 * success shows no message.
 */
@file:JvmName("BoardCommandResultKt")

package com.syravio.temon_base.helper.serial.mainboard.core

/** 把执行器结果翻译成页面可展示的短文案。 */
fun BoardCommandResult.operationMessage(): String? = when (this) {
    BoardCommandResult.SENT -> null
    BoardCommandResult.UNSUPPORTED -> "当前主板不支持该指令"
    BoardCommandResult.SDK_REQUIRED -> "当前协议需要SDK接入，当前版本未配置"
    BoardCommandResult.INVALID_ARGUMENT -> "指令参数无效"
    BoardCommandResult.START_FAILED -> "指令启动失败，请查看串口/协议日志"
    BoardCommandResult.COMMAND_RUNNING -> "上一条指令还在执行，请稍后再试"
}
