package live.hms.video.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * Tells the signature of the app that hosts the SDK: the SHA-256 digest of its signing
 * certificate, as lowercase hex.
 */
internal class SignatureChecker(private val context: Context) {

    /**
     * Null when the package manager cannot give the app's signing certificate.
     */
    fun getSignature(): String? {
        val certificate = try {
            val packageManager = context.packageManager
            // API 28 and later read signingInfo, and older versions the deprecated signatures
            // field; only the first signer is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown package gives null, the same as a missing certificate.
            null
        } ?: return null
        // Each byte becomes two hex digits, so the result is always 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
