package ru.tinkoff.core.photo

import androidx.fragment.app.Fragment

/**
 * Asks for the permission on behalf of the fragment, so the result comes to its
 * onRequestPermissionsResult.
 */
class FragmentPermissionsDelegate(
    private val fragment: Fragment,
    permission: String,
    requestCode: Int
) : PermissionsDelegate(permission, requestCode) {

    /**
     * requireContext throws if the fragment is not attached.
     */
    override fun hasPermission(): Boolean = checkPermission(permission, fragment.requireContext())

    override fun requestPermission() {
        // Only this one permission is requested, which is what resultGranted relies on.
        fragment.requestPermissions(arrayOf(permission), requestCode)
    }

    override fun shouldShowRequestPermissionRationale(): Boolean =
        fragment.shouldShowRequestPermissionRationale(permission)
}
