/*
 * Handler factory that builds one StatusEvaluator for the given profile and codebook with
 * FujiProtocol.STANDARD and forwards every createHandler call to it.
 */
package unnamed

class DelegatingDetector(
    profileId: String,
    codebook: VendCodebook
) : HandlerFactory {
    private val delegate = StatusEvaluator(profileId, codebook, FujiProtocol.STANDARD)

    override fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult {
        return delegate.createHandler(status, context)
    }
}
