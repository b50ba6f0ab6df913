// Stand-in for the FloatWindow library's PermissionListener (com.github.yhaolpz:FloatWindow, JitPack only,
// not served): told whether the overlay permission allowed the window to be shown.
package com.yhao.floatwindow

interface PermissionListener {
    fun onSuccess()
    fun onFail()
}
