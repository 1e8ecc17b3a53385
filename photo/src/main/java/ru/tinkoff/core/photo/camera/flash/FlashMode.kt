/*
 * Pairs each camera flash setting with the toolbar icon that shows it.
 */
package ru.tinkoff.core.photo.camera.flash

import androidx.annotation.DrawableRes
import io.fotoapparat.parameter.Flash
import ru.tinkoff.core.photo.R

enum class FlashMode(val flash: Flash, @DrawableRes val resId: Int)
{
    ON(Flash.On, R.drawable.ic_flash_on_white_24dp),
    OFF(Flash.Off, R.drawable.ic_flash_off_white_24dp),
    AUTO(Flash.Auto, R.drawable.ic_flash_auto_white_24dp);

    /**
     * Cycles the modes AUTO, then OFF, then ON, then back to AUTO.
     */
    val nextMode: FlashMode
        get() = when (this) {
            AUTO -> OFF
            OFF -> ON
            ON -> AUTO
        }
}
