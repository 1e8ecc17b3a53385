/*
 * Stores the chosen flash mode by enum name in a private SharedPreferences file and reads it back
 * as a FlashMode, falling back to AUTO when nothing has been saved yet.
 */
package ru.tinkoff.core.photo.utils

import android.content.Context
import android.content.SharedPreferences
import ru.tinkoff.core.photo.camera.flash.FlashMode

class CameraSettings(
  context: Context
) {

  val flashMode: FlashMode
    get() {
      val value = sharedPreferences.getString(KEY_FLASH_MODE, FlashMode.AUTO.name)!!
      // valueOf throws if the stored string no longer names a FlashMode constant.
      return FlashMode.valueOf(value)
    }

  fun saveFlashMode(flashMode: FlashMode) {
    // apply writes to disk asynchronously, but the in-memory preferences see the new value at
    // once.
    sharedPreferences.edit().putString(KEY_FLASH_MODE, flashMode.name).apply()
  }

  private val sharedPreferences: SharedPreferences =
    context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

  companion object {
    private const val PREF_FILE_NAME = "CameraSettings"
    private const val KEY_FLASH_MODE = "KEY_FLASH_MODE"
  }
}
