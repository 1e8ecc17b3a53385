/*
 * Walks ExamplePhotoActivity through its camera, picker and gallery start actions in that order
 * and saves a PNG of each screen into target/photo-example. The camera run takes and confirms a
 * photo for each of two steps. The picker run copies two generated JPEGs served by
 * TestFilesProvider. The gallery then opens with the camera's and the picker's result steps
 * joined, so it needs both earlier activities to have finished with a result.
 */
package ru.tinkoff.core.photo.example

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.fragment.app.DialogFragment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.tinkoff.core.photo.AbstractPhotoActivity
import ru.tinkoff.core.photo.PhotoActivityHelper
import ru.tinkoff.core.photo.R
import ru.tinkoff.core.photo.TestFilesProvider
import ru.tinkoff.core.photo.jpeg
import ru.tinkoff.core.photo.step.Step
import ru.tinkoff.core.photo.waitFor

/**
 * The photo library's example: the host activity through the camera, picker and gallery screens,
 * with a PNG of each screen in photo/target/photo-example.
 * Run: mvn -pl photo -am test -Dtest=PhotoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhotoExample {

    private val context get() = RuntimeEnvironment.getApplication()
    private val helper = PhotoActivityHelper(ExamplePhotoActivity::class.java)
    /**
     * Relative to the working directory, and created when the test instance is built.
     */
    private val out = File("target/photo-example").apply { mkdirs() }

    private fun start(steps: List<Step>, action: String, stepId: String? = null) =
        Robolectric.buildActivity(ExamplePhotoActivity::class.java, helper.getIntent(context, steps, stepId, action)).setup().get()

    private fun save(view: View, name: String) {
        // A dialog window can still have zero size, and a zero-width bitmap cannot be created. So
        // the view is first measured up to 640 px wide with unbounded height and laid out at that
        // size.
        if (view.width == 0) { // a dialog window not laid out yet
            view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(out, name).path}")
    }

    private fun Activity.steps(): List<Step> =
        shadowOf(this).let { helper.getStepsFromActivityResult(it.resultCode, it.resultIntent)!! }

    @Test
    fun run() {
        // camera: a photo for each of two steps
        val camera = start(listOf(Step("passport", "Passport", "The page with the photo"), Step("selfie", "Selfie", "")), AbstractPhotoActivity.ACTION_PHOTO)
        save(camera.window.decorView, "camera-state.png")
        // Each take waits until the preview container is visible before it is confirmed; the
        // second take fills the selfie step.
        camera.findViewById<View>(R.id.takePhotoView)!!.performClick()
        waitFor { camera.findViewById<View>(R.id.previewContainerView)!!.visibility == View.VISIBLE }
        save(camera.window.decorView, "camera.png")
        camera.findViewById<View>(R.id.confirmPhotoView)!!.performClick()
        camera.findViewById<View>(R.id.takePhotoView)!!.performClick()
        waitFor { camera.findViewById<View>(R.id.previewContainerView)!!.visibility == View.VISIBLE }
        camera.findViewById<View>(R.id.confirmPhotoView)!!.performClick()
        println("camera gave: ${camera.steps()}")

        // picker: two documents picked in another app are copied while the progress dialog shows
        Robolectric.setupContentProvider(TestFilesProvider::class.java, TestFilesProvider.AUTHORITY)
        // The permission is granted up front, so the picker starts its chooser at once without a
        // request to answer.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.gallery"; name = "Gallery" } }
        )
        val picker = start(listOf(Step("bill", "Bill", ""), Step("receipt", "Receipt", "")), AbstractPhotoActivity.ACTION_IMAGE_PICKER)
        val chooser = shadowOf(picker).nextStartedActivityForResult.intent
        val picked = listOf("bill.jpeg", "receipt.jpeg").map { name ->
            TestFilesProvider.add(name, name, "image/jpeg", jpeg(File(context.cacheDir, name)).readBytes())
        }
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Runs pending fragment transactions so the progress DialogFragment is attached. single()
        // then finds it while the copy is still running, and throws if there is none or more than
        // one.
        picker.supportFragmentManager.executePendingTransactions()
        val progress = picker.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        save(progress.requireDialog().window!!.decorView, "picker.png")
        waitFor { picker.isFinishing }
        println("picker gave: ${picker.steps()}")

        // gallery: the photos of all steps, leaving with the back press
        val gallery = start(camera.steps() + picker.steps(), AbstractPhotoActivity.ACTION_GALLERY, "bill")
        // Idles the main looper once so the gallery's pages are loaded before the screenshot.
        waitFor { true }
        save(gallery.window.decorView, "gallery.png")
        // No page was turned, but the test still waits until the activity is finishing before
        // reading its result steps.
        gallery.onBackPressed()
        waitFor { gallery.isFinishing }
        println("gallery gave: ${gallery.steps()}")
    }
}
