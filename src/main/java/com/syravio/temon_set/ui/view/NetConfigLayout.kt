/*
 * A server address picker that offers a release preset, a debug preset or a custom entry, and asks
 * for confirmation before passing the address to a save callback. setIp stores the two presets and
 * the current address, puts that address in etIp, and highlights the matching button. Each of the
 * three buttons fills or clears etIp, re-enables Save and highlights itself. Save shows a dialog
 * through the stored FragmentManager; on confirm it calls mIpSetListener and disables Save until
 * another button is tapped. setFragmentManager and setSaveListener need to be called before the
 * user presses Save.
 */
package com.syravio.temon_set.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import com.syravio.temon_set.databinding.NetConfigLayoutBinding

class NetConfigLayout : RelativeLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // All click handlers are attached inside retrieveAttributes, so a view built without attrs
        // has no button handlers.
        init(context)
        if (attrs != null) {
            retrieveAttributes(attrs)
        }
    }

    private lateinit var binding: NetConfigLayoutBinding
    /**
     * Release preset address; the release button copies it into etIp.
     */
    private var mIpRelease: String? = null
    /**
     * Debug preset address; the debug button copies it into etIp.
     */
    private var mIpDebug: String? = null
    /**
     * Address currently in use, compared with the two presets to choose the highlighted button.
     */
    private var mIp: String? = null
    private var mFragmentManager: FragmentManager? = null

    fun init(context: Context) {
        binding = NetConfigLayoutBinding
            .inflate(
                LayoutInflater.from(context),
                this, true
            )
    }

    /**
     * Resets all three buttons to neutral colours; callers then paint the selected button blue.
     */
    private fun setDefaultMqttUI() {
        val black_light = R.color.black_light
        val black_hint = R.color.black_hint
        binding.btnRelease
            .setTextColor(
                resources.getColor(black_light)
            )
        binding.btnRelease
            .setBgColor(
                intArrayOf(
                    resources.getColor(black_light),
                    resources.getColor(black_hint)
                )
            )

        binding.btnDebug
            .setTextColor(
                resources.getColor(black_light)
            )
        binding.btnDebug
            .setBgColor(
                intArrayOf(
                    resources.getColor(black_light),
                    resources.getColor(black_hint)
                )
            )

        binding.btnCustom
            .setTextColor(
                resources.getColor(black_light)
            )
        binding.btnCustom
            .setBgColor(
                intArrayOf(
                    resources.getColor(black_light),
                    resources.getColor(black_hint)
                )
            )
    }

    private fun setIpStatus() {
        // Nullable string equality: if mIp and mIpRelease are both null, the release branch wins.
        // An mIp that matches neither preset highlights Custom and leaves etIp visible for
        // editing.
        if (mIp == mIpRelease) {
            binding.etIp
                .visibility = GONE
            val app_blue = R.color.app_blue
            binding.btnRelease
                .setTextColor(
                    resources.getColor(app_blue)
                )
            binding.btnRelease
                .setBgColor(
                    intArrayOf(
                        resources.getColor(app_blue),
                        resources.getColor(R.color.app_blue_light)
                    )
                )
        } else if (mIp == mIpDebug) {
            binding.etIp
                .visibility = GONE
            val app_blue = R.color.app_blue
            binding.btnDebug
                .setTextColor(
                    resources.getColor(app_blue)
                )
            binding.btnDebug
                .setBgColor(
                    intArrayOf(
                        resources.getColor(app_blue),
                        resources.getColor(R.color.app_blue_light)
                    )
                )
        } else {
            binding.etIp
                .visibility = VISIBLE
            val app_blue = R.color.app_blue
            binding.btnCustom
                .setTextColor(
                    resources.getColor(app_blue)
                )
            binding.btnCustom
                .setBgColor(
                    intArrayOf(
                        resources.getColor(app_blue),
                        resources.getColor(R.color.app_blue_light)
                    )
                )
        }
    }

    @SuppressLint("SetTextI18n", "CustomViewStyleable", "Recycle")
    fun retrieveAttributes(attrs: AttributeSet) {
        // The attributes come from the NetItemLayout styleable.
        val customAttribute: IntArray = R.styleable.NetItemLayout
        //获取自定义属性数组
        val arr =
            context.obtainStyledAttributes(attrs, customAttribute)
        //根据属性获取对应的值

        val title = arr.getString(
            R.styleable.NetItemLayout_nets_title
        )
        arr.recycle()
        binding.tvTitle.text = title
        // The address is read from etIp when Save is tapped. After a preset button, etIp is hidden
        // but still holds that preset, so the preset is what gets saved.
        binding.btnSave.setOnClickListener {
            mFragmentManager
                .also {
                    // With no FragmentManager set, the click does nothing, not even the
                    // empty-input toast.
                    it ?: return@also
                    val ip = binding.etIp.text.toString()
                    // An empty field shows a toast and stops before the dialog is shown.
                    if (TextUtils.isEmpty(ip)) {
                        ToastUtil.shortShow(
                            context,
                            "请输入IP地址"
                        )
                        return@setOnClickListener
                    }
                    VioDialog.Builder()
                        .setMessage("${title}即将更改，是否确认？")
                        .setTitle("操作提示")
                        .setPositiveButton("确定",
                            { _, _ ->
                                mIpSetListener?.invoke(ip)
                                // Save stays disabled after confirming until the release, debug or
                                // custom button re-enables it.
                                binding.btnSave.isEnabled = false
                            }
                        ).setNegativeButton("取消",
                            null
                        ).show(it)
                }

        }
        binding.btnRelease
            .setOnClickListener {
                binding.btnSave.isEnabled = true
                binding.etIp
                    .setText(this@NetConfigLayout.mIpRelease)
                binding.etIp
                    .visibility = GONE
                // Resets all three buttons before highlighting this one, so only one button looks
                // selected.
                setDefaultMqttUI()
                val app_blue = R.color.app_blue
                binding.btnRelease
                    .setTextColor(
                        resources.getColor(app_blue)
                    )
                binding.btnRelease
                    .setBgColor(
                        intArrayOf(
                            resources.getColor(app_blue),
                            resources.getColor(R.color.app_blue_light)
                        )
                    )
            }

        binding.btnDebug
            .setOnClickListener {
                binding.btnSave.isEnabled = true
                binding.etIp
                    .setText(this@NetConfigLayout.mIpDebug)
                binding.etIp
                    .visibility = GONE
                setDefaultMqttUI()
                val app_blue = R.color.app_blue
                binding.btnDebug
                    .setTextColor(
                        resources.getColor(app_blue)
                    )
                binding.btnDebug
                    .setBgColor(
                        intArrayOf(
                            resources.getColor(app_blue),
                            resources.getColor(R.color.app_blue_light)
                        )
                    )
            }

        binding.btnCustom
            .setOnClickListener {
                binding.btnSave.isEnabled = true
                // Custom clears the field and shows it so a new address can be typed.
                binding.etIp
                    .setText("")
                binding.etIp
                    .visibility = VISIBLE
                setDefaultMqttUI()
                val app_blue = R.color.app_blue
                binding.btnCustom
                    .setTextColor(
                        resources.getColor(app_blue)
                    )
                binding.btnCustom
                    .setBgColor(
                        intArrayOf(
                            resources.getColor(app_blue),
                            resources.getColor(R.color.app_blue_light)
                        )
                    )
            }
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        mFragmentManager = fragmentManager
    }

    fun setIp(mIpRelease: String?, mIpDebug: String?, mIp: String?) {
        this.mIpRelease = mIpRelease
        this.mIpDebug = mIpDebug
        this.mIp = mIp
        // etIp shows the current address whichever button ends up highlighted.
        binding.etIp.setText(this.mIp)
        // setIpStatus paints only the matching button, so the others are reset first.
        setDefaultMqttUI()
        setIpStatus()
    }

    /**
     * If this is null, confirming the dialog only disables Save.
     */
    private var mIpSetListener: ((ip: String) -> Unit)? = null
    fun setSaveListener(mIpSetListener: ((ip: String) -> Unit)?) {
        this.mIpSetListener = mIpSetListener
    }
}
