package ru.tinkoff.core.photo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import ru.tinkoff.core.photo.R

/**
 * Expects exactly two children: index 0 is the camera preview, index 1 is the button panel; order
 * in XML decides which is which.
 */
class CameraLayout : FrameLayout {

    /**
     * Minimum height of the button panel, read from the minHeightButtonView attribute.
     */
    var minHeightButtonPanel: Int = -1
    /**
     * Preview height is width * 4/3, e.g. a 1080 px wide layout asks for a 1440 px tall preview.
     */
    private val aspectCameraFrame = 4 / 3f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initAttrs(context, attrs, defStyleAttr)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        checkValidState()
        val cameraFrameView = getCameraFrameView()
        val buttonPanelView = getButtonPanelView()
        // Children are placed in this layout's own coordinates, so the left/top it was given by its
        // parent are not added again.
        cameraFrameView.layout(
            0,
            0,
            cameraFrameView.measuredWidth,
            cameraFrameView.measuredHeight
        )

        buttonPanelView.layout(
            0,
            bottom - top - buttonPanelView.measuredHeight,
            buttonPanelView.measuredWidth,
            bottom - top
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        /**
         * The layout has 2 children: the camera preview and the button panel.
         * The preview gets the full width and a height of width * aspectCameraFrame,
         * the button panel gets the remaining height. If the remaining height would be
         * less than minHeightButtonPanel, the button panel gets minHeightButtonPanel
         * and the preview is shortened instead.
         */
        checkValidState()

        val widthParent = MeasureSpec.getSize(widthMeasureSpec)
        val heightParent = MeasureSpec.getSize(heightMeasureSpec)
        val cameraFrameView = getCameraFrameView()
        val buttonPanelView = getButtonPanelView()

        // The fractional part is truncated, so the button panel absorbs any rounding pixel.
        val requiredHeightCameraFrame = (widthParent * aspectCameraFrame).toInt()
        var heightButtonPanel: Int
        var heightCameraFrame: Int

        // If the parent is too short for the full preview plus the minimum panel, the panel keeps
        // its minimum and the preview gives up height. E.g. width 1080, height 1700, min 400:
        // preview 1300, panel 400.
        if (heightParent < requiredHeightCameraFrame + minHeightButtonPanel) {
            heightButtonPanel = minHeightButtonPanel
            heightCameraFrame = heightParent - minHeightButtonPanel
        } else {
            heightButtonPanel = heightParent - requiredHeightCameraFrame
            heightCameraFrame = requiredHeightCameraFrame
        }


        cameraFrameView.measure(
            MeasureSpec.makeMeasureSpec(widthParent, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(heightCameraFrame, MeasureSpec.EXACTLY)
        )

        buttonPanelView.measure(
            MeasureSpec.makeMeasureSpec(widthParent, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(heightButtonPanel, MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(widthParent, heightParent)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.CameraLayout, defStyleAttr, 0
        )
        // Defaults to -1 so that a missing attribute is caught by checkValidState on the first
        // measure or layout.
        minHeightButtonPanel = typedArray.getDimensionPixelSize(
            R.styleable.CameraLayout_minHeightButtonView, -1
        )
        typedArray.recycle()
    }

    /**
     * Called from both onMeasure and onLayout because either can run first after children change.
     */
    private fun checkValidState() {
        if (childCount != 2) {
            throw IllegalStateException(
                "The number of views should be 2, " + "it's the frame of the camera's second panel of buttons"
            )
        }
        if (minHeightButtonPanel < 0) {
            throw IllegalArgumentException("You must specify a value for the parameter minHeightButtonPanel and value mast be more or equal 0")
        }
    }

    private fun getCameraFrameView(): View {
        return getChildAt(0)
    }

    private fun getButtonPanelView(): View {
        return getChildAt(1)
    }
}
