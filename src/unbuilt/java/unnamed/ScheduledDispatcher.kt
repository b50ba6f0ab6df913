/*
 * Abstract class extending ge0 and implementing im, adding no members.
 */
package unnamed

public abstract class ScheduledDispatcher : ge0(), im
