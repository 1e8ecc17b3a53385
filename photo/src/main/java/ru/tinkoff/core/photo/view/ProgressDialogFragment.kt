/*
 * Shows a spinner wait dialog that the user cannot dismiss; onCreate turns off cancelling before
 * the dialog is built.
 */
package ru.tinkoff.core.photo.view

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import ru.tinkoff.core.photo.R

class ProgressDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment's theme is passed so the dialog follows any style set on the fragment.
        val dialog = ProgressDialog(requireActivity(), theme)
        dialog.setMessage(getString(R.string.core_common_wait_message))
        dialog.isIndeterminate = true
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        return dialog
    }

}
