/*
 * Lets the user pick images or arbitrary files through a system chooser, copies the picked content
 * into app storage, and then removes itself. On first creation it checks read-storage permission
 * and requests it if missing; once permission is held it launches a chooser built from every
 * activity that handles the GET_CONTENT intent. The returned URIs go to a FileCopyTask, which
 * calls back through the TaskListener start and stop methods to show progress and then close the
 * fragment. The picker configurator, step storage and root folder all come from
 * getPhotoActivity().
 */
package ru.tinkoff.core.photo.picker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import ru.tinkoff.core.photo.AbstractPhotoActivity
import ru.tinkoff.core.photo.FragmentPermissionsDelegate
import ru.tinkoff.core.photo.PermissionsDelegate
import ru.tinkoff.core.photo.R
import ru.tinkoff.core.photo.utils.FileStorage
import ru.tinkoff.core.photo.utils.TaskListener
import ru.tinkoff.core.photo.utils.closeFragment
import ru.tinkoff.core.photo.utils.getPhotoActivity
import ru.tinkoff.core.photo.utils.hideProgressDialog
import ru.tinkoff.core.photo.utils.showProgressDialog

class PickerFragment : Fragment(), TaskListener {

    /**
     * Assigned in onCreate before any permission request, so it is always set when
     * onRequestPermissionsResult runs.
     */
    private lateinit var storagePermissionsDelegate: PermissionsDelegate

    /**
     * Falls back to the image picker when the key is missing, but throws if the fragment has no
     * arguments at all, so create it through newInstance.
     */
    val action: String
        get() = arguments!!.getString(BUNDLE_START_ACTION, AbstractPhotoActivity.ACTION_IMAGE_PICKER)

    init {
        // Keeps this instance across activity recreation, so the object handed to FileCopyTask as
        // its listener is the same one still attached afterwards.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        storagePermissionsDelegate = FragmentPermissionsDelegate(
                fragment = this,
                READ_EXTERNAL_STORAGE,
                STORAGE_REQUEST_CODE)

        // A saved state means the permission request or picker was already launched before
        // recreation, and launching it again would open a second dialog.
        if (savedInstanceState != null) return

        if (!storagePermissionsDelegate.hasPermission()) {
            storagePermissionsDelegate.requestPermission()
        } else {
            startPickerDialog(action)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when {
            storagePermissionsDelegate.resultGranted(requestCode, permissions, grantResults) -> {
                startPickerDialog(action)
            }
            // resultGranted did not match, but the code is ours, so permission was denied and the
            // whole activity is finished. Results with other request codes are ignored.
            storagePermissionsDelegate.requestCode == requestCode -> {
                Toast.makeText(requireActivity(), R.string.core_permission_storage_denied, Toast.LENGTH_SHORT).show()
                requireActivity().finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Only a successful pick that returned data starts copying. Cancel, failure or any
            // other request code just closes the fragment.
            requestCode == PICK_FROM_GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null -> {
                val uriArray = getUris(data)

                val photoActivity = getPhotoActivity()
                val stepStorage = photoActivity.stepStorage
                val fileStorage = FileStorage(context = photoActivity,
                                              rootDir = photoActivity.pickerConfigurator.rootFolder)

                FileCopyTask(taskListener = this,
                             stepStorage = stepStorage,
                             fileStorage = fileStorage)
                        .execute(*uriArray)
            }
            else -> {
                closeFragment(AbstractPhotoActivity.TAG_FRAGMENT_PICKER)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(BUNDLE_WAS_INITED, true)
        super.onSaveInstanceState(outState)
    }

    override fun start() {
        // The task may call back while the fragment is detached, so callbacks are ignored unless
        // it is added.
        if (isAdded) showProgressDialog()
    }

    override fun stop() {
        if (isAdded) {
            hideProgressDialog()
            // Copying has finished, so the progress dialog is hidden and the fragment removes
            // itself by its tag.
            closeFragment(AbstractPhotoActivity.TAG_FRAGMENT_PICKER)
        }
    }

    private fun startPickerDialog(action: String) {
        val intent = createIntent(action)
        startActivityForResult(intent, PICK_FROM_GALLERY_REQUEST_CODE)
    }

    private fun createIntent(action: String): Intent {
        val configurator = getPhotoActivity().pickerConfigurator

        return if (action == AbstractPhotoActivity.ACTION_IMAGE_PICKER) {
            val acceptedMimeTypes = configurator.imageAcceptedMimeTypes
            val baseIntent = imagePickerIntent(*acceptedMimeTypes)
            createChooser(baseIntent, R.string.core_choose_images)
        } else {
            val acceptedMimeTypes = configurator.fileAcceptedMimeTypes
            val baseIntent = filePickerIntent(*acceptedMimeTypes)
            createChooser(baseIntent, R.string.core_choose_files)
        }
    }

    /**
     * On API 18 and above, multiple picks arrive in clipData. For example, three selected images
     * give itemCount 3 and three URIs. Otherwise only data may be set, and if neither is present
     * the array is empty.
     */
    private fun getUris(data: Intent): Array<Uri> = mutableListOf<Uri>().apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.clipData != null) {
            val clipData = data.clipData!!
            repeat(clipData.itemCount) { add(clipData.getItemAt(it).uri) }
        } else {
            data.data?.let { add(it) }
        }
    }.toTypedArray()

    private fun createChooser(baseIntent: Intent, @StringRes titleId: Int): Intent {
        val activity = requireActivity()

        // Turns each activity that resolves the base intent into an explicit intent pinned to that
        // activity's component and package.
        val intents = activity
                .packageManager
                .queryIntentActivities(baseIntent, 0)
                .map {
                    Intent(baseIntent)
                            .setComponent(ComponentName(it.activityInfo.packageName, it.activityInfo.name))
                            .setPackage(it.activityInfo.packageName)
                }

        // The last resolved activity becomes the chooser target, the rest are offered as initial intents
        val mainIntent = intents.last()

        val chooserIntent = Intent.createChooser(mainIntent, getString(titleId))
        // Removing mainIntent leaves the other handlers. With handlers A, B and C, C is the
        // chooser target and A and B are offered as initial intents.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (intents - mainIntent).toTypedArray())
        return chooserIntent
    }

    private fun imagePickerIntent(vararg acceptedMimeTypes: String): Intent {
        return pickerIntent("image/*", *acceptedMimeTypes)
    }

    private fun filePickerIntent(vararg acceptedMimeTypes: String): Intent {
        return pickerIntent("*/*", *acceptedMimeTypes)
    }

    @SuppressLint("InlinedApi")
    private fun pickerIntent(type: String, vararg acceptedMimeTypes: String): Intent {
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        return Intent(Intent.ACTION_GET_CONTENT)
                .setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .applyIf(acceptedMimeTypes.isNotEmpty()) {
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes)
                }
                .applyIf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Multiple selection is requested only on API 18 and above, matching the
                    // clipData check in getUris.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
    }

    /**
     * Runs the block only when the condition holds and always returns the receiver, so the builder
     * chain stays unbroken.
     */
    private inline fun <T> T.applyIf(condition: Boolean, crossinline block: T.() -> Unit): T {
        if (condition) this.block()
        return this
    }

    companion object {

        private const val PICK_FROM_GALLERY_REQUEST_CODE = 1

        private const val BUNDLE_WAS_INITED = "BUNDLE_WAS_INITED"
        private const val BUNDLE_START_ACTION = "BUNDLE_START_ACTION"
        private const val BUNDLE_START_STEP_ID = "BUNDLE_START_STEP_ID"

        /**
         * Kept distinct from PICK_FROM_GALLERY_REQUEST_CODE so permission results and picker
         * results cannot be confused.
         */
        private const val STORAGE_REQUEST_CODE = 102
        private const val READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE

        fun newInstance(startAction: String, stepId: String? = null): PickerFragment {
            return PickerFragment().apply {
                arguments = Bundle().apply {
                    putString(BUNDLE_START_ACTION, startAction)
                    putString(BUNDLE_START_STEP_ID, stepId)
                }
            }
        }
    }
}
