/*
 * Runs serial vend commands and simpler direct command plans for one or two boards, with at most
 * one vend in flight at a time. submit checks each plan with buildCommand. A direct plan's frames
 * are queued through the BoardStatusRegistry. A vend frame is sent with trySend and re-sent every
 * 500 ms until a VendListener sees an acknowledgment. It then ends by status frames, retry
 * exhaustion, a 60 s timeout, flush or shutdown. activeVend and activeCompletion are shared by
 * caller threads, the lazily started command thread and listener callbacks under lifecycleLock,
 * and finishVend is the one exit that clears the vend, removes its callbacks and completes its
 * deferred.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class UnionCreatorRuntime(private val sessionState: BoardStatusRegistry) :
    SendPort {

  /**
   * The thread starts only on the first read of workerThread; the delegate is kept so shutdown can
   * test isInitialized without starting it.
   */
  private val workerThreadDelegate: Lazy<CommandThread> = lazy {
    CommandThread("union-creator-command-runtime").apply { start() }
  }
  /**
   * The handler is bound to the worker thread's looper, so the first read of workerHandler also
   * starts the thread.
   */
  private val workerHandlerDelegate: Lazy<CommandHandler2> = lazy {
    CommandHandler2(workerThread.looper())
  }
  private val workerThread: CommandThread by workerThreadDelegate
  private val workerHandler: CommandHandler2 by workerHandlerDelegate
  /**
   * Set once by shutdown(); it is read without the lock on fast paths and read again under the
   * lock in submit before a vend is recorded.
   */
  private val shutdown = AtomicBoolean(false)
  private val lifecycleLock = Any()
  private var activeVend: ActiveVend? = null
  /**
   * Kept after the vend finishes, so sendSuspend still returns its final status; it is cleared
   * only when a direct plan arrives while no vend is active.
   */
  private var activeCompletion: CompletableDeferred<SendStatus>? = null

  /**
   * Returns SENT at once when no completion is recorded; otherwise it suspends until finishVend
   * completes it, for example with START_FAILED after the 60 s timeout.
   */
  override suspend fun sendSuspend(): SendStatus {
    val completion: Deferred<SendStatus>? =
        synchronized(lifecycleLock) { activeCompletion }
    return completion?.await() ?: SendStatus.SENT
  }

  /**
   * The vend is read under the lock but finished outside it; finishVend checks identity again, so
   * a vend that ended in between is ignored.
   */
  override fun flush() {
    var vend: ActiveVend?
    synchronized(lifecycleLock) { vend = activeVend }
    vend?.let { finishVend(it, SendStatus.START_FAILED, null) }
  }

  /**
   * Returns null to accept the plan, or a reason string to reject it; a plan is accepted either as
   * a vend (queued polling with stream-state acks) or as a direct plan.
   */
  override fun buildCommand(plan: CommandPlan): String? {
    if (!plan.hasFrames()) return "no frames"
    if (plan.frames.any { it.hex.isBlank() || it.portRole !in setOf(ScreenKind.MAIN, ScreenKind.SECONDARY) }) {
      return "invalid frame or port role"
    }

    // A vend is a single frame whose command byte is 0x08.
    if (isQueuedPollingStream(plan)) {
      return if (plan.frames.size == 1 && parseFrameByte(plan.frames.first().hex) == 8) null
      else "invalid vend frame"
    }
    // Every condition must hold; for example, a DIRECT plan with retryCount 1 or any frame delay
    // gives "unsupported direct plan".
    val direct = plan.sendMode in setOf(TransmissionMode.DIRECT, TransmissionMode.DIRECT_SEQUENCE) &&
        plan.responseMode == StreamAckType.NONE &&
        plan.retryCount == 0 &&
        plan.frames.all { it.delayAfterMs == 0L }
    return if (direct) null else "unsupported direct plan"
  }

  /**
   * A vend returns once its first frame is sent; the outcome arrives later through the completion
   * and a VendCallback event.
   */
  override fun submit(portResolver: (ScreenKind) -> String?, plan: CommandPlan): SendStatus {
    if (shutdown.get()) return SendStatus.START_FAILED
    buildCommand(plan)?.let {
      Logger2.error(TAG, "Unsupported UnionCreator command: $it")
      return SendStatus.UNSUPPORTED
    }

    if (!isQueuedPollingStream(plan)) {
      synchronized(lifecycleLock) {
        // Clearing only when no vend is active keeps a running vend's completion reachable by
        // sendSuspend.
        if (activeVend == null) activeCompletion = null
      }
      // A plan made only of 0x0B frames returns SENT with nothing enqueued; a plan mixing 0x0B
      // with other frames goes through checkPortsReady.
      if (plan.frames.all { parseFrameByte(it.hex) == 0x0B }) return SendStatus.SENT
      return checkPortsReady(portResolver, plan)
    }

    val frame = plan.frames.first()
    val port = portResolver(frame.portRole)?.takeIf { it.isNotBlank() } ?: return SendStatus.START_FAILED
    val commandBytes = FrameCodec2.hexToBytes(frame.hex) ?: return SendStatus.INVALID_ARGUMENT
    // The channel is byte 5 read as unsigned, so 0xF3 gives 243 and not -13; a frame shorter than
    // six bytes returns INVALID_ARGUMENT.
    val addr = commandBytes.getOrNull(5)?.toInt()?.and(0x0FF) ?: return SendStatus.INVALID_ARGUMENT
    // SECONDARY maps to board 2 and MAIN to board 1.
    val vend = ActiveVend(
        port = port,
        boardIndex = if (frame.portRole == ScreenKind.SECONDARY) 2 else 1,
        channel = addr,
        frame = frame.hex,
        completion = CompletableDeferred(),
    )
    // Only a fresh status with a state in 0xD0..0xD6 blocks the vend; it is read before the lock
    // is taken.
    val fault = sessionState
        .getFreshStatus(vend.boardIndex)
        ?.takeIf { it.state in SELF_TEST_FAILURE_STATES }
    // The check and set of activeVend are made atomic here, so a second concurrent submit gets
    // COMMAND_RUNNING; startVend runs under the lock, so callbacks already see activeVend set.
    val started = synchronized(lifecycleLock) {
      if (activeVend != null || shutdown.get()) return SendStatus.COMMAND_RUNNING
      activeVend = vend
      activeCompletion = vend.completion
      // The faulted vend is recorded and then failed on the worker thread, so submit still returns
      // SENT and the caller learns of the failure from the completion.
      if (fault != null) {
        logVend(vend, "主板维护态，拒绝出货：%02X ${sessionState.describeState(fault.state)}".format(fault.state))
        workerHandler.post {
          finishVend(vend, SendStatus.START_FAILED, VendResult(false, fault.state, "主板维护态：${sessionState.describeState(fault.state)}"))
        }
        true
      } else {
        startVend(vend)
      }
    }
    // startVend returns false only when the first trySend fails; its listener is already
    // registered, and finishVend removes it.
    if (!started) {
      finishVend(vend, SendStatus.START_FAILED, null)
      return SendStatus.START_FAILED
    }
    return SendStatus.SENT
  }

  private fun isQueuedPollingStream(plan: CommandPlan): Boolean =
      plan.sendMode == TransmissionMode.QUEUED_POLLING && plan.responseMode == StreamAckType.STREAM_STATE

  /**
   * Enqueues frames in plan order and returns START_FAILED at the first frame with no port or a
   * rejected enqueue.
   */
  private fun checkPortsReady(portResolver: (ScreenKind) -> String?, plan: CommandPlan): SendStatus {
    plan.frames.forEach { frame ->
      val port = portResolver(frame.portRole).takeIf { !it.isNullOrBlank() }
      if (port == null || !sessionState.enqueueCommand(port, frame.hex)) return SendStatus.START_FAILED
    }
    return SendStatus.SENT
  }

  private fun sendFrame(vend: ActiveVend): Boolean {
    val sent = sessionState.trySend(vend.port, vend.frame, PortMatcher(vend))
    logVend(vend, "出货08${if (sent) "已立即提交串口" else "提交串口失败"}，货道${vend.channel} [${vend.port}] ${vend.frame}")
    return sent
  }

  /**
   * Listener, retry and timeout are stored on the vend before sending, so finishVend can undo each
   * one. sendCount 1 counts the first send; the retry fires 500 ms later, and the 60 s timeout
   * runs whether or not an ack arrives.
   */
  private fun startVend(vend: ActiveVend): Boolean {
    val retry = RetryRunnable(this, vend)
    val timeout = Runnable {
      if (isActiveVend(vend)) {
        finishVend(vend, SendStatus.START_FAILED, VendResult(false, VEND_TIMEOUT_CODE, "出货结果超时"))
      }
    }
    val listener = VendListener(vend, this, retry)
    vend.listener = listener
    vend.retry = retry
    vend.timeout = timeout
    SerialBridge2.addListener(listener)
    if (!sendFrame(vend)) return false
    vend.sendCount = 1
    workerHandler.postDelayed(retry, ACK_TIMEOUT_MS)
    workerHandler.postDelayed(timeout, 60_000)
    return true
  }

  /**
   * The identity check makes finishing happen once: the first of status, timeout, retry exhaustion
   * or flush wins, and later calls return. activeCompletion is left set for sendSuspend.
   */
  private fun finishVend(vend: ActiveVend, status: SendStatus, result: VendResult?) {
    synchronized(lifecycleLock) {
      if (activeVend !== vend) return
      sessionState.removeCommand(vend.port, vend.frame)
      activeVend = null
    }
    vend.listener?.let { SerialBridge2.removeListener(it) }
    vend.retry?.let(workerHandler::removeCallbacks)
    vend.timeout?.let(workerHandler::removeCallbacks)
    vend.completion.complete(status)
    result?.let {
      SerialBridge.dispatch(
          DriverEvent.VendCallback("union_creator", vend.channel.toString(), it.success, it.code, it.message),
      )
    }
  }

  /**
   * shutdown is checked first, so after shutdown every pending callback treats the vend as
   * inactive.
   */
  private fun isActiveVend(vend: ActiveVend): Boolean = !shutdown.get() && synchronized(lifecycleLock) {
    activeVend === vend
  }

  private fun logVend(vend: ActiveVend, message: String) {
    SerialBridge.dispatch(DriverEvent.Diagnostic("union_creator", "板组${vend.boardIndex} $message"))
  }

  // Command byte of a hex frame, or -1 if the frame cannot be decoded.
  private fun parseFrameByte(hex: String): Int =
      FrameCodec2.hexToBytes(hex)?.getOrNull(3)?.toInt()?.and(0x0FF) ?: -1

  /**
   * compareAndSet makes repeated calls no-ops. flush still fails the active vend because
   * finishVend does not check the flag, and the isInitialized checks stop an unused runtime from
   * starting a thread just to quit it.
   */
  override fun shutdown() {
    if (!shutdown.compareAndSet(false, true)) return
    flush()
    if (workerHandlerDelegate.isInitialized()) workerHandler.removeCallbacksAndMessages(null)
    if (workerThreadDelegate.isInitialized()) quitThread(workerThread)
  }

  /**
   * Sends happen at 0, 500, 1000 and 1500 ms (sendCount 1 to 4). At 2000 ms, with sendCount equal
   * to MAX_VEND_SENDS, the vend fails with NO_ACK_CODE. The whole step holds lifecycleLock.
   */
  private class RetryRunnable(
      private val owner: UnionCreatorRuntime,
      private val vend: ActiveVend,
  ) : Runnable {
    override fun run() {
      synchronized(owner.lifecycleLock) {
        if (owner.shutdown.get() || owner.activeVend !== vend || vend.acked) return
        if (vend.sendCount < MAX_VEND_SENDS) {
          owner.sendFrame(vend)
          vend.sendCount = vend.sendCount + 1
          owner.workerHandler.postDelayed(this, ACK_TIMEOUT_MS)
        } else {
          owner.finishVend(vend, SendStatus.START_FAILED, VendResult(false, NO_ACK_CODE, "下位机未确认出货指令"))
        }
      }
    }
  }

  /**
   * The volatile fields are written on listener callbacks and read by the worker-thread retry.
   * Each vend gets its own decoder instance.
   */
  data class ActiveVend(
      val port: String,
      val boardIndex: Int,
      val channel: Int,
      val frame: String,
      val completion: CompletableDeferred<SendStatus>,
      val decoder: FrameParser6 = FrameParser6(),
      @Volatile var sendCount: Int = 0,
      @Volatile var acked: Boolean = false,
      @Volatile var pickingObserved: Boolean = false,
      @Volatile var vendingObserved: Boolean = false,
      @Volatile var lastState: Int? = null,
      var listener: DataListener? = null,
      var retry: Runnable? = null,
      var timeout: Runnable? = null,
  )

  private class VendListener(
      private val vend: ActiveVend,
      private val owner: UnionCreatorRuntime,
      private val retry: RetryRunnable,
  ) : DataListener {
    override fun onDataReceived(portId: String?, data: ByteArray?, length: Int) {
      if (portId != vend.port || data == null) return
      if (!owner.isActiveVend(vend)) return
      for (frame in vend.decoder.extractFrames(data, length)) {
        // Only the first matching frame marks the ack and cancels the retry; the 60 s timeout
        // stays posted.
        if (FrameCodec2.matchesChannel(frame) && !vend.acked) {
          vend.acked = true
          owner.workerHandler.removeCallbacks(retry)
          owner.logVend(vend, "出货08已收到下位机确认，货道${vend.channel}")
        }
        val status = FrameCodec2.parseStatus(frame) ?: continue
        owner.sessionState.updateStatus(vend.boardIndex, status)
        // A board-wide fault state fails the vend whatever channel the status names.
        if (status.state in SELF_TEST_FAILURE_STATES) {
          owner.logVend(vend, "主板全局故障：%02X ${owner.sessionState.describeState(status.state)}".format(status.state))
          owner.finishVend(vend, SendStatus.START_FAILED, VendResult(false, status.state, "主板维护态：${owner.sessionState.describeState(status.state)}"))
          continue
        }

        if (status.channel != vend.channel) continue

        if (vend.lastState != status.state) {
          vend.lastState = status.state
          owner.logVend(vend, "货道${vend.channel}状态：${String.format("%02X", status.state)}")
        }

        // 0x02 picking, 0x04 vending, 0x05 done; 0xE0..0xE8 and 0xF0..0xF3 are failures.
        when (status.state) {
          0x02 -> vend.pickingObserved = true
          // Success needs the order 0x02, 0x04, 0x05: the sequence 02, 05 is ignored, while 02,
          // 04, 05 finishes with SENT. E0..E8 fail at any point, but F0..F3 fail only after
          // picking was seen.
          0x04 -> if (vend.pickingObserved) vend.vendingObserved = true
          0x05 -> {
            if (!vend.vendingObserved) continue
            owner.finishVend(vend, SendStatus.SENT, VendResult(true, status.state, "出货完成"))
          }
          in 0xE0..0xE8 ->
              owner.finishVend(vend, SendStatus.START_FAILED, VendResult(false, status.state, "出货失败：${String.format("%02X", status.state)}"))
          in 0xF0..0xF3 ->
              if (vend.pickingObserved) {
                owner.finishVend(
                    vend,
                    SendStatus.START_FAILED,
                    VendResult(false, status.state, "出货失败：${String.format("%02X", status.state)}"),
                )
              }
        }
      }
    }
  }

  /**
   * Passed to trySend as a frame filter; it defers to FrameSender.matches with the vend's port.
   */
  private class PortMatcher(private val vend: ActiveVend) : (String) -> Boolean {
    override fun invoke(frame: String): Boolean = FrameSender.matches(vend.port, frame)
  }

  companion object {
    private const val TAG = "UnionCreatorRuntime"

    // Board states during which no vend is accepted.
    val SELF_TEST_FAILURE_STATES = 0xD0..0xD6
    const val ACK_TIMEOUT_MS = 500L
    const val MAX_VEND_SENDS = 4
    /**
     * These codes are reported as VendResult.code in place of a board state when no ack arrives or
     * the 60 s timeout fires.
     */
    const val NO_ACK_CODE = 0x108
    const val VEND_TIMEOUT_CODE = 0x10A
  }

  /**
   * Carried into the DriverEvent.VendCallback that finishVend dispatches, with the channel as a
   * string.
   */
  data class VendResult(val success: Boolean, val code: Int, val message: String)

}
