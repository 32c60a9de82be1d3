package com.dranedex.tv.security

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import android.util.Log
import java.io.File
import java.security.MessageDigest

/**
 * Checks the app's signing cert against the pinned release cert(s) and for an
 * attached debugger. [check] never exits the process; it reports a [Result].
 * Root, `FLAG_DEBUGGABLE` and test-keys are logged as telemetry only and never
 * make the check fail.
 */
object IntegrityGate {

    private const val TAG = "IntegrityGate"

    /**
     * Pinned SHA-256 release signing cert(s) as uppercase hex without
     * separators, matching the format produced by [signingSha256].
     */
    private val KNOWN_GOOD_SHA256: Set<String> = setOf(
        "11EAB597759865FF99736CBE521F70A5A84130EEC928D58FEF3A30F13FDA89AD",
    )

    /** Whether callers should act on a failed [check]; false = report only. */
    const val ENFORCE = false

    data class Result(val ok: Boolean, val reason: String)

    fun check(activity: Activity): Result = try {
        // An attached debugger fails the check; the flags and root below are telemetry only.
        val debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        val debuggable = (activity.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (debuggable) Log.w(TAG, "telemetry: FLAG_DEBUGGABLE set (not a refuse signal)")
        val rootHere = rootIndicators()
        if (rootHere.isNotEmpty()) Log.w(TAG, "telemetry: root indicators: $rootHere")

        val certs = signingSha256(activity)
        if (certs.isEmpty()) {
            // No signatures to verify; pass so a misread never blocks the app.
            Result(true, "NO_SIGNATURES")
        } else {
            Log.i(TAG, "signing cert SHA-256(s): ${certs.joinToString()}")
            val sigMatch = certs.any { it in KNOWN_GOOD_SHA256 }
            when {
                debuggerAttached -> Result(false, "ACTIVE_DEBUGGER")
                !sigMatch -> Result(false, "SIG_MISMATCH")
                else -> Result(true, "OK")
            }
        }
    } catch (t: Throwable) {
        // Never crash on an unexpected error; fail open.
        Log.w(TAG, "check() threw — failing OPEN", t)
        Result(true, "EXC:${t.javaClass.simpleName}")
    }

    /** SHA-256 of every signing cert for this package (API28+ signingInfo). */
    private fun signingSha256(activity: Activity): List<String> {
        val pkg = activity.packageName
        val pm = activity.packageManager
        val certs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = info.signingInfo ?: return emptyList()
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
            else signingInfo.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            info.signatures
        }
        if (certs == null) return emptyList()
        val md = MessageDigest.getInstance("SHA-256")
        return certs.map { sig ->
            md.reset()
            md.digest(sig.toByteArray()).joinToString("") { "%02X".format(it) }
        }
    }

    /** Root indicators for telemetry only; indicators found before an error are kept. */
    private fun rootIndicators(): List<String> {
        val found = mutableListOf<String>()
        try {
            val suPaths = listOf(
                "/system/bin/su", "/system/xbin/su", "/sbin/su",
                "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su",
            )
            if (suPaths.any { File(it).exists() }) found.add("su")
            if ((Build.TAGS ?: "").contains("test-keys")) found.add("test-keys")
            File("/system").let { if (it.exists() && it.canWrite()) found.add("system-writable") }
        } catch (e: Throwable) {
        }
        return found
    }
}
