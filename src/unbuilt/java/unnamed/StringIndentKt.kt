package unnamed

/**
 * An empty indent returns each line as it is instead of concatenating an empty prefix.
 */
public fun indentFunction(
    indent: String,
): (String) -> String =
    when {
        indent.isEmpty() -> {
            { line: String ->
                line
            }
        }

        else -> {
            { line: String ->
                indent + line
            }
        }
    }

/**
 * Returns the index of the first non-whitespace character in the string.
 *
 * @return The index of the first non-whitespace character, or the length of the string if it contains only whitespace
 */
public fun String.firstNonWhitespaceIndex(): Int {
    loop@ for (index in this.indices) {
        val char = this[index]
        when {
            !char.isWhitespace() ->
                return index

            else ->
                continue
        }
    }
    return length
}

public fun String.replaceIndent(newIndent: String): String {
    val lines = lines()

    // Blank lines are left out so they cannot pull the minimum down to zero. With no non-blank
    // lines the minimum is 0. Lines indented 4 and 2 give 2.
    val minCommonIndent =
        lines.filter(
            String::isNotBlank,
        ).map(
            String::firstNonWhitespaceIndex,
        ).minOrNull() ?: 0

    // This is the initial builder capacity: the original length plus one new indent per line. For
    // example, 30 chars, 3 lines and indent "  " give 36.
    val resultSize =
        length + newIndent.length * lines.size

    val indentAddFunction =
        indentFunction(newIndent)
    val lastIndex =
        lines.lastIndex

    // A blank first or last line is dropped. Every other line loses minCommonIndent leading
    // characters and then gains newIndent.
    return lines.withIndex().mapNotNull { (index, line) ->
        val processedLine =
            when {
                (index == 0 || index == lastIndex) && line.isBlank() ->
                    null

                else ->
                    line.drop(
                        minCommonIndent,
                    )?.let(
                        indentAddFunction,
                    ) ?: line
            }
        processedLine
    }.joinTo(
        StringBuilder(
            resultSize,
        ),
        "\n",
    ).toString()
}

/**
 * Detects a common minimal indent of all the input lines, removes it from every line and also removes the first and the last
 * lines if they are blank (notice difference blank vs empty).
 *
 * Note that blank lines are ignored in detecting the common indent.
 * Also note that if first line is empty, it is ignored while searching the common indent.
 */
public fun String.trimIndent(): String = replaceIndent("")
