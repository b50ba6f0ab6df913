/*
 * Fills an environment-control editor slot with a fragment that only inflates its layout, has no
 * events or draft to reset, and answers every save with one fixed message about the board lacking
 * environment control.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_set.databinding.FragmentUnsupportedEnvironmentBinding

class UnsupportedEnvironmentFragment : SimpleFragment<FragmentUnsupportedEnvironmentBinding>(), EnvironmentControlEditor {

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentUnsupportedEnvironmentBinding {
        return FragmentUnsupportedEnvironmentBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() = Unit

    /**
     * Every call returns a new result with that single message and false, so saving through this
     * editor never reports success.
     */
    override suspend fun save(): EnvironmentSaveResult = EnvironmentSaveResult(listOf("当前主板不支持环境控制"), false)

    override fun resetDraft() = Unit
}
