/*
 * Extends the WebRTC Camera2 enumerator so that device names come straight from the Android
 * CameraManager's camera id list. The manager is fetched once, at construction.
 */
package live.hms.video.utils

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.AndroidException

import org.webrtc.Camera2Enumerator

/*
* Lists the device names straight from the CameraManager's camera id list.
* */
class HmsCameraEnumerator(context: Context?) :
    Camera2Enumerator(context) {
    private var cameraManager: CameraManager? = null

    init {
        // A null context fails here with a NullPointerException.
        cameraManager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * The camera ids themselves serve as device names. An AndroidException is passed on to the
     * caller.
     */
    override fun getDeviceNames(): Array<String> {
        try {
            return cameraManager?.cameraIdList ?: arrayOf("")
        } catch (e: AndroidException) {
            throw e
        }
    }
}
