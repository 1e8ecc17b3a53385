/*
 * Plays a zoom pulse each time an image is set. Each setter hands its input to the superclass and
 * then calls startAnimation, which makes the view visible and scales it on both axes at once. Null
 * bitmaps, URIs and drawables are ignored, so the current image stays in place.
 */
package ru.tinkoff.core.photo.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image View that plays a scale animation whenever an image is set.
 * The photo size increases and decreases to its original size.
 */
public class ImageViewZoom : AppCompatImageView {

    public companion object {
        /**
         * Milliseconds for the full pulse, shared by both axes.
         */
        public const val ANIMATION_DURATION: Long = 300
    }

    public constructor(context: Context) : super(context)

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    public constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle)

    override fun setImageBitmap(bm: Bitmap?) {
        // A null bitmap returns early, so it neither clears the image nor animates.
        if (bm != null) {
            super.setImageBitmap(bm)
            startAnimation()
        }
    }

    override fun setImageURI(uri: Uri?) {
        if (uri != null) {
            super.setImageURI(uri)
            startAnimation()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        if (drawable != null) {
            super.setImageDrawable(drawable)
            startAnimation()
        }
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        startAnimation()
    }

    /**
     * Turns the shown image by the given degrees, e.g. a pending rotation before it is written.
     */
    fun setRotationImage(degrees: Int) {
        rotation = degrees.toFloat()
    }

    private fun startAnimation() {
        // Forces a hidden or gone view to be visible so the pulse can be seen.
        if (visibility != VISIBLE) {
            visibility = VISIBLE
        }
        val set = AnimatorSet()

        // Keyframes go from 1x to 1.5x and back to 1x within 300 ms, so the view ends at its
        // normal size.
        val scaleX = ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, 1.5f, 1f).apply {
            duration = ANIMATION_DURATION
        }
        val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f, 1.5f, 1f).apply {
            duration = ANIMATION_DURATION
        }

        // with() runs both animators together so width and height grow in step.
        set.play(scaleX).with(scaleY)
        set.start()
    }
}
