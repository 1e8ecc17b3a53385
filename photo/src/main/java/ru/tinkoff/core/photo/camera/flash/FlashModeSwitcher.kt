/*
 * Shows a flash toggle in the camera toolbar and keeps three things in step: the camera's flash
 * setting, the menu icon and the saved setting. Construction inflates the menu and applies the
 * saved mode at once, and each click moves on to the next mode.
 */
package ru.tinkoff.core.photo.camera.flash

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.selector.single
import ru.tinkoff.core.photo.R
import ru.tinkoff.core.photo.utils.CameraSettings

class FlashModeSwitcher(
    private val toolbarView: Toolbar,
    private val fotoapparat: Fotoapparat,
    private val cameraSettings: CameraSettings,
    private val buttonId: Int
) : Toolbar.OnMenuItemClickListener {

    /**
     * Looked up on first use, which comes after init inflates the menu, so the item exists by
     * then.
     */
    private val flashMenuItem by lazy {
        toolbarView.menu.findItem(R.id.flash)
    }

    init {
        toolbarView.inflateMenu(R.menu.camera_menu)
        toolbarView.setOnMenuItemClickListener(this)

        val flashMode = cameraSettings.flashMode
        setFlashMode(flashMode)
    }

    /**
     * Advances the saved mode one step, for example from AUTO to OFF, then applies and saves it.
     * The return value reports whether the item id equals buttonId.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val handled = item.itemId == buttonId
        val nextFlashMode = cameraSettings.flashMode.nextMode
        setFlashMode(nextFlashMode)
        cameraSettings.saveFlashMode(nextFlashMode)
        return handled
    }

    fun showFlashItem() {
        flashMenuItem.isVisible = true
    }

    fun hideFlashItem() {
        flashMenuItem.isVisible = false
    }

    private fun setFlashMode(flashMode: FlashMode) {
        fotoapparat.updateConfiguration(
            UpdateConfiguration(
                single(flashMode.flash)
            )
        )
        flashMenuItem.icon = ContextCompat.getDrawable(toolbarView.context, flashMode.resId)
    }
}
