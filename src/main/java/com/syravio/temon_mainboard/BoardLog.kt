/*
 * Prints tagged log lines prefixed with a level letter, sending info and debug to standard output
 * and warnings and errors to standard error.
 */
package com.syravio.temon_mainboard

object BoardLog {
    fun i(tag: String, message: String) {
        println("I/$tag: $message")
    }

    fun d(tag: String, message: String) {
        println("D/$tag: $message")
    }

    fun w(tag: String, message: String) {
        System.err.println("W/$tag: $message")
    }

    fun e(tag: String, message: String, e: Throwable? = null) {
        // Adds only the throwable's simple class name, such as " (IOException)", without its
        // message or stack trace; anonymous classes have a blank name and get no suffix.
        val suffix = e?.javaClass?.simpleName?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        System.err.println("E/$tag: $message$suffix")
    }
}
