package ru.tinkoff.core.photo

import androidx.fragment.app.DialogFragment
import ru.tinkoff.core.photo.example.ExamplePhotoActivity

/**
 * The example's host activity, with the delete option set per test and the progress dialogs counted.
 */
class TestPhotoActivity : ExamplePhotoActivity() {

    var progressDialogsShown = 0

    /**
     * Delegates every member to the example's configurator except closeAfterDelete, which is read
     * from the companion on first access.
     */
    override val pickerConfigurator: PickerConfigurator by lazy {
        object : PickerConfigurator by super.pickerConfigurator {
            override val closeAfterDelete = closeAfterDeleteOption
        }
    }

    override fun createProgressDialog(): DialogFragment = super.createProgressDialog().also { progressDialogsShown++ }

    companion object {
        /**
         * Set before launching; each activity reads it only once.
         */
        var closeAfterDeleteOption = false
    }
}
