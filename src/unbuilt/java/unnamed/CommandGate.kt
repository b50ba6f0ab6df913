/*
 * Holds one volatile flag, so command-active changes are visible across threads.
 */
package unnamed

class CommandGate{
  @Volatile var commandActive = false
}
