/*
 * Status evaluation delegated to a codebook evaluator using VSI protocol.
 */
package unnamed

class ProfileStatusSource(
    profileId: String,
    codebook: VendCodebook,
) : StatusEvaluator by CodebookStatusEvaluator(
    profileId = profileId,
    codebook = codebook,
    protocol = VendProtocol.VSI,
)
