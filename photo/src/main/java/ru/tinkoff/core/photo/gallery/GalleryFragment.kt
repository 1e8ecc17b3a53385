/*
 * Shows the steps that have a photo in a non-looping full-screen pager, lets the user rotate or
 * delete the current photo, and on close writes any pending rotations before closing. The step
 * storage, photo loader and picker config come from the host activity; only the RotationStorage is
 * created here and saved across recreation. The adapter reports page changes through showStep and
 * deletions through removePhotoPhoto. Every exit goes through performEditTask, which either closes
 * at once or runs UpdatePhotoOrientationTask, whose start/stop callbacks show progress and then
 * close the fragment.
 */
package ru.tinkoff.core.photo.gallery

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager
import ru.tinkoff.core.photo.AbstractPhotoActivity
import ru.tinkoff.core.photo.PickerConfigurator
import ru.tinkoff.core.photo.R
import ru.tinkoff.core.photo.step.Step
import ru.tinkoff.core.photo.utils.ExifUtils
import ru.tinkoff.core.photo.utils.FileNameUtils
import ru.tinkoff.core.photo.utils.PhotoLoader
import ru.tinkoff.core.photo.utils.StepStorage
import ru.tinkoff.core.photo.utils.TaskListener
import ru.tinkoff.core.photo.utils.closeFragment
import ru.tinkoff.core.photo.utils.getPhotoActivity
import ru.tinkoff.core.photo.utils.hideProgressDialog
import ru.tinkoff.core.photo.utils.showProgressDialog
import ru.tinkoff.lib.recyclerviewpager.RecyclerViewPager

class GalleryFragment : Fragment(), GalleryAdapter.GalleryListener, AbstractPhotoActivity.BackPressedListener,
    TaskListener {

    private lateinit var recyclerPagerView: RecyclerViewPager
    private lateinit var rotateRightView: View
    private lateinit var rotateLeftView: View
    private lateinit var toolbar: Toolbar
    private lateinit var tools: ViewGroup

    private lateinit var galleryAdapter: GalleryAdapter
    private lateinit var photoLoader: PhotoLoader
    private lateinit var rotationStorage: RotationStorage
    private lateinit var stepStorage: StepStorage
    private lateinit var configurator: PickerConfigurator

    /**
     * Built in initDialog and dismissed in onPause, so it is not left showing while the fragment
     * is paused.
     */
    private var confirmDeleteDialog: AlertDialog? = null

    companion object {
        private const val BUNDLE_POSITION = "BUNDLE_POSITION"
        private const val BUNDLE_START_STEP_ID = "BUNDLE_START_STEP_ID"
        private const val BUNDLE_AUTHORITY = "BUNDLE_AUTHORITY"

        /**
         * Both arguments are optional; stepId selects the first page when a step with that id is
         * among those with a photo.
         */
        fun newInstance(stepId: String? = null, authority: String? = null) = GalleryFragment().apply {
            arguments = Bundle().apply {
                putString(BUNDLE_START_STEP_ID, stepId)
                putString(BUNDLE_AUTHORITY, authority)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        recyclerPagerView = view.findViewById(R.id.recyclerPagerView)!!
        toolbar = view.findViewById(R.id.toolbarView)!!
        tools = view.findViewById(R.id.tools)!!
        rotateRightView = view.findViewById(R.id.rotateRightView)!!
        rotateLeftView = view.findViewById(R.id.rotateLeftView)!!

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initEnvironment must run first because the pager and adapter need its storages and
        // loader, and initViewPagerPosition must run last because it looks up positions in
        // galleryAdapter.
        initEnvironment(savedInstanceState)
        initToolBar()
        initViewPager()
        initButtons()
        initDialog()
        initViewPagerPosition(savedInstanceState)
    }

    private fun initDialog() {
        confirmDeleteDialog = AlertDialog.Builder(requireActivity()).apply {
            setTitle(R.string.core_dialog_confirm_delete_title)
            setMessage(R.string.core_dialog_confirm_delete_message)
            // The adapter removes the current photo and reports back through removePhotoPhoto.
            setPositiveButton(R.string.core_delete_yes) { dialog, _ ->
                confirmedDelete()
                dialog.dismiss()
            }
            setNegativeButton(R.string.core_delete_no, null)
        }.create()
    }

    private fun confirmedDelete() {
        galleryAdapter.delete()
    }

    override fun onResume() {
        super.onResume()
        hideProgressDialog()
    }

    override fun onPause() {
        super.onPause()
        confirmDeleteDialog?.dismiss()
    }

    /**
     * Always consumes the back press; closing is left to performEditTask, which may first finish
     * the rotation task.
     */
    override fun onBackPressed(): Boolean {
        performEditTask()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The saved page and pending rotations are read back in initViewPagerPosition and
        // initEnvironment.
        outState.putInt(BUNDLE_POSITION, recyclerPagerView.currentPosition)
        rotationStorage.saveState(outState)
    }

    @SuppressLint("SetTextI18n")
    override fun showStep(step: Step, position: Int, count: Int) {
        TransitionManager.beginDelayedTransition(tools)
        toolbar.title = step.title

        // Rotation tools show only for image files whose EXIF supports rotation; the !! operators
        // require every shown step to have both fileUri and filePath.
        if (!FileNameUtils.isImage(step.fileUri!!) || !ExifUtils.isSupportRotation(step.filePath!!)) {
            tools.visibility = View.GONE
        } else {
            tools.visibility = View.VISIBLE
        }
    }

    override fun removePhotoPhoto(step: Step, countStep: Int) {
        // Clears the step's file in the shared storage before the activity is told, so
        // onRemoveStep sees the updated state.
        stepStorage.updateStep(step.id, null)

        getPhotoActivity().onRemoveStep(stepStorage, step, countStep)

        // если удалены все фото или от опции closeAfterDelete
        val closeOnRemoved = stepStorage.steps.all { it.filePath == null } || configurator.closeAfterDelete
        if (closeOnRemoved) {
            performEditTask()
        }
    }

    private fun initEnvironment(savedInstanceState: Bundle?) {
        // Restores rotations pending from before recreation, so edits are not lost.
        rotationStorage = RotationStorage().apply { restoreState(savedInstanceState) }
        getPhotoActivity().apply {
            this@GalleryFragment.stepStorage = this.stepStorage
            this@GalleryFragment.photoLoader = this.photoLoader
            this@GalleryFragment.configurator = this.pickerConfigurator
        }
    }

    private fun initViewPagerPosition(savedInstanceState: Bundle?) {
        var position = 0
        // A start step id that is missing or not found gives page 0; for example, id at index 2
        // gives 2, but a saved position of 4 after recreation overrides it.
        arguments?.getString(BUNDLE_START_STEP_ID)?.let {
            position = galleryAdapter.getStepPositionById(it) ?: 0
        }

        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(BUNDLE_POSITION)
        }

        recyclerPagerView.scrollToPosition(position)
    }

    private fun initViewPager() {
        galleryAdapter = GalleryAdapter(
            photoLoader,
            ArrayList(stepStorage.steps.filter { it.filePath != null }),
            rotationStorage,
            this
        )

        recyclerPagerView.apply {
            isLoopEnabled = false
            setAdapter(galleryAdapter)
            // Registering the adapter as page listener lets it track the current page that rotate
            // and delete act on.
            addOnPageSelectedListener(galleryAdapter)
        }
    }

    private fun initButtons() {
        rotateRightView.setOnClickListener { galleryAdapter.rotateRight() }
        rotateLeftView.setOnClickListener { galleryAdapter.rotateLeft() }
    }

    private fun initToolBar() {
        toolbar.apply {
            setNavigationIcon(R.drawable.ic_close_white_24dp)
            setNavigationOnClickListener { performEditTask() }

            inflateMenu(R.menu.delete_menu)
            // Only the delete item is handled here; it asks for confirmation instead of deleting
            // at once.
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.deletePhoto -> {
                        confirmDeleteDialog?.show()
                        return@setOnMenuItemClickListener true
                    }
                }
                false
            }
        }
    }

    private fun closeFragment() = closeFragment(AbstractPhotoActivity.TAG_FRAGMENT_GALLERY)

    private fun performEditTask() {
        // With pending rotations the task applies them and closes through stop; otherwise the
        // fragment closes immediately.
        if (rotationStorage.needUpdateOrientation()) {
            UpdatePhotoOrientationTask(this, rotationStorage, stepStorage).execute()
        } else {
            closeFragment()
        }
    }

    override fun start() {
        // Task callbacks may arrive after the fragment is detached, so UI work is skipped then.
        if (isAdded) showProgressDialog()
    }

    override fun stop() {
        if (isAdded) {
            hideProgressDialog()
            closeFragment()
        }
    }
}
