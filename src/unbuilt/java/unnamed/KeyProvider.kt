/*
 * Holds one board definition, created from the ENCRYPTED key variant when the object is first
 * used.
 */
package unnamed

object KeyProvider {
    val value: BoardDefinition = BoardConfigFactory.createConfig(KeyVariant.ENCRYPTED)
}
