/*
 * Drives the camera screen of a test photo activity under Robolectric with native graphics. Three
 * steps start through the helper's intent. The tests take, cancel and confirm photos, finish
 * early, keep steps across recreation, cycle the flash setting and press back, then read the steps
 * back through the helper's result parsing.
 */
package ru.tinkoff.core.photo

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.tinkoff.core.photo.camera.flash.FlashMode
import ru.tinkoff.core.photo.step.Step
import ru.tinkoff.core.photo.utils.CameraSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val helper = PhotoActivityHelper(TestPhotoActivity::class.java)

    /**
     * Three steps; the second has an empty comment, which the screen hides.
     */
    private fun launch() = Robolectric.buildActivity(
        TestPhotoActivity::class.java,
        helper.getIntent(context, listOf(Step("1", "Passport", "Main page"), Step("2", "Registration", ""), Step("3", "Selfie", "Face")))
    ).setup()

    private fun start(): TestPhotoActivity = launch().get()

    /**
     * Fails the test if the view is missing from the layout.
     */
    private fun Activity.view(id: Int): View = findViewById(id)!!

    private fun Activity.title() = findViewById<Toolbar>(R.id.toolbarView)!!.title

    /**
     * Waits until the preview container is visible before the caller goes on.
     */
    private fun Activity.takePhoto() {
        view(R.id.takePhotoView).performClick()
        waitFor { view(R.id.previewContainerView).visibility == View.VISIBLE }
    }

    /**
     * Photo files in the configurator's root folder, empty if the folder does not exist.
     */
    private fun TestPhotoActivity.photos() = pickerConfigurator.rootFolder.listFiles().orEmpty().toList()

    @Test
    fun aPhotoPerStepIsPreviewedCancelledOrConfirmedAndTheStepsComeBack() {
        val activity = start()
        assertEquals("Passport", activity.title())
        assertEquals("Main page", (activity.view(R.id.comment) as TextView).text.toString())

        activity.takePhoto()
        assertNotNull((activity.view(R.id.preview_view) as ImageView).drawable)
        assertEquals(View.VISIBLE, activity.view(R.id.cancelPhotoViewText).visibility)
        val cancelled = activity.photos().single()
        // Cancel deletes the previewed file and shows the camera again on the same step.
        activity.view(R.id.cancelPhotoView).performClick()
        assertFalse(cancelled.exists())
        assertEquals(View.VISIBLE, activity.view(R.id.cameraContainerView).visibility)

        activity.takePhoto()
        // Confirm stores the file on step 1 and moves to step 2, whose empty comment is hidden.
        activity.view(R.id.confirmPhotoView).performClick()
        assertEquals("Registration", activity.title())
        assertEquals(View.GONE, activity.view(R.id.comment).visibility)
        // The cancelled file is gone, so the one file left is step 1's.
        assertEquals(activity.photos().single().path, activity.stepStorage.getStep("1")?.filePath)

        activity.takePhoto()
        // Finish keeps the photo just taken for step 2 and ends the activity with all steps; step
        // 3 has no file.
        activity.view(R.id.finishPhotoProcessView).performClick()
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        val steps = helper.getStepsFromActivityResult(result.resultCode, result.resultIntent)!!
        assertEquals(listOf("1", "2", "3"), steps.map { it.id })
        assertTrue(steps.take(2).all { File(it.filePath!!).length() > 0 })
        assertNull(steps[2].filePath)
    }

    @Test
    fun stepsAndTheScreenAreKeptAcrossRecreation() {
        val controller = launch()
        controller.get().takePhoto()
        controller.get().view(R.id.confirmPhotoView).performClick()
        val photo = controller.get().stepStorage.getStep("1")?.filePath
        controller.get().takePhoto()
        // Step 1 is confirmed and step 2's photo is cancelled, so the camera is showing at step 2
        // when the activity is recreated.
        controller.get().view(R.id.cancelPhotoView).performClick()

        // The steps come back from saved instance state, and the screen comes back at step 2 with
        // the camera shown.
        val recreated = controller.recreate().get()

        assertEquals(photo, recreated.stepStorage.getStep("1")?.filePath)
        assertEquals("Registration", recreated.title())
        assertEquals(View.VISIBLE, recreated.view(R.id.cameraContainerView).visibility)
        recreated.takePhoto()
        recreated.view(R.id.confirmPhotoView).performClick()
        recreated.takePhoto()
        recreated.view(R.id.finishPhotoProcessView).performClick()
        val result = shadowOf(recreated)
        val steps = helper.getStepsFromActivityResult(result.resultCode, result.resultIntent)!!
        // Steps 2 and 3 got their photos after recreation.
        assertTrue(steps.drop(1).all { File(it.filePath!!).length() > 0 })
    }

    @Test
    fun flashCyclesThroughItsModesAndIsKeptForANewScreen() {
        val toolbar = start().findViewById<Toolbar>(R.id.toolbarView)!!
        // Each tap on the flash item moves to the next mode and saves it in CameraSettings, so the
        // cycle wraps after three modes.
        val modes = (1..4).map {
            toolbar.menu.performIdentifierAction(R.id.flash, 0)
            CameraSettings(context).flashMode
        }
        assertEquals(listOf(FlashMode.OFF, FlashMode.ON, FlashMode.AUTO, FlashMode.OFF), modes)

        // A new screen reads the saved OFF mode, so its flash item shows the off icon.
        val flash = start().findViewById<Toolbar>(R.id.toolbarView)!!.menu.findItem(R.id.flash)
        assertTrue(flash.isVisible)
        assertEquals(
            ContextCompat.getDrawable(context, R.drawable.ic_flash_off_white_24dp)!!.constantState,
            flash.icon!!.constantState
        )
    }

    @Test
    fun backPressGoesToTheCameraWhichCloses() {
        val activity = start()

        // The camera handles back by closing through the activity, so it finishes with RESULT_OK
        // rather than a cancelled result.
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
