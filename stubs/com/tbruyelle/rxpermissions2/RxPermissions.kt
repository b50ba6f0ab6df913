// Stand-in for the RxPermissions 2 library (not served on Maven Central): only the call the app
// makes, request(vararg permissions), built on the activity's own ActivityResult permission request.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions(private val activity: FragmentActivity) {

    /** Emits once: true when every permission is granted (asking the user for the missing ones). */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            emitter.onNext(true)
            emitter.onComplete()
            return@create
        }
        val key = "rxpermissions#" + System.identityHashCode(emitter)
        val launcher = activity.activityResultRegistry.register(
            key, ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            emitter.onNext(missing.all { result[it] == true })
            emitter.onComplete()
        }
        emitter.setCancellable { launcher.unregister() }
        launcher.launch(missing.toTypedArray())
    }
}
