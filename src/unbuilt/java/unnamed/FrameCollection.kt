/*
 * A Collection of MatchGroup entries that adds no members of its own.
 */
package unnamed

interface FrameCollection : Collection<MatchGroup>
