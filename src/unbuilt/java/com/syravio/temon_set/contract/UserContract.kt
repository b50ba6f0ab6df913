/*
 * User-management contract: the Presenter exposes the user list, adds a UserBean and deletes by
 * numeric id, and the View gets an updateUser callback.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.UserBean

/**
 * 用户相关接口
 */
interface UserContract {

    interface View : BaseView{
        fun updateUser()
    }

    interface Presenter : BasePresenter<View>{
        val allUser: List<UserBean>
        fun addUser(userBean: UserBean)
        fun deleteUser(id: Long)
    }
}
