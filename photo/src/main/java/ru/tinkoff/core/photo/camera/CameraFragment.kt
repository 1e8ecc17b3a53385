/*
 * A camera screen that takes a photo with Fotoapparat, writes it to a file through FileStorage,
 * shows it as a preview and then stores the path on the current step in StepStorage. onCreateView
 * binds the views and onViewCreated applies the icons and labels from the arguments.
 * onActivityCreated then builds the camera and storages before the toolbar, buttons and first
 * state, because each later step uses objects the earlier one made. photoFilePath is the shared
 * state: while it holds a path the preview is shown, and it is saved so the preview comes back
 * after recreation. A capture flows from takePhoto through savePhoto to handlingPhoto and
 * showPreview, and the cancel, confirm or finish buttons lead back to the camera or close the
 * screen.
 */
package ru.tinkoff.core.photo.camera

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.back
import io.fotoapparat.selector.single
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

import java.io.File

import ru.tinkoff.core.photo.AbstractPhotoActivity
import ru.tinkoff.core.photo.PickerConfigurator
import ru.tinkoff.core.photo.R
import ru.tinkoff.core.photo.camera.flash.FlashModeSwitcher
import ru.tinkoff.core.photo.utils.CameraSettings
import ru.tinkoff.core.photo.utils.FileStorage
import ru.tinkoff.core.photo.utils.PhotoLoader
import ru.tinkoff.core.photo.utils.StepStorage
import ru.tinkoff.core.photo.utils.closeFragment
import ru.tinkoff.core.photo.utils.getPhotoActivity

/**
 * Registered as a BackPressedListener so the host activity can send back presses here; back always
 * closes the fragment and reports the press as handled, in camera and preview state alike.
 */
class CameraFragment : Fragment(), AbstractPhotoActivity.BackPressedListener {

    private lateinit var fotoapparat: Fotoapparat
    private lateinit var cameraSettings: CameraSettings
    private lateinit var fileStorage: FileStorage
    private lateinit var photoLoader: PhotoLoader
    private lateinit var stepStorage: StepStorage
    private lateinit var flashModeSwitcher: FlashModeSwitcher

    /**
     * Path of the photo now in preview and not yet stored on a step. Cancel deletes the file and
     * clears it, and confirm clears it after storing. A non-empty value at start means the preview
     * is restored.
     */
    private var photoFilePath: String? = null
    /**
     * Id of the step that received the last confirmed photo, saved and restored together with
     * photoFilePath.
     */
    private var lastStepIdSaved: String? = null
    /**
     * Blocks a second capture while one is in progress. takePhoto sets it, and handlingPhoto and
     * onResume clear it.
     */
    private var takePhotoIsWork: Boolean = false

    private lateinit var cameraView: CameraView
    private lateinit var focusView: FocusView
    private lateinit var cameraContainerView: View
    private lateinit var previewContainerView: View
    private lateinit var previewView: ImageView
    private lateinit var takePhotoView: ImageView

    /**
     * These views are looked up without a null check, so a layout may leave them out;
     * onViewCreated and initButtons skip any that are missing.
     */
    private var cancelPhotoView: LinearLayout? = null
    private var cancelPhotoIconView: ImageView? = null
    private var cancelPhotoText: TextView? = null


    private var confirmPhotoView: LinearLayout? = null
    private var confirmPhotoIconView: ImageView? = null
    private var confirmPhotoText: TextView? = null

    private var finishPhotoProcessView: LinearLayout? = null
    private var finishPhotoProcessIconView: ImageView? = null
    private var finishPhotoProcessText: TextView? = null

    private lateinit var toolbar: Toolbar
    private lateinit var comment: TextView

    companion object {
        private const val BUNDLE_START_STEP_ID = "BUNDLE_START_STEP_ID"
        private const val BUNDLE_TAKE_PHOTO_ICON = "BUNDLE_TAKE_PHOTO_ICON"
        private const val BUNDLE_CANCEL_PHOTO_ICON = "BUNDLE_CANCEL_PHOTO_ICON"
        private const val BUNDLE_FINISH_PHOTO_PROCESS_ICON = "BUNDLE_FINISH_PHOTO_PROCESS_ICON"
        private const val BUNDLE_CONFIRM_PHOTO_ICON = "BUNDLE_CONFIRM_PHOTO_ICON"
        private const val BUNDLE_ICONS_WITH_TEXT = "BUNDLE_ICONS_WITH_TEXT"

        const val BUNDLE_PHOTO_PATH = "BUNDLE_PHOTO_PATH"
        const val BUNDLE_LAST_STEP_ID_SAVED = "BUNDLE_LAST_STEP_ID_SAVED"
        /**
         * Sentinel meaning "keep the layout's own drawable"; updateIconIfPresent ignores it.
         */
        const val NO_ICON = -1

        /**
         * Packs the options into the arguments bundle. onViewCreated reads them with arguments!!,
         * so an instance made without this factory fails there.
         */
        fun newInstance(
            stepId: String? = null,
            takePhotoIcon: Int = NO_ICON,
            cancelPhotoIcon: Int = NO_ICON,
            finishPhotoProcessIcon: Int = NO_ICON,
            confirmPhotoIcon: Int = NO_ICON,
            iconsWithText: Boolean = false
        ): CameraFragment {
            val fragment = CameraFragment()
            fragment.arguments = Bundle().apply {
                putString(BUNDLE_START_STEP_ID, stepId)
                putInt(BUNDLE_TAKE_PHOTO_ICON, takePhotoIcon)
                putInt(BUNDLE_CANCEL_PHOTO_ICON, cancelPhotoIcon)
                putInt(BUNDLE_FINISH_PHOTO_PROCESS_ICON, finishPhotoProcessIcon)
                putInt(BUNDLE_CONFIRM_PHOTO_ICON, confirmPhotoIcon)
                putBoolean(BUNDLE_ICONS_WITH_TEXT, iconsWithText)
            }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_camera, container, false)
        // The !! makes a layout that lacks a required view fail here, during inflation, rather
        // than at first use.
        cameraView = view.findViewById(R.id.cameraView)!!
        focusView = view.findViewById(R.id.focus_view)!!
        cameraContainerView = view.findViewById(R.id.cameraContainerView)!!
        previewContainerView = view.findViewById(R.id.previewContainerView)!!
        previewView = view.findViewById(R.id.preview_view)!!
        takePhotoView = view.findViewById(R.id.takePhotoView)!!
        cancelPhotoView = view.findViewById(R.id.cancelPhotoView)
        cancelPhotoIconView = view.findViewById(R.id.cancelPhotoIcon)
        cancelPhotoText = view.findViewById(R.id.cancelPhotoViewText)
        confirmPhotoView = view.findViewById(R.id.confirmPhotoView)
        confirmPhotoIconView = view.findViewById(R.id.confirmPhotoIcon)
        confirmPhotoText = view.findViewById(R.id.confirmPhotoViewText)
        finishPhotoProcessView = view.findViewById(R.id.finishPhotoProcessView)
        finishPhotoProcessIconView = view.findViewById(R.id.finishPhotoProcessIcon)
        finishPhotoProcessText = view.findViewById(R.id.finishPhotoProcessViewText)
        toolbar = view.findViewById(R.id.toolbarView)!!
        comment = view.findViewById(R.id.comment)!!

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val takePhotoIcon = arguments!!.getInt(BUNDLE_TAKE_PHOTO_ICON, NO_ICON)
        val cancelPhotoIcon = arguments!!.getInt(BUNDLE_CANCEL_PHOTO_ICON, NO_ICON)
        val finishPhotoProcessIcon = arguments!!.getInt(BUNDLE_FINISH_PHOTO_PROCESS_ICON, NO_ICON)
        val confirmPhotoIcon = arguments!!.getInt(BUNDLE_CONFIRM_PHOTO_ICON, NO_ICON)

        // Each icon is replaced only when both the view and a real resource exist, for example
        // takePhotoIcon = NO_ICON leaves the default shutter image.
        updateIconIfPresent(takePhotoView, takePhotoIcon)
        updateIconIfPresent(cancelPhotoIconView, cancelPhotoIcon)
        updateIconIfPresent(finishPhotoProcessIconView, finishPhotoProcessIcon)
        updateIconIfPresent(confirmPhotoIconView, confirmPhotoIcon)

        // A missing key reads as false, so labels stay hidden unless iconsWithText was requested.
        val showText = arguments!!.getBoolean(BUNDLE_ICONS_WITH_TEXT)
        cancelPhotoText?.visibility = if (showText) View.VISIBLE else View.GONE
        confirmPhotoText?.visibility = if (showText) View.VISIBLE else View.GONE
        finishPhotoProcessText?.visibility = if (showText) View.VISIBLE else View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Order matters: initToolBar needs fotoapparat and cameraSettings, initButtons needs
        // fileStorage and stepStorage, and initStateFragment needs flashModeSwitcher and the
        // restored photoFilePath.
        initEnvironment(savedInstanceState)
        initToolBar()
        initButtons()
        initStateFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the path is saved; the file stays on disk and initStateFragment reloads it into the
        // preview.
        outState.putString(BUNDLE_PHOTO_PATH, photoFilePath)
        outState.putString(BUNDLE_LAST_STEP_ID_SAVED, lastStepIdSaved)
    }

    override fun onStart() {
        super.onStart()
        // The camera runs only between onStart and onStop. On each start the flash mode held by
        // cameraSettings is applied again to the new session.
        fotoapparat.start()
        val flashMode = cameraSettings.flashMode
        fotoapparat.updateConfiguration(
            UpdateConfiguration(
                flashMode = single(flashMode.flash)
            )
        )
    }

    override fun onStop() {
        super.onStop()
        fotoapparat.stop()
    }

    override fun onResume() {
        super.onResume()
        // Reset on every resume so that a capture whose result never reached the UI cannot leave
        // the shutter button locked.
        takePhotoIsWork = false
    }

    override fun onBackPressed(): Boolean {
        closeFragment()
        return true
    }

    protected fun updateUI() {
        // Shows the title and optional comment of the first available step. With no available step
        // the toolbar and comment keep their previous content.
        val availableStep = stepStorage.getAvailableStep()
        availableStep?.let {
            toolbar.title = it.title
            if (it.comment.isNotEmpty()) {
                comment.visibility = View.VISIBLE
                comment.text = it.comment
            } else {
                comment.visibility = View.GONE
            }
        }
    }

    protected fun showContainersStateCamera() {
        cameraContainerView.visibility = View.VISIBLE
        previewContainerView.visibility = View.INVISIBLE
        // The flash control is shown only in camera state and hidden again by
        // showContainersStatePreview.
        flashModeSwitcher.showFlashItem()
    }


    protected fun showContainersStatePreview() {
        cameraContainerView.visibility = View.INVISIBLE
        previewContainerView.visibility = View.VISIBLE
        flashModeSwitcher.hideFlashItem()
    }


    private fun initStateFragment() {
        // TextUtils.isEmpty treats both null and "" as empty, so either one starts the camera
        // state with the current step's text.
        if (!TextUtils.isEmpty(photoFilePath)) {
            showStatePreview(File(photoFilePath))
        } else {
            updateUI()
            showContainersStateCamera()
        }
    }


    private fun initEnvironment(savedInstanceState: Bundle?) {
        // Requires an attached activity, which onActivityCreated guarantees.
        val context = activity!!
        val photoActivity = getPhotoActivity()
        fileStorage = FileStorage(photoActivity, photoActivity.pickerConfigurator.rootFolder)
        cameraSettings = CameraSettings(context)
        stepStorage = photoActivity.stepStorage
        photoLoader = photoActivity.photoLoader

        // The same picker-configured selector, limited by standardRatio, is used for preview and
        // picture, so the preview frame matches the saved photo's proportions.
        val resolutionSelector = photoActivity.pickerConfigurator.resolutionSelector
        fotoapparat = Fotoapparat(
            context = context,
            view = cameraView,
            focusView = focusView,
            lensPosition = back(),
            scaleType = ScaleType.CenterCrop,
            cameraConfiguration = CameraConfiguration(
                previewResolution = standardRatio(resolutionSelector),
                pictureResolution = standardRatio(resolutionSelector)
            )
        )

        // Restored after the camera is built. On first creation the bundle is null and both fields
        // stay null.
        savedInstanceState?.let {
            photoFilePath = it.getString(BUNDLE_PHOTO_PATH)
            lastStepIdSaved = it.getString(BUNDLE_LAST_STEP_ID_SAVED)
        }
    }

    private fun initToolBar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { closeFragment() }
        // Must be created before initStateFragment, because both showContainers methods call into
        // it.
        flashModeSwitcher = FlashModeSwitcher(toolbar, fotoapparat, cameraSettings, R.id.flash)
    }

    private fun initButtons() {
        // Each bit enables one preview button. For example, flags equal to BUTTON_CANCEL_FLAG or
        // BUTTON_CONFIRM_FLAG hide the finish button.
        var previewFlags = getPhotoActivity().pickerConfigurator.previewButtonFlags
        // 0 means not configured: show cancel, confirm and finish
        if (previewFlags == 0) {
            previewFlags = PickerConfigurator.PREVIEW_BUTTON_ALL_FLAGS
        }

        takePhotoView.setOnClickListener { takePhoto() }

        // Each button is set up only when its view exists in the inflated layout.
        if (cancelPhotoView != null) {
            if (previewFlags.hasFlag(PickerConfigurator.BUTTON_CANCEL_FLAG)) {
                cancelPhotoView!!.visibility = View.VISIBLE
                cancelPhotoView!!.setOnClickListener {
                    // Removes the unconfirmed photo from storage before returning to the camera.
                    // The step is unchanged, so updateUI is not needed.
                    if (photoFilePath != null) {
                        fileStorage.deleteFile(photoFilePath!!)
                        photoFilePath = null
                    }
                    showContainersStateCamera()
                }
            } else {
                cancelPhotoView!!.visibility = View.GONE
            }
        }

        if (confirmPhotoView != null) {
            if (previewFlags.hasFlag(PickerConfigurator.BUTTON_CONFIRM_FLAG)) {
                confirmPhotoView!!.visibility = View.VISIBLE
                confirmPhotoView!!.setOnClickListener {
                    // confirmPhoto may already have closed the fragment; otherwise updateUI moves
                    // the toolbar to the next available step.
                    confirmPhoto()
                    updateUI()
                    showContainersStateCamera()
                }
            } else {
                confirmPhotoView!!.visibility = View.GONE
            }
        }

        if (finishPhotoProcessView != null) {
            if (previewFlags.hasFlag(PickerConfigurator.BUTTON_APPLY_ALL_FLAG)) {
                finishPhotoProcessView!!.visibility = View.VISIBLE
                finishPhotoProcessView!!.setOnClickListener {
                    // Unlike confirm, this does not check photoFilePath, and it closes right after
                    // updating the first available step. With no available step the click does
                    // nothing.
                    val availableStep = stepStorage.getAvailableStep()
                    if (availableStep != null) {
                        stepStorage.updateStep(availableStep.id, photoFilePath)
                        closeFragment()
                    }
                }
            } else {
                finishPhotoProcessView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Trace with steps A and B available: the first confirm stores the photo on A, sets
     * lastStepIdSaved to A and stays open because B remains. Confirming on B leaves no available
     * step, so the fragment closes.
     */
    private fun confirmPhoto() {
        if (photoFilePath != null) {
            val availableStep = stepStorage.getAvailableStep()
            if (availableStep != null) {
                stepStorage.updateStep(availableStep.id, photoFilePath)
                lastStepIdSaved = availableStep.id
                photoFilePath = null
                val nextStepAvailable = stepStorage.getAvailableStep()
                if (nextStepAvailable == null) {
                    closeFragment()
                }
            }
        }
    }

    private fun takePhoto() {
        // Ignores taps while a capture is in progress.
        if (takePhotoIsWork) return
        val photoResult = fotoapparat.takePicture()
        takePhotoIsWork = true
        // savePhoto turns the captured photo into a File, or null on failure, and handlingPhoto
        // receives that result when it is ready.
        photoResult.toPendingResult()
            .transform(fileStorage::savePhoto)
            .whenAvailable(this::handlingPhoto)
    }


    /**
     * Switches to the UI thread before touching views. If the activity is gone the result is
     * dropped, and onResume clears the guard later. The guard is cleared before the isAdded check
     * so a detached fragment does not keep it set.
     */
    internal fun handlingPhoto(file: File?) {
        val activity = activity
        activity?.runOnUiThread {
            takePhotoIsWork = false
            if (!isAdded) {
                return@runOnUiThread
            }
            if (file == null) {
                // A null file means saving failed; the camera state stays so the user can try
                // again.
                Toast.makeText(
                    activity,
                    getString(R.string.core_save_photo_error),
                    Toast.LENGTH_LONG
                )
                    .show()
            } else {
                showPreview(file)
            }
        }
    }


    private fun updateIconIfPresent(imageView: ImageView?, @DrawableRes res: Int) {
        if (imageView != null && res != NO_ICON) {
            imageView.setImageResource(res)
        }
    }

    private fun showPreview(file: File) {
        // Setting the path here is what makes cancel, confirm and onSaveInstanceState act on this
        // photo.
        photoFilePath = file.path
        showStatePreview(file)
    }

    private fun showStatePreview(file: File) {
        val imageUri = Uri.fromFile(file)
        photoLoader.load(imageUri, System.currentTimeMillis(), previewView)
        showContainersStatePreview()
    }

    internal fun closeFragment() {
        // Removes the fragment using the camera fragment tag from AbstractPhotoActivity.
        closeFragment(AbstractPhotoActivity.TAG_FRAGMENT_CAMERA)
    }

    /**
     * True only when every bit of flag is set. For example, 0b101 with flag 0b100 gives true, and
     * with flag 0b110 gives false.
     */
    private fun Int.hasFlag(flag: Int): Boolean = (this and flag) == flag

}
