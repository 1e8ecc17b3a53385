package ru.tinkoff.core.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import java.util.ArrayList
import ru.tinkoff.core.photo.camera.CameraFragment
import ru.tinkoff.core.photo.gallery.GalleryFragment
import ru.tinkoff.core.photo.picker.PickerFragment
import ru.tinkoff.core.photo.step.Step
import ru.tinkoff.core.photo.utils.PhotoLoader
import ru.tinkoff.core.photo.utils.StepStorage
import ru.tinkoff.core.photo.view.ProgressDialogFragment

/**
 * Hosts the camera, picker and gallery screens. Host apps subclass it with their
 * [PickerConfigurator] and start it with an intent from [PhotoActivityHelper.getIntent]; the action
 * chooses the screen. Closing the screen finishes the activity with the steps as its result.
 */
abstract class AbstractPhotoActivity : AppCompatActivity() {

    /**
     * A shown screen that handles the back press itself returns true.
     */
    interface BackPressedListener {
        fun onBackPressed(): Boolean
    }

    abstract val pickerConfigurator: PickerConfigurator

    lateinit var stepStorage: StepStorage
        private set

    val photoLoader: PhotoLoader
        get() = pickerConfigurator.photoLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // stepId may be null; the screens then start from their own default step.
        val stepId = intent.getStringExtra(BUNDLE_START_STEP)
        // After recreation the saved steps win over the intent's list, so edits made before
        // recreation are kept. A missing list extra becomes an empty list.
        stepStorage = savedInstanceState?.let { StepStorage(it) }
            ?: StepStorage(intent.getParcelableArrayListExtra<Step>(BUNDLE_LIST_STEP).orEmpty(), stepId)
        // Screens are added only on first creation. After recreation the fragment manager restores
        // the shown one, and adding it again would stack a second screen.
        if (savedInstanceState == null) {
            when (val action = intent.action) {
                ACTION_PHOTO -> show(CameraFragment.newInstance(stepId, iconsWithText = true), TAG_FRAGMENT_CAMERA)
                ACTION_GALLERY -> show(GalleryFragment.newInstance(stepId, pickerConfigurator.authority), TAG_FRAGMENT_GALLERY)
                else -> show(PickerFragment.newInstance(action ?: ACTION_IMAGE_PICKER, stepId), TAG_FRAGMENT_PICKER)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The steps go into the same bundle that onCreate reads back.
        stepStorage.onSaveInstanceState(outState)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Every screen is placed in android.R.id.content, so the fragment found there is the one
        // shown.
        val shown = supportFragmentManager.findFragmentById(android.R.id.content)
        if ((shown as? BackPressedListener)?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    /**
     * The progress dialog the screens show while they copy or rotate files.
     */
    open fun createProgressDialog(): DialogFragment = ProgressDialogFragment()

    /**
     * Called when the gallery removed the photo of a step; countStep photos are left in it.
     */
    open fun onRemoveStep(stepStorage: StepStorage, step: Step, countStep: Int) = Unit

    /**
     * Closes the screen shown under tag and returns the steps to the caller.
     */
    fun close(tag: String) {
        supportFragmentManager.findFragmentByTag(tag)?.let {
            // commitAllowingStateLoss lets close run after the state was saved, where commit would
            // throw. The activity finishes next, so no lost state is needed.
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        // The result is RESULT_OK on every close, even when no step changed.
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(BUNDLE_LIST_STEP, ArrayList(stepStorage.steps)))
        finish()
    }

    private fun show(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment, tag).commit()
    }

    companion object {
        const val ACTION_PHOTO = "ru.tinkoff.core.photo.ACTION_PHOTO"
        const val ACTION_IMAGE_PICKER = "ru.tinkoff.core.photo.ACTION_IMAGE_PICKER"
        const val ACTION_FILE_PICKER = "ru.tinkoff.core.photo.ACTION_FILE_PICKER"
        const val ACTION_GALLERY = "ru.tinkoff.core.photo.ACTION_GALLERY"

        const val TAG_FRAGMENT_CAMERA = "TAG_FRAGMENT_CAMERA"
        const val TAG_FRAGMENT_PICKER = "TAG_FRAGMENT_PICKER"
        const val TAG_FRAGMENT_GALLERY = "TAG_FRAGMENT_GALLERY"

        internal const val BUNDLE_LIST_STEP = "BUNDLE_LIST_STEP"
        internal const val BUNDLE_START_STEP = "BUNDLE_START_STEP"
    }
}
