/*
 * Internal subclass of CommandHandler that declares no members of its own.
 */
package unnamed

internal class AppSettingsBase : CommandHandler() {

}
