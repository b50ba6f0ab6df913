/*
 * Supplies a new Kkit808SettingsSender as the board adapter on every call.
 */
package unnamed

object DefaultStateFactory : () -> BoardAdapter {
    override fun invoke(): BoardAdapter = Kkit808SettingsSender()
}
