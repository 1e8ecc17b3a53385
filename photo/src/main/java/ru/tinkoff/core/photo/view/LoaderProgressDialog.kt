/*
 * Shows a progress dialog with a message that the user cannot dismiss. newInstance puts the
 * message into the fragment arguments, so it survives recreation, and onViewCreated reads it back
 * into the title view. Only below API 21 is the spinner's drawable tinted in code with a colour
 * resource.
 */
package ru.tinkoff.core.photo.view

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import ru.tinkoff.core.photo.R

class LoaderProgressDialog : DialogFragment() {

    companion object {
        private const val ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE"

        fun newInstance(message: String): LoaderProgressDialog {
            val args = Bundle()
            args.putString(ARGUMENT_MESSAGE, message)

            val dialog = LoaderProgressDialog()
            dialog.arguments = args
            // With this set to false, back presses and outside taps do not close the dialog, so
            // the caller has to dismiss it.
            dialog.isCancelable = false
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching it, because DialogFragment adds it to the dialog
        // window itself.
        return inflater.inflate(R.layout.dialog_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val textView: TextView = view.findViewById(R.id.title)!!
        // When the arguments or the message are absent, this yields null and the text stays empty.
        textView.text = arguments?.getString(ARGUMENT_MESSAGE)
        // From Lollipop on, the spinner keeps the drawable from the inflated layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val progressBar: ProgressBar = view.findViewById(R.id.progress)!!
            progressBar.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(context!!, R.color.core_dark_background),
                PorterDuff.Mode.SRC_IN
            )
        }
    }
}
