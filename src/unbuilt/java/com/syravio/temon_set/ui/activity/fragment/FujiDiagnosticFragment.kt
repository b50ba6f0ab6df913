/*
 * Reads and shows diagnostic values from a Fuji main board. Each view setup builds a fresh
 * main-thread scope, listens there to the controller's driver events, and sends a read-diagnostics
 * command. The reply comes back later as a FujiDiagnostic event; it is kept only if its driver id
 * matches the connected board, then drawn as summary texts plus one list row per channel. The
 * refresh button is turned off while waiting and back on only by renderResult or showError. The
 * scope is cancelled in onDestroyView and rebuilt on the next initEventAndData.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import unnamed.BoardState
import unnamed.DriverEvent
import unnamed.FragmentFujiDiagnosticBinding
import unnamed.FujiDiagnosticSnapshot
import unnamed.ItemChannelBinding
import unnamed.MainBoardController
import unnamed.SendStatus

class FujiDiagnosticFragment : SimpleFragment<FragmentFujiDiagnosticBinding>() {

    /**
     * Resolved from the Koin global context on first use, so Koin must already be started when the
     * view is set up.
     */
    private val controller: MainBoardController by lazy {
        GlobalContext.get().get<MainBoardController>()
    }

    private val channelAdapter = ChannelAdapter()

    /**
     * Kept as a var because a cancelled scope cannot launch again, and initEventAndData runs again
     * whenever the view is recreated.
     */
    private var uiScope = newScope()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): FragmentFujiDiagnosticBinding {
        return FragmentFujiDiagnosticBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() {
        // Cancelling first stops any collector left from an earlier view from writing into a stale
        // binding.
        uiScope.cancel()
        uiScope = newScope()

        binding.channelList.layoutManager =
            LinearLayoutManager(requireContext())
        binding.channelList.adapter = channelAdapter

        binding.refreshButton.setOnClickListener {
            refresh()
        }

        // Events of other types are ignored; the collection lasts until uiScope is cancelled.
        uiScope.launch {
            controller.driverEvents().collect { event ->
                when (event) {
                    is DriverEvent.FujiDiagnostic -> {
                        // Only show results reported for the board that is currently connected
                        if (event.driverId == currentDriverId()) {
                            renderResult(event)
                        }
                    }
                    else -> Unit
                }
            }
        }

        refresh()
    }

    override fun onDestroyView() {
        uiScope.cancel()
        // The adapter is a fragment field that outlives the view, so it is unhooked before the
        // view goes away.
        binding.channelList.adapter = null
        super.onDestroyView()
    }

    private fun currentDriverId(): String? {
        // Gives null unless the board state is Ready, so refresh treats a board that is not ready
        // like a non-Fuji one.
        return (controller.boardState().value as? BoardState.Ready)
            ?.installation
            ?.driverId
    }

    private fun newScope(): CoroutineScope {
        // SupervisorJob keeps one failed child from cancelling the whole scope, and Main lets
        // collectors touch views directly.
        return CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    private fun refresh() {
        val driverId = currentDriverId()

        // Only these two driver ids pass; null fails too, and showError leaves the button enabled.
        if (driverId != "fuji_std" && driverId != "fuji_vsi") {
            showError("当前连接的不是 Fuji 主板")
            return
        }

        // Turned back on only when a matching event reaches renderResult or a send or check fails
        // in showError.
        binding.refreshButton.isEnabled = false

        binding.statusText.text = "正在等待主板轮询并读取状态..."

        val payload = JsonObject().apply {
            addProperty("action", "FUJI_READ_DIAGNOSTICS")
        }

        val result = controller.sendCommand(payload)

        // On SENT nothing more happens here; the answer arrives through driverEvents.
        if (result != SendStatus.SENT) {
            showError(commandError(result))
        }
    }

    /**
     * Non-SENT statuses without their own message fall to the else branch, which prints the status
     * itself.
     */
    private fun commandError(result: SendStatus): String {
        return when (result) {
            SendStatus.COMMAND_RUNNING -> "已有主板指令正在执行，请稍后重试"
            SendStatus.UNSUPPORTED -> "当前 Fuji 驱动不支持状态诊断"
            SendStatus.START_FAILED -> "串口诊断启动失败"
            SendStatus.INVALID_ARGUMENT -> "诊断参数无效"
            else -> "指令发送失败（$result）"
        }
    }

    private fun renderResult(event: DriverEvent.FujiDiagnostic) {
        binding.refreshButton.isEnabled = true

        val snapshot = event.snapshot

        // Without a snapshot the event's error is shown, or fixed text when that is null as well.
        if (snapshot == null) {
            showError(event.error ?: "未获得诊断数据")
            return
        }

        binding.statusText.text = "状态读取完成"

        binding.saleStatusText.text =
            "销售状态：" +
                when (snapshot.saleStatus) {
                    1 -> "营业（1）"
                    0 -> "停止销售（0）"
                    else -> raw(snapshot.saleStatus)
                }

        binding.workPatternText.text =
            "工作模式：" + raw(snapshot.workPattern)

        binding.doorStateText.text =
            "门状态：" +
                when (snapshot.doorState) {
                    1 -> "门开（1）"
                    0 -> "门关（0）"
                    else -> raw(snapshot.doorState)
                }

        binding.coinBillText.text =
            "硬币器：${raw(snapshot.coinConnection)}" +
                "  纸币器：${raw(snapshot.billConnection)}" +
                "  纸币停用：${raw(snapshot.billDisabled)}"

        binding.coinHalfText.text =
            "5角缺币/数量：${raw(snapshot.coinHalfLack)}/${raw(snapshot.coinHalfCount)}" +
                "  1元缺币/数量：${raw(snapshot.coinOneLack)}/${raw(snapshot.coinOneCount)}"

        binding.channelCountText.text = "货道数\n${snapshot.maxListSize}"

        binding.soldOutText.text =
            "售空\n${snapshot.soldOutStates.count { it == 1 }}"

        binding.unsellableText.text =
            "不可售\n${snapshot.saleStates.count { it != 0 }}"

        channelAdapter.submit(snapshot.toRows())
    }

    private fun showError(message: String) {
        binding.refreshButton.isEnabled = true

        binding.statusText.text =
            "读取失败：$message"
    }

    private fun FujiDiagnosticSnapshot.toRows(): List<ChannelRow> {
        // One row per index up to maxListSize, numbered from 1; getOrNull yields null where a list
        // is shorter, so with maxListSize 3 and two prices, channel 3 shows "--".
        return (0 until maxListSize).map { index ->
            ChannelRow(
                channel = index + 1,
                soldOut =
                    soldOutStates.getOrNull(index),
                saleState =
                    saleStates.getOrNull(index),
                cashPrice =
                    cashPrices.getOrNull(index),
                nonCashPrice =
                    nonCashPrices.getOrNull(index),
            )
        }
    }

    private fun raw(value: Int?): String {
        // Null becomes "--" so missing readings stay visible in the text.
        return value?.toString() ?: "--"
    }

    data class ChannelRow(
        val channel: Int,
        val soldOut: Int?,
        val saleState: Int?,
        val cashPrice: Int?,
        val nonCashPrice: Int?,
    )

    class ChannelAdapter :
        RecyclerView.Adapter<ChannelAdapter.Holder>() {

        private var rows: List<ChannelRow> = emptyList()

        fun submit(value: List<ChannelRow>) {
            // Replaces the whole list and rebinds every row, with no diffing.
            rows = value
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): Holder {
            return Holder(
                ItemChannelBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                )
            )
        }

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(
            holder: Holder,
            position: Int,
        ) {
            holder.bind(rows[position])
        }

        class Holder(
            private val binding: ItemChannelBinding,
        ) : RecyclerView.ViewHolder(binding.root) {

            fun bind(row: ChannelRow) {
                binding.channelText.text = row.channel.toString()

                binding.soldOutText.text = when (row.soldOut) {
                    1 -> "售空"
                    0 -> "有货"
                    else -> "--"
                }

                // 0 means sellable; any other number is shown with its raw value, and null shows
                // "--".
                binding.saleStateText.text = when {
                    row.saleState == 0 -> "可售"
                    row.saleState != null -> "不可售(${row.saleState})"
                    else -> "--"
                }

                binding.cashPriceText.text =
                    formatPrice(row.cashPrice)

                binding.nonCashPriceText.text =
                    formatPrice(row.nonCashPrice)
            }

            private fun formatPrice(value: Int?): String {
                if (value == null) return "--"

                // The value is split at 100, with the remainder padded to two digits and the raw
                // number on a second line, e.g. 1250 gives "12.50" over "(1250)" and 5 gives
                // "0.05" over "(5)".
                val yuan = value / 100
                val fen = (value % 100).toString().padStart(2, '0')

                return "$yuan.$fen\n($value)"
            }
        }
    }
}
