/*
 * Builds a status mapper from a profile id and its vend codebook.
 */
package unnamed

object BoardVendCodebookFactory : (String, BoardVendCodebook) -> BoardStatusMapper {
    override fun invoke(profileId: String, codebook: BoardVendCodebook): BoardStatusMapper =
        BoardStatusMapper(profileId, codebook)
}
