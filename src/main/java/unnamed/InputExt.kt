package unnamed

/** True when the typed input is null, empty or only blanks (the keypad's "nothing entered"). */
fun String?.isBlankInput(): Boolean = this.isNullOrBlank()
