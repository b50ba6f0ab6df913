/*
 * Maps each command result to a Chinese message that can be shown to the user.
 */
@file:JvmName("BoardCommandResultKt")

package com.syravio.temon_mainboard.core

fun BoardCommandResult.operationMessage(): String? = when (this) {
    // A null message means there is nothing to display after a successful send.
    BoardCommandResult.SENT -> null
    BoardCommandResult.DEFERRED -> "指令已保存，等待主板状态就绪后执行"
    BoardCommandResult.UNSUPPORTED -> "当前主板不支持该指令"
    BoardCommandResult.SDK_REQUIRED -> "当前协议需要SDK接入，当前版本未配置"
    BoardCommandResult.INVALID_ARGUMENT -> "指令参数无效"
    BoardCommandResult.START_FAILED -> "指令启动失败，请查看串口/协议日志"
    BoardCommandResult.COMMAND_RUNNING -> "上一条指令还在执行，请稍后再试"
}
