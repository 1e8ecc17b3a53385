/*
 * Checks the library's rules one unit at a time under Robolectric, mostly without an activity. It
 * covers EXIF orientation arithmetic, how FileStorage names copied content, how StepStorage finds
 * the next free step, how RotationStorage sums turns, how GalleryAdapter reports deletions, how
 * CameraLayout splits its height, how DefaultPhotoLoader chooses between image and icon, and how
 * PhotoActivityHelper builds and reads intents. Each test builds its own objects. The only things
 * shared between tests are files under the application's files folder and TestFilesProvider's
 * entries map.
 */
package ru.tinkoff.core.photo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.tinkoff.core.photo.gallery.GalleryAdapter
import ru.tinkoff.core.photo.gallery.RotationStorage
import ru.tinkoff.core.photo.step.Step
import ru.tinkoff.core.photo.utils.DefaultPhotoLoader
import ru.tinkoff.core.photo.utils.ExifUtils
import ru.tinkoff.core.photo.utils.FileStorage
import ru.tinkoff.core.photo.utils.PhotoLoader
import ru.tinkoff.core.photo.utils.PhotoStorageImpl
import ru.tinkoff.core.photo.utils.StepStorage
import ru.tinkoff.core.photo.view.CameraLayout

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoRulesTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the EXIF orientation tag, giving 0 when the tag is absent.
     */
    private fun orientation(file: File) = ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

    @Test
    fun exifOrientationIsCompensatedAndUpdatedByDifferences() {
        val file = jpeg(File(context.filesDir, "exif.jpeg"))
        assertTrue(ExifUtils.isSupportRotation(file.path))

        // Writing 90 degrees is expected to store the opposite turn, ROTATE_270. Each
        // updateOrientation then adds its difference modulo 360: 270+180 gives 90, then 90-90
        // gives NORMAL, then 0-90 gives 270.
        ExifUtils.writeExifOrientation(file, 90)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(file))

        ExifUtils.updateOrientation(file, 180)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(file))
        ExifUtils.updateOrientation(file, -90)
        assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(file))
        ExifUtils.updateOrientation(file, -90)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(file))
    }

    @Test
    fun pickedContentIsNamedFromItsDisplayNameAndMimeTypeInsideTheRootFolder() {
        Robolectric.setupContentProvider(TestFilesProvider::class.java, TestFilesProvider.AUTHORITY)
        val root = File(context.filesDir, "root")
        val storage = FileStorage(context, root)
        val bytes = byteArrayOf(1, 2, 3)

        // Naming cases: a display name without an extension takes one from the MIME type ("scan"
        // with image/png gives scan.png). A name with its own extension keeps it, case included.
        // image/jpg gives .jpg. "../../evil.pdf" keeps only its last segment, so the file lands in
        // root.
        assertEquals(File(root, "scan.png"), storage.saveFile(TestFilesProvider.add("1", "scan", "image/png", bytes)))
        assertEquals(File(root, "photo.JPG"), storage.saveFile(TestFilesProvider.add("2", "photo.JPG", "image/jpeg", bytes)))
        assertEquals(File(root, "page.jpg"), storage.saveFile(TestFilesProvider.add("3", "page", "image/jpg", bytes)))
        assertEquals(File(root, "evil.pdf"), storage.saveFile(TestFilesProvider.add("4", "../../evil.pdf", "application/pdf", bytes)))
        // The name ".." together with an unknown MIME type is expected to get a generated
        // file_<digits and underscores>.jpeg name, still inside root, holding the copied bytes.
        val generated = storage.saveFile(TestFilesProvider.add("5", "..", "application/x-unknown", bytes))
        assertEquals(root, generated.parentFile)
        assertTrue(generated.name, generated.name.matches(Regex("file_[0-9_]+\\.jpeg")))
        assertTrue(bytes.contentEquals(generated.readBytes()))
        assertTrue(root.listFiles()!!.all { it.parentFile == root })
    }

    @Test
    fun availableStepIsSearchedFromTheStartStepThenWrapsRound() {
        // The search starts at step "2". As each step gets a path, it moves on to "3", then wraps
        // round to "1", and it returns null once every step is filled. An unknown start id makes
        // the search start at the first step.
        val storage = StepStorage(listOf(Step("1", "a", ""), Step("2", "b", ""), Step("3", "c", "")), "2")

        assertEquals("2", storage.getAvailableStep()?.id)
        storage.updateStep("2", "/2.jpeg")
        assertEquals("3", storage.getAvailableStep()?.id)
        storage.updateStep("3", "/3.jpeg")
        assertEquals("1", storage.getAvailableStep()?.id)
        storage.updateStep("1", "/1.jpeg")
        assertNull(storage.getAvailableStep())
        assertEquals("1", StepStorage(listOf(Step("1", "a", ""), Step("2", "b", "")), "unknown").getAvailableStep()?.id)
    }

    @Test
    fun rotationsAddUpAndOnlyTurnedPhotosNeedAnUpdate() {
        val storage = RotationStorage()
        // Step 1 totals 180 degrees, step 2 nets 0 after a left and a right turn, and get("3")
        // only creates an entry with no turn. So only step 1 is listed for an update.
        storage.rotateRight("1")
        storage.rotateRight("1")
        storage.rotateLeft("2")
        storage.rotateRight("2")
        storage.get("3")

        assertTrue(storage.needUpdateOrientation())
        assertEquals(listOf("1" to 180), storage.getRotationList().map { it.stepId to it.diffOrientationDegree })
        // rotateLeft returns the entry with its new total, so the first left turn of step 3 is
        // -90.
        assertEquals(-90, storage.rotateLeft("3").diffOrientationDegree)

        // A saveState/restoreState round trip through a Bundle keeps the totals. After steps 1 and
        // 3 are removed, only step 2 is left, at zero, so no orientation update is needed.
        val restored = RotationStorage().apply { restoreState(android.os.Bundle().also { storage.saveState(it) }) }
        assertEquals(180, restored["1"].diffOrientationDegree)
        storage.remove("1")
        storage.remove("3")
        assertFalse(storage.needUpdateOrientation())
    }

    @Test
    fun deletingTheLastPageMovesTheGalleryBackToTheNewLastPage() {
        val removed = mutableListOf<String>()
        val loader = object : PhotoLoader {
            override fun load(uri: Uri, timeLastUpdate: Long, imageView: ImageView) = Unit
        }
        val listener = object : GalleryAdapter.GalleryListener {
            override fun showStep(step: Step, position: Int, count: Int) = Unit
            override fun removePhotoPhoto(step: Step, countStep: Int) {
                removed.add(step.id)
            }
        }
        val steps = arrayListOf(Step("1", "a", "", "/1.jpeg"), Step("2", "b", "", "/2.jpeg"))
        val adapter = GalleryAdapter(loader, steps, RotationStorage(), listener)

        // Page 1 is the last page. The first delete reports "2", and the adapter is expected to
        // move back to the new last page, so the second delete reports "1".
        adapter.onPageSelected(1)
        adapter.delete()
        adapter.delete()

        assertEquals(listOf("2", "1"), removed)
    }

    @Test
    fun photoStorageRemovesADeletedPhotoAtOnce() {
        val storage = PhotoStorageImpl(context.filesDir)
        // getNewFile gives a file that saveFile fills with one byte. deleteFile is expected to
        // remove it immediately.
        val photo = storage.getNewFile().also { storage.saveFile(it, byteArrayOf(1)) }

        storage.deleteFile(photo)

        assertFalse(photo.exists())
    }

    /**
     * Measures the layout with an exact width and height and returns the measured heights of its
     * first two children.
     */
    private fun measure(layout: CameraLayout, width: Int, height: Int): Pair<Int, Int> {
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        return layout.getChildAt(0).measuredHeight to layout.getChildAt(1).measuredHeight
    }

    @Test
    fun cameraLayoutGivesThePreviewFourThirdsOfTheWidthUnlessThePanelWouldBeTooLow() {
        val layout = CameraLayout(context).apply {
            minHeightButtonPanel = 100
            addView(View(context))
            addView(View(context))
        }

        // At width 300 the first child gets 300*4/3 = 400 and the second child gets the rest,
        // 600-400 = 200. At height 450 that would leave 50, below the minimum of 100, so the
        // second child gets 100 and the first shrinks to 350.
        assertEquals(400 to 200, measure(layout, 300, 600))
        assertEquals(350 to 100, measure(layout, 300, 450))

        layout.minHeightButtonPanel = -1
        // A negative minimum panel height is expected to fail measuring with
        // IllegalArgumentException, and a third child is expected to fail with
        // IllegalStateException.
        assertTrue(runCatching { measure(layout, 300, 600) }.exceptionOrNull() is IllegalArgumentException)
        layout.addView(View(context))
        assertTrue(runCatching { measure(layout, 300, 600) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun defaultPhotoLoaderLoadsImagesAndShowsIconsForOtherFiles() {
        val loaded = mutableListOf<Uri>()
        // The map gives pdf its own icon, and only the jpeg Uri reaches loadImage. The upper-case
        // a.PNG is expected to show R.drawable.ic_icon_documents_active instead of being loaded.
        val loader = object : DefaultPhotoLoader(mapOf("pdf" to android.R.drawable.ic_menu_agenda)) {
            override fun loadImage(uri: Uri, timeLastUpdate: Long, imageView: ImageView) {
                loaded.add(uri)
            }
        }
        val view = object : ImageView(context) {
            var resource = 0

            override fun setImageResource(resId: Int) {
                resource = resId
            }
        }

        loader.load(Uri.fromFile(File("/photos/a.jpeg")), 0, view)
        assertEquals(listOf(Uri.fromFile(File("/photos/a.jpeg"))), loaded)
        loader.load(Uri.fromFile(File("/docs/a.pdf")), 0, view)
        assertEquals(android.R.drawable.ic_menu_agenda, view.resource)
        loader.load(Uri.fromFile(File("/docs/a.PNG")), 0, view)
        assertEquals(R.drawable.ic_icon_documents_active, view.resource)
        assertEquals(1, loaded.size)
    }

    @Test
    fun helperBuildsTheIntentAndReadsOnlyASuccessfulResult() {
        val steps = listOf(Step("1", "a", "", "/1.jpeg"))
        val helper = PhotoActivityHelper(TestPhotoActivity::class.java)

        // The intent carries the action, the target activity class and the start step under
        // "BUNDLE_START_STEP". Reading steps back gives them only for RESULT_OK with an intent
        // that holds them, and null otherwise.
        val intent = helper.getIntent(context, steps, "1", AbstractPhotoActivity.ACTION_GALLERY)
        assertEquals(AbstractPhotoActivity.ACTION_GALLERY, intent.action)
        assertEquals(TestPhotoActivity::class.java.name, intent.component?.className)
        assertEquals("1", intent.getStringExtra("BUNDLE_START_STEP"))

        assertEquals(steps, helper.getStepsFromActivityResult(Activity.RESULT_OK, intent))
        assertNull(helper.getStepsFromActivityResult(Activity.RESULT_CANCELED, intent))
        assertNull(helper.getStepsFromActivityResult(Activity.RESULT_OK, Intent()))
    }
}
