/*
 * Turns a board status into a vend result by its protocolStateCode. Running codes give RUNNING and
 * 5 gives SUCCESS. Failure codes are handed to ProtocolStatusResolver with this mapper's profileId
 * and codebook, and any other code gives UNKNOWN.
 */
package unnamed

/**
 * 将主板状态码映射为出货结果。
 */
class StatusStateMapper(
    private val profileId: String,
    private val codebook: VendCodebook,
) : HandlerFactory {
    
    override fun createHandler(
        status: ProtocolInfo,
        context: Context2,
    ): MainBoardVendResult {
        // Branches are tried top to bottom, so a code present in runningCodes() wins over both the
        // 5 check and the failure list.
        return when (status.protocolStateCode) {
            // 运行中
            in BoardStatus.runningCodes() -> buildResult(
                status, OperationStatus.RUNNING
            )
            
            // 成功
            5 -> buildResult(
                status, OperationStatus.SUCCESS
            )
            
            // 失败
            in BoardStatus.failureCodes() -> 
                ProtocolStatusResolver.resolve(status, profileId, codebook)
            
            // 未知
            else -> buildResult(status, OperationStatus.UNKNOWN)
        }
    }
    
    /**
     * 构建结果
     */
    fun buildResult(
        status: ProtocolInfo,
        operationStatus: OperationStatus,
    ): MainBoardVendResult {
        return MainBoardVendResult(
            state = operationStatus,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode
        )
    }
}
