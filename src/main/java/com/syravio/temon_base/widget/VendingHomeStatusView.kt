/*
 * Shows a status overlay that stays hidden for READY and otherwise displays an icon with a message
 * or, when a new device needs binding, a QR code with a bind button. render is the entry point: it
 * sets visibility, clears the previous content through resetState, then hands off to showError or
 * showNewDevice. The QR bitmap is cached under a key built from device id, hour start and logo
 * resource, and it is recycled when it is replaced or when the view detaches. Callers register
 * callbacks through setActionListeners, and the bind button reads its callback only when it is
 * clicked.
 */
package com.syravio.temon_base.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.syravio.temon_base.R
import com.syravio.temon_base.databinding.VendingHomeStatusBinding
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.RQcodeUtils
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.VendingHomeStatus
import java.util.Calendar

class VendingHomeStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * RelativeLayout.
     */
    private val binding = VendingHomeStatusBinding.inflate(LayoutInflater.from(context), this, true)
    private var onConfigureBoard: (() -> Unit)? = null
    private var onBindDevice: (() -> Unit)? = null
    /**
     * Holds the last generated QR together with the key it was built for; the two are always set
     * and cleared together.
     */
    private var cachedQrBitmap: Bitmap? = null
    private var cachedQrKey: String? = null

    init {
        // A clickable overlay consumes touches, so taps do not reach views underneath while a
        // status is shown.
        isClickable = true
        visibility = GONE
    }

    fun setActionListeners(
        onConfigureBoard: (() -> Unit)? = null,
        onBindDevice: (() -> Unit)? = null
    ) {
        // Passing no argument clears a listener that was registered earlier.
        this.onConfigureBoard = onConfigureBoard
        this.onBindDevice = onBindDevice
    }

    @JvmOverloads
    fun render(
        status: VendingHomeStatus,
        deviceId: String = "",
        logoResId: Int = context.applicationInfo.icon
    ) {
        // For READY and for any status not listed below, nothing is drawn after the reset.
        visibility = if (status == VendingHomeStatus.READY) GONE else VISIBLE
        // Clears the previous status first so that no icon size, text or click listener carries
        // over between states.
        resetState()
        when (status) {
            VendingHomeStatus.SERIAL_ERROR -> showError(
                message = context.getString(R.string.temon_status_serial_error),
                iconRes = R.drawable.temon_ic_status_device
            )
            VendingHomeStatus.NETWORK_ERROR -> showError(
                message = context.getString(R.string.temon_status_network_error),
                action = null
            )
            VendingHomeStatus.MQTT_CONNECTION_ERROR -> showError(
                message = context.getString(R.string.temon_status_network_connection_error),
                action = null
            )
            VendingHomeStatus.NEW_DEVICE_BINDING -> showNewDevice(deviceId, logoResId)
            VendingHomeStatus.DEVICE_DISABLED -> showError(
                message = context.getString(R.string.temon_status_device_disabled),
                iconRes = R.drawable.temon_ic_status_device
            )
            VendingHomeStatus.PROFILE_DELIVERED_MISSING -> showError(
                message = context.getString(R.string.temon_status_profile_delivered_missing),
                action = null
            )
            VendingHomeStatus.PROFILE_NOT_PROVISIONED -> showError(
                message = context.getString(R.string.temon_status_profile_not_provisioned),
                action = null
            )
            VendingHomeStatus.PROFILE_SIGN_INVALID -> showError(
                message = context.getString(R.string.temon_status_profile_sign_invalid),
                action = null
            )
            VendingHomeStatus.PROFILE_SUSPECT_IMEI_CHANGED -> showError(
                message = context.getString(R.string.temon_status_profile_suspect_imei_changed),
                action = null
            )
            VendingHomeStatus.PROFILE_ERROR -> showError(
                message = context.getString(R.string.temon_status_profile_error),
                action = null
            )
            else -> {}
        }
    }

    private fun showNewDevice(deviceId: String, logoResId: Int) {
        val displayMetrics = resources.displayMetrics
        // Sizes the QR to half the shorter screen side; for example, a 1080x1920 display gives 540
        // px.
        val size = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2
        resizePanelForStatusIcon(size, fillHeight = true)
        binding.statusIcon.isVisible = true
        binding.statusIcon.setImageBitmap(newDeviceQr(deviceId, logoResId))
        binding.statusText.text = context.getString(R.string.temon_status_new_device, deviceId)
        binding.actionButton.isVisible = true
        binding.actionButton.text = context.getString(R.string.temon_status_bind_device)
        binding.actionButton.setOnClickListener {
            // When onBindDevice is null, the safe call yields null and the hint toast is shown
            // instead; a set callback returns Unit, so no toast appears.
            onBindDevice?.invoke() ?: ToastUtil.show(context, context.getString(R.string.temon_status_bind_device_hint))
        }
    }

    override fun onDetachedFromWindow() {
        // Runs before super so the bitmap is dropped and recycled while the view still holds the
        // reference.
        clearQrCache()
        super.onDetachedFromWindow()
    }

    private fun newDeviceQr(deviceId: String, logoResId: Int): Bitmap? {
        // Truncated to the start of the current hour, so the cached QR bitmap is reused within that hour
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val expireTimestamp = calendar.timeInMillis
        // Calls at 10:05 and 10:55 produce the same key and reuse the bitmap; a call at 11:00
        // produces a new key and a new QR.
        val qrKey = "$deviceId:$expireTimestamp:$logoResId"
        val cachedBitmap = cachedQrBitmap
        // The isRecycled check stops a bitmap recycled elsewhere from being handed back.
        if (cachedBitmap != null && cachedQrKey == qrKey && !cachedBitmap.isRecycled) {
            return cachedBitmap
        }
        // Recycles the old bitmap before building a new one, so at most one QR bitmap is kept.
        clearQrCache()
        val qrText = RQcodeUtils.createWXQR(deviceId, 2, "", expireTimestamp)
        val qrBitmap = RQcodeUtils.createQRImage(context, qrText, logoResId)
        cachedQrKey = qrKey
        cachedQrBitmap = qrBitmap
        return qrBitmap
    }

    private fun clearQrCache() {
        // The image is detached before recycling so the ImageView never draws a recycled bitmap.
        binding.statusIcon.setImageDrawable(null)
        cachedQrBitmap?.takeIf { !it.isRecycled }?.recycle()
        cachedQrBitmap = null
        cachedQrKey = null
    }

    private fun showError(
        message: String,
        iconRes: Int = R.drawable.temon_ic_status_error,
        action: (() -> Unit)? = null
    ) {
        binding.statusIcon.isVisible = true
        binding.statusIcon.setImageResource(iconRes)
        binding.statusText.text = message
        action?.invoke()
    }

    private fun resetState() {
        resizePanelForStatusIcon(DeviceUtil.dp2px(context, COMPACT_ICON_SIZE_DP), fillHeight = false)
        binding.statusIcon.isVisible = false
        // Only the view reference is dropped here; the cached bitmap is kept so that the next
        // render in the same hour can reuse it.
        binding.statusIcon.setImageDrawable(null)
        binding.statusText.text = ""
        binding.actionButton.isVisible = false
        binding.actionButton.setOnClickListener(null)
    }

    /**
     * Sets the icon to a square of the given size and sizes its container to match.
     */
    private fun resizePanelForStatusIcon(size: Int, fillHeight: Boolean) {
        binding.statusIcon.updateLayoutParams {
            width = size
            height = size
        }
        binding.iconContainer.updateLayoutParams {
            height = if (fillHeight) {
                // For example, a size of 540 with 16 px of top and bottom padding gives a height
                // of 572.
                size + binding.iconContainer.paddingTop + binding.iconContainer.paddingBottom
            } else {
                // A height of 0 drops the fixed height, so the container's layout params decide
                // its size.
                0
            }
        }
    }

    companion object {
        private const val COMPACT_ICON_SIZE_DP = 41f
    }
}
