/*
 * Exposes a role-to-port map as a function that returns null for roles with no port.
 */
package unnamed

private class RolePortLookup(
    private val rolePorts: Map<BoardRole, String>
) : (BoardRole) -> String? {
    override fun invoke(role: BoardRole): String? = rolePorts[role]
}
