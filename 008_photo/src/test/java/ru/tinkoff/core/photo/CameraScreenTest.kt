package ru.tinkoff.core.photo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.tinkoff.core.photo.step.Step

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {

    @Test
    fun smoke() {
        val steps = listOf(Step("1", "Passport", "Main page"), Step("2", "Registration", ""), Step("3", "Selfie", "Face"))
        val intent = PhotoActivityHelper(TestPhotoActivity::class.java).getIntent(RuntimeEnvironment.getApplication(), steps)
        val activity = Robolectric.buildActivity(TestPhotoActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarView)!!
        assertEquals("Passport", toolbar.title)
        assertEquals("Main page", activity.findViewById<TextView>(R.id.comment)!!.text.toString())
    }
}
