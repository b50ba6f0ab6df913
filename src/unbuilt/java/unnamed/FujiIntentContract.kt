/*
 * An activity result contract that launches the given Intent unchanged and wraps the result code
 * and data as an ActivityResult.
 */
package unnamed

import android.content.Context
import android.content.Intent

class FujiIntentContract : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult =
        ActivityResult(resultCode, intent)

    companion object
}
