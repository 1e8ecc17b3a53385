/*
 * Holds one runtime permission and its request code for subclasses that check and request it.
 * resultGranted reads a permission result callback, and checkPermission asks ContextCompat whether
 * the permission is held.
 */
package ru.tinkoff.core.photo

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

abstract class PermissionsDelegate(val permission: String, val requestCode: Int) {
    
    internal abstract fun hasPermission(): Boolean
    
    internal abstract fun requestPermission()
    
    internal abstract fun shouldShowRequestPermissionRationale(): Boolean
    
    /**
     * Returns true only when the request code matches and the first entry is this permission and
     * was granted. Later entries are ignored, and an empty result counts as refused.
     */
    fun resultGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (this.requestCode != requestCode) return false
        if (grantResults.isEmpty()) return false
        if (permissions[0] != permission) return false
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) return true
        return false
    }
    
    protected fun checkPermission(permission: String, context: Context): Boolean {
        return ContextCompat
                .checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    
}
