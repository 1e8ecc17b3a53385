/*
 * Builds the intent that starts a given AbstractPhotoActivity subclass with a list of steps, and
 * reads the step list back from that activity's result.
 */
package ru.tinkoff.core.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.ArrayList
import ru.tinkoff.core.photo.step.Step

class PhotoActivityHelper(private val startActivity: Class<out AbstractPhotoActivity>) {

    /**
     * Steps are copied into an ArrayList to fit the parcelable list extra, and a null showStepId
     * is still put as the start step.
     */
    fun getIntent(
            context: Context,
            list: List<Step>,
            showStepId: String? = null,
            startAction: String = AbstractPhotoActivity.ACTION_PHOTO
    ): Intent {
        return Intent(context, startActivity)
                .setAction(startAction)
                .putParcelableArrayListExtra(AbstractPhotoActivity.BUNDLE_LIST_STEP, ArrayList(list))
                .putExtra(AbstractPhotoActivity.BUNDLE_START_STEP, showStepId)
    }
    
    /**
     * Returns null unless data is present and the result code is RESULT_OK.
     */
    fun getStepsFromActivityResult(resultCode: Int, data: Intent?): List<Step>? {
        return data
                ?.takeIf { resultCode == Activity.RESULT_OK }
                ?.getParcelableArrayListExtra<Step>(AbstractPhotoActivity.BUNDLE_LIST_STEP)
    }
}
