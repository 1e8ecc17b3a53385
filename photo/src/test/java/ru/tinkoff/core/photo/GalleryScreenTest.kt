/*
 * Drives the gallery screen of TestPhotoActivity under Robolectric and checks paging, rotation,
 * deletion and the result steps. It uses three steps, two of which point at real JPEG files that
 * setUp writes. Each test builds the activity through start, which puts the step list and the
 * start step id into PhotoActivityHelper's intent. The helpers act on the toolbar menu and the
 * confirmation dialog, and read the result back through the same helper. setUp must run before
 * each test so that both files exist and the shared static delete option is reset.
 */
package ru.tinkoff.core.photo

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.tinkoff.core.photo.step.Step
import ru.tinkoff.lib.recyclerviewpager.RecyclerViewPager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryScreenTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val helper = PhotoActivityHelper(TestPhotoActivity::class.java)
    private val passport get() = File(context.filesDir, "passport.jpeg")

    @Before
    fun setUp() {
        // closeAfterDeleteOption lives in a companion object and outlives a single test, so it is
        // set back to false before any activity reads it.
        TestPhotoActivity.closeAfterDeleteOption = false
        jpeg(passport)
        jpeg(File(context.filesDir, "selfie.jpeg"))
    }

    private fun start(startStepId: String): TestPhotoActivity {
        // Step "2" has no file path, so the tests expect only Passport and Selfie as gallery
        // pages: deleting Passport shows Selfie, and a second deletion empties the gallery.
        val steps = listOf(
            Step("1", "Passport", "", passport.path),
            Step("2", "Bill", ""),
            Step("3", "Selfie", "", File(context.filesDir, "selfie.jpeg").path)
        )
        val intent = helper.getIntent(context, steps, startStepId, AbstractPhotoActivity.ACTION_GALLERY)
        return Robolectric.buildActivity(TestPhotoActivity::class.java, intent).setup().get()
    }

    private fun TestPhotoActivity.toolbar() = findViewById<Toolbar>(R.id.toolbarView)!!

    private fun TestPhotoActivity.deleteShownPhoto() {
        // Picks the delete action from the toolbar menu, confirms it with the positive button of
        // the newest dialog, then idles the main looper once so the posted deletion is applied.
        toolbar().menu.performIdentifierAction(R.id.deletePhoto, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    private fun TestPhotoActivity.resultSteps() =
        shadowOf(this).let { helper.getStepsFromActivityResult(it.resultCode, it.resultIntent)!! }

    @Test
    fun pagesThroughThePhotosAndWritesRotationsWhenLeaving() {
        // Start step "3" opens on Selfie, and scrolling the pager to position 0 brings Passport,
        // the first photo.
        val activity = start("3")
        assertEquals("Selfie", activity.toolbar().title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tools)!!.visibility)

        activity.findViewById<RecyclerViewPager>(R.id.recyclerPagerView)!!.scrollToPosition(0)
        waitFor { activity.toolbar().title == "Passport" }
        // Two right turns add up to 180 degrees, so after leaving, the EXIF orientation of
        // passport.jpeg is expected to be ORIENTATION_ROTATE_180. Writing it shows exactly one
        // progress dialog.
        repeat(2) { activity.findViewById<View>(R.id.rotateRightView)!!.performClick() }
        activity.onBackPressed()

        waitFor { activity.isFinishing }
        assertEquals(1, activity.progressDialogsShown)
        val orientation = ExifInterface(passport.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, orientation)
    }

    @Test
    fun anUnknownStartStepOpensTheFirstPhotoAndLeavingWithoutTurnsClosesAtOnce() {
        // A start id that matches no step falls back to the first photo. With no turns, the back
        // press finishes at once and shows no progress dialog.
        val activity = start("unknown")
        assertEquals("Passport", activity.toolbar().title)

        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertEquals(0, activity.progressDialogsShown)
    }

    @Test
    fun deletingClearsTheStepAndTheGalleryClosesWhenTheLastPhotoIsGone() {
        val activity = start("1")

        activity.deleteShownPhoto()
        assertFalse(activity.isFinishing)
        assertEquals("Selfie", activity.toolbar().title)
        // The second deletion removes Selfie, the last photo, so the activity finishes and every
        // result step comes back with a null path.
        activity.deleteShownPhoto()

        assertTrue(activity.isFinishing)
        assertTrue(activity.resultSteps().all { it.filePath == null })
    }

    @Test
    fun closeAfterDeleteClosesAfterTheFirstDeletion() {
        // With closeAfterDelete on, one deletion finishes the activity. Passport's path becomes
        // null, Bill's stays null, and Selfie keeps its path.
        TestPhotoActivity.closeAfterDeleteOption = true
        val activity = start("1")

        activity.deleteShownPhoto()

        assertTrue(activity.isFinishing)
        assertEquals(listOf(null, null, File(context.filesDir, "selfie.jpeg").path), activity.resultSteps().map { it.filePath })
    }
}
