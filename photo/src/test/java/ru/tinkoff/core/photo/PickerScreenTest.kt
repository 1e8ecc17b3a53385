/*
 * Drives the picker start action of TestPhotoActivity. The activity asks for read storage
 * permission, then opens a chooser for a multi-select content picker. It copies each picked Uri
 * served by TestFilesProvider into the configurator's root folder while a progress dialog shows,
 * and finishes with the free steps filled. setUp registers the provider and an activity that
 * answers the image GET_CONTENT intent, so the chooser has a target. Passport already holds a path
 * and Bill and Receipt are free, so at most two picked files fit.
 */
package ru.tinkoff.core.photo

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import ru.tinkoff.core.photo.step.Step

@RunWith(RobolectricTestRunner::class)
class PickerScreenTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val helper = PhotoActivityHelper(TestPhotoActivity::class.java)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(TestFilesProvider::class.java, TestFilesProvider.AUTHORITY)
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        shadowOf(context.packageManager).addResolveInfoForIntent(gallery, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.gallery"
                name = "com.example.gallery.PickActivity"
            }
        })
    }

    /**
     * Returns the controller without running any lifecycle, so a test can choose to set it up from
     * a saved Bundle. start runs the plain setup.
     */
    private fun launch() = Robolectric.buildActivity(
        TestPhotoActivity::class.java,
        helper.getIntent(
            context,
            listOf(Step("1", "Passport", "", "/photos/passport.jpeg"), Step("2", "Bill", ""), Step("3", "Receipt", "")),
            startAction = AbstractPhotoActivity.ACTION_IMAGE_PICKER
        )
    )

    private fun start(): TestPhotoActivity = launch().setup().get()

    private fun TestPhotoActivity.answerPermission(result: Int) {
        // The latest permission request must be exactly READ_EXTERNAL_STORAGE. The answer is sent
        // back with that request's code.
        val request = shadowOf(this).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    /**
     * Grants the permission and takes the chooser the activity started for a result. It returns
     * every Uri in one ClipData, the first as the raw Uri and the rest as extra items, and waits
     * until the finished copy closes the activity.
     */
    private fun TestPhotoActivity.pick(vararg uris: Uri): Intent {
        answerPermission(PackageManager.PERMISSION_GRANTED)
        val chooser = shadowOf(this).nextStartedActivityForResult.intent
        val clip = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(this).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        waitFor { isFinishing }
        return chooser
    }

    private fun TestPhotoActivity.resultSteps() =
        shadowOf(this).let { helper.getStepsFromActivityResult(it.resultCode, it.resultIntent)!! }

    @Test
    fun pickedFilesAreCopiedIntoTheRootFolderAndFillTheFreeSteps() {
        val activity = start()
        val bill = TestFilesProvider.add("bill", "bill", "image/png", byteArrayOf(1, 2))
        val receipt = TestFilesProvider.add("receipt", "receipt.jpg", "image/jpeg", byteArrayOf(3))

        // "bill" has no extension, so image/png makes it bill.png, while receipt.jpg keeps its
        // name. Passport's path stays as given because that step was already filled.
        val chooser = activity.pick(bill, receipt)

        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The MIME types match imageAcceptedMimeTypes of the example configurator, which
        // TestPhotoActivity delegates to, and multiple selection is allowed.
        assertArrayEquals(arrayOf("image/jpeg", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(1, activity.progressDialogsShown)
        val root = activity.pickerConfigurator.rootFolder
        assertEquals(
            listOf("/photos/passport.jpeg", File(root, "bill.png").path, File(root, "receipt.jpg").path),
            activity.resultSteps().map { it.filePath }
        )
        assertArrayEquals(byteArrayOf(1, 2), File(root, "bill.png").readBytes())
    }

    @Test
    fun morePickedFilesThanFreeStepsCopiesOnlyAsManyAsFit() {
        val activity = start()
        // Three pages meet two free steps, so only page1 and page2 are copied, and they fill the
        // steps in pick order.
        val uris = (1..3).map { TestFilesProvider.add("page$it", "page$it.png", "image/png", byteArrayOf(it.toByte())) }

        activity.pick(*uris.toTypedArray())

        assertEquals(listOf("page1.png", "page2.png"), activity.pickerConfigurator.rootFolder.list()!!.sorted())
        assertEquals(listOf("passport.jpeg", "page1.png", "page2.png"), activity.resultSteps().map { File(it.filePath!!).name })
    }

    @Test
    fun pickedFilesAreCopiedWhenMemoryIsCollectedBeforeTheCopyStarts() {
        // Every background task is posted to the main looper, and a garbage collection is forced
        // just before it runs. The copy must still complete and fill step 2, at index 1.
        ShadowPausedAsyncTask.overrideExecutor { copy ->
            Handler(Looper.getMainLooper()).post {
                System.gc()
                copy.run()
            }
        }
        val activity = start()

        activity.pick(TestFilesProvider.add("bill", "bill.png", "image/png", byteArrayOf(1)))

        assertEquals(File(activity.pickerConfigurator.rootFolder, "bill.png").path, activity.resultSteps()[1].filePath)
    }

    @Test
    fun aPermissionAnsweredAfterTheActivityWasRestoredOpensTheChooser() {
        // The first activity asks for the permission and is then paused, stopped and saved. A new
        // activity restored from that Bundle gets the answer under the old request code and is
        // expected to open the chooser.
        val first = launch().setup()
        val request = shadowOf(first.get()).lastRequestedPermission
        val saved = Bundle().also { first.pause().stop().saveInstanceState(it) }

        val restored = launch().setup(saved).get()
        restored.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertEquals(Intent.ACTION_CHOOSER, shadowOf(restored).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun deniedStoragePermissionFinishesWithTheMessage() {
        val activity = start()

        // A denial shows the storage-denied string as a toast and finishes with RESULT_CANCELED.
        activity.answerPermission(PackageManager.PERMISSION_DENIED)

        assertEquals(context.getString(R.string.core_permission_storage_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
