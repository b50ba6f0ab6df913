/*
 * Binds output-board rows: `ck` and `btl` appear in edit fields, and the cell and lock flags
 * appear in checkboxes. Types 1 and 3 get fixed titles and hide the port inputs, while other types
 * show them. Edits write straight back into the bound `OutBean`: checkbox listeners set its flags,
 * and a `TextWatcher` kept in the edit field's tag updates `ck`. Old listeners are detached before
 * values are set, so a recycled view never writes one item's values into another bean.
 */
package com.syravio.temon_set.ui.adapter

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.model.bean.OutBean
import com.syravio.temon_set.R
import unnamed.SystemConfig

class OutAdapter : BaseQuickAdapter<OutBean, BaseViewHolder>(R.layout.item_out, null) {
    override fun convert(helper: BaseViewHolder, outBean: OutBean) {

        // Drop the watcher left by a previous bind of this recycled view before its text is set
        helper.getView<EditText>(R.id.mEtCK).let { et ->
            (et.tag as? TextWatcher)?.let { et.removeTextChangedListener(it) }
        }
        // Runs after the old watcher is removed, so setting this text cannot change the previously
        // bound bean's `ck`.
        helper.setText(R.id.mEtCK, outBean.ck)
        helper.setText(R.id.mEtBtl, outBean.btl.toString())
        // Shows the global `primaryPort`, so every row displays the same value.
        helper.setText(R.id.mTvSet, "填充：${SystemConfig.primaryPort}")

        val mCBCell = helper.getView<CheckBox>(R.id.mCBCell)
        val mCBLocker = helper.getView<CheckBox>(R.id.mCBLocker)

        val mEtCK = helper.getView<EditText>(R.id.mEtCK)
        val mEtBtl = helper.getView<EditText>(R.id.mEtBtl)

        // Detaching the listeners first keeps the assignments below from firing the listeners of a
        // previous bind on the old bean.
        mCBCell.setOnCheckedChangeListener(null)
        mCBLocker.setOnCheckedChangeListener(null)
        mCBCell.isChecked = outBean.isCell
        mCBLocker.isChecked = outBean.isUseLock

        helper.addOnClickListener(R.id.mTvSet)

        // Type 1 is the main board, type 3 the temperature control board
        when (outBean.type) {
            1, 3 -> {
                helper.setText(
                    R.id.mTvTitle,
                    if (outBean.type == 1) "主板" else "温控板"
                )

                helper.setGone(R.id.mTvSet, true)
                helper.setGone(R.id.lineH, true)
                helper.setGone(R.id.mTvCK, true)
                helper.setGone(R.id.mEtCK, true)
                helper.setGone(R.id.mTvBTL, true)
                helper.setGone(R.id.mEtBtl, true)
            }
            else -> {
                helper.setText(R.id.mTvTitle, "请选择")
                helper.setGone(R.id.mTvSet, false)
                helper.setGone(R.id.lineH, false)
                helper.setGone(R.id.mTvCK, false)
                helper.setGone(R.id.mEtCK, false)
                helper.setGone(R.id.mTvBTL, false)
                helper.setGone(R.id.mEtBtl, false)
            }
        }

        // Both checkboxes are shown for every type.
        helper.setGone(R.id.mCBCell, false)
        helper.setGone(R.id.mCBLocker, false)

        // Attached only after the checked state is set, so binding itself never writes back.
        mCBCell.setOnCheckedChangeListener { _, isChecked ->
            outBean.isCell = isChecked
        }
        mCBLocker.setOnCheckedChangeListener { _, isChecked ->
            outBean.isUseLock = isChecked
        }

        val ckWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Replaces `ck` with the whole current text on every change.
                outBean.ck = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        mEtCK.addTextChangedListener(ckWatcher)
        // Stored in the tag so the next bind of this view can find and remove it.
        mEtCK.tag = ckWatcher
    }
}
