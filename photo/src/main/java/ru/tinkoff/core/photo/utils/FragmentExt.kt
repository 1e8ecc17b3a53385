/*
 * Fragment helpers that pass progress dialog and close requests to the hosting
 * AbstractPhotoActivity. Show and hide share one tag, so hide dismisses the dialog that show
 * added.
 */
package ru.tinkoff.core.photo.utils

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import ru.tinkoff.core.photo.AbstractPhotoActivity

private const val TAG_PROGRESS_BAR = "TAG_PROGRESS_BAR"

internal fun Fragment.showProgressDialog() {
    getPhotoActivity().createProgressDialog().show(requireFragmentManager(), TAG_PROGRESS_BAR)
}

internal fun Fragment.hideProgressDialog() {
    // Does nothing if the fragment has no manager or no dialog with the tag is shown.
    fragmentManager?.findFragmentByTag(TAG_PROGRESS_BAR)?.let {
        (it as DialogFragment).dismiss()
    }
}

internal fun Fragment.closeFragment(tag: String) {
    getPhotoActivity().close(tag)
}

/**
 * Throws IllegalStateException when the fragment is detached, with a null activity, or when
 * another activity type hosts it.
 */
internal fun Fragment.getPhotoActivity(): AbstractPhotoActivity {
    return activity.let {
        if (it is AbstractPhotoActivity) it
        else throw IllegalStateException("This method is available if the attach activity is the descendant of AbstractPhotoActivity")
    }
}
