/*
 * Turns a missing runtime permission into the SDK's capture-device error, checked against this
 * process's own pid and uid, so callers fail before opening a camera or microphone.
 */
package live.hms.video.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import live.hms.video.error.ErrorFactory

internal class HMSPermissionsChecker {

    /**
     * @throws live.hms.video.error.HMSException CantAccessCaptureDevice when [permission] is not
     * granted to the app.
     */
    fun checkPermissionAndThrowError(context: Context, permission: String) {
        if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            // The error names the device for the two capture permissions; any other permission is
            // reported under its own string.
            val device = when (permission) {
                Manifest.permission.CAMERA -> "camera"
                Manifest.permission.RECORD_AUDIO -> "microphone"
                else -> permission
            }
            throw ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK,
                device,
                "Permission $permission is not granted"
            )
        }
    }
}
