/*
 * A QueueBase of ScheduledTask2 items created with buffering turned off.
 */
package unnamed

class UnbufferedQueue : QueueBase<ScheduledTask2>(buffered = false)
