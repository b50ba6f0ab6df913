/*
 * Implements a multiple-permission request contract: an already-settled request is answered
 * synchronously, otherwise the request action is sent with the permission names, and the returned
 * arrays become a name-to-granted map.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class RequestPermissionsContract : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(
        context: Context,
        input: Array<String>,
    ): Intent = createIntent(input)

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>,
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request resolves at once to an empty map, without launching anything.
        if (input.isEmpty()) return SynchronousResult(emptyMap())

        val allGranted =
            input.all { permission ->
                ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            }
        // Null means at least one permission is missing, so the whole array is requested through
        // the intent.
        if (!allGranted) return null

        // Every permission maps to true, in input order, with an initial capacity of at least 16.
        return SynchronousResult(
            input.associateWithTo(LinkedHashMap(input.size.coerceAtLeast(16))) { true }
        )
    }

    override fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): Map<String, Boolean> {
        // A non-OK result or missing data gives an empty map rather than denials.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()

        val permissions =
            intent.getStringArrayExtra(
                "androidx.activity.result.contract.extra.PERMISSIONS"
            )
        val grantResults =
            intent.getIntArrayExtra(
                "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
            )

        if (grantResults == null || permissions == null) return emptyMap()

        // Null names are dropped before zipping, and zip stops at the shorter list, so three names
        // with two results give two entries.
        return permissions
            .filterNotNull()
            .zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }.toTypedArray())
            .toMap()
    }

    companion object {
        fun createIntent(input: Array<String>): Intent =
            Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }
}
