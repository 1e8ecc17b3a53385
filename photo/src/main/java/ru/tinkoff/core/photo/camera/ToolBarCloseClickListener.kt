/*
 * Closes CameraFragment when the toolbar's close button is clicked.
 */
package ru.tinkoff.core.photo.camera

import android.view.View

private class ToolBarCloseClickListener(private val fragment: CameraFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.closeFragment()
    }
}
