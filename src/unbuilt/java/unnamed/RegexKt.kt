/*
 * Wraps java.util.regex Matcher results as Kotlin MatchResult values and converts match and group
 * bounds to IntRange. The short names simply forward to the longer functions. Each function
 * returns null when there is no match.
 */
package unnamed

public fun java.util.regex.Matcher.findNextMatch(from: Int, input: CharSequence): MatchResult? = findNextMatchFrom(this, startIndex = from, input)
public fun java.util.regex.Matcher.matchEntire(input: CharSequence): MatchResult? = this.matchEntireInput(input)
public fun java.util.regex.MatchResult.matchRange(): IntRange = this.matchBounds()
public fun java.util.regex.MatchResult.groupRange(index: Int): IntRange = this.groupBounds(index)
public fun findNextMatchFrom(matcher: java.util.regex.Matcher, startIndex: Int, input: CharSequence): MatchResult? {
    // find(startIndex) resets the matcher and searches from that index; a miss returns null.
    if (!matcher.find(startIndex)) return null
    return MatcherMatchResult(matcher, input)
}
public fun java.util.regex.Matcher.matchEntireInput(input: CharSequence): MatchResult? {
    if (!matches()) return null
    return MatcherMatchResult(this, input)
}
public fun java.util.regex.MatchResult.matchBounds(): IntRange {
    // The end index is exclusive, so a match from 3 to end 7 gives 3..6.
    return start() until end()
}
public fun java.util.regex.MatchResult.groupBounds(index: Int): IntRange {
    // A group that took no part in the match has start and end of -1, which gives the empty range
    // -1 until -1.
    return start(index) until end(index)
}
