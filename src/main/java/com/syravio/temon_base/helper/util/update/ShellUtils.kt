package com.syravio.temon_base.helper.util.update

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader

/**
 * Runs shell commands through `sh` or `su`.
 */
object ShellUtils {
    private const val COMMAND_SU = "su"
    private const val COMMAND_SH = "sh"
    private const val COMMAND_EXIT = "exit\n"
    private const val COMMAND_LINE_END = "\n"

    /** Exit code, standard output and standard error of one run; result is -1 when it could not run. */
    class CommandResult(
        @JvmField val result: Int,
        @JvmField val successMsg: String?,
        @JvmField val errorMsg: String?,
    )

    /** True when `su` is present and runs a command with exit code 0. */
    fun checkRootPermission(): Boolean = execCommand("echo root", true, false).result == 0

    fun execCommand(command: String, isRoot: Boolean, isNeedResultMsg: Boolean = true): CommandResult =
        execCommand(arrayOf(command), isRoot, isNeedResultMsg)

    /**
     * Writes every command to one shell, then `exit`, and waits for it. The output is collected
     * only when [isNeedResultMsg] is true.
     */
    fun execCommand(commands: Array<String>, isRoot: Boolean, isNeedResultMsg: Boolean = true): CommandResult {
        if (commands.isEmpty()) return CommandResult(-1, null, null)
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec(if (isRoot) COMMAND_SU else COMMAND_SH)
            DataOutputStream(process.outputStream).use { os ->
                for (command in commands) {
                    os.write(command.toByteArray())
                    os.writeBytes(COMMAND_LINE_END)
                    os.flush()
                }
                os.writeBytes(COMMAND_EXIT)
                os.flush()
            }
            var successMsg: String? = null
            var errorMsg: String? = null
            if (isNeedResultMsg) {
                val errorStream = process.errorStream
                val errorReader = Thread { errorMsg = BufferedReader(InputStreamReader(errorStream)).use { it.readText() } }
                errorReader.start()
                successMsg = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
                errorReader.join()
            }
            CommandResult(process.waitFor(), successMsg, errorMsg)
        } catch (e: Exception) {
            CommandResult(-1, null, e.message)
        } finally {
            process?.destroy()
        }
    }
}
