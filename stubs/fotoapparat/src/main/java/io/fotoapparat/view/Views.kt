/*
 * Stand-in for the camera library io.fotoapparat (not served by any registry): only the members the
 * photo library calls. There is no camera here: a picture is a JPEG drawn from the preview view.
 */
package io.fotoapparat.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/** The camera preview: a plain dark surface, since there is no camera. */
class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    init {
        setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64))
    }
}

/** Shows focus; there is nothing to focus here, so it stays empty. */
class FocusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
