package com.dranedex.tv.bridge

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics

import androidx.webkit.WebViewCompat

import com.dranedex.tv.BuildConfig

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

/**
 * Stable device identity for the Android TV shell.
 *
 * deviceId = UUID v5 (RFC 4122, SHA-1) over NAMESPACE_ATIVEPLAY_ANDROID and the lowercase
 * ANDROID_ID.
 *
 * FAIL-OPEN: when ANDROID_ID is null / blank / the known-broken constant 9774d56d682e549c,
 * the v5 is derived from a local random identity persisted in SharedPreferences.
 */
object DeviceIdentity {

    private const val PREFS = "ative_identity"
    private const val KEY_FALLBACK_NAME = "fallback_identity_name"

    // Changing it changes every derived deviceId.
    private val NAMESPACE_ATIVEPLAY_ANDROID: UUID =
        UUID.fromString("b5a4e2d8-7c3f-4a91-b6e0-4f8c2d9a1e57")

    private const val BUGGY_ANDROID_ID = "9774d56d682e549c"

    /** Deterministic UUID v5 (SHA-1) over a namespace UUID + UTF-8 name bytes. */
    private fun uuidV5(namespace: UUID, name: String): UUID {
        val md = MessageDigest.getInstance("SHA-1")
        md.update(uuidToBytes(namespace))
        // toByteArray defaults to UTF-8. The name must encode identically on every run or the
        // derived id changes.
        md.update(name.toByteArray())
        val sha1 = md.digest() // 20 bytes
        // Keeps 16 of the 20 SHA-1 bytes. Byte 6's high nibble then becomes 5 (version) and byte
        // 8's top two bits become 10 (variant).
        val uuidBytes = sha1.copyOf(16)
        // version 5
        uuidBytes[6] = ((uuidBytes[6].toInt() and 0x0F) or 0x50).toByte()
        // variant RFC 4122
        uuidBytes[8] = ((uuidBytes[8].toInt() and 0x3F) or 0x80).toByte()
        // Reads bytes 0–7 as the high long and 8–15 as the low long, big-endian, mirroring
        // uuidToBytes.
        val buf = ByteBuffer.wrap(uuidBytes)
        return UUID(buf.long, buf.long)
    }

    /** Big-endian 16-byte form of a UUID (RFC 4122 byte order). */
    private fun uuidToBytes(u: UUID): ByteArray {
        val buf = ByteBuffer.allocate(16)
        buf.putLong(u.mostSignificantBits)
        buf.putLong(u.leastSignificantBits)
        return buf.array()
    }

    /**
     * Resolve the stable deviceId. Order:
     *  1. ANDROID_ID present & != known-broken → v5(ns, lowercase ANDROID_ID)
     *  2. else FAIL-OPEN → v5 over a persisted random identity
     */
    fun resolveDeviceId(context: Context): String {
        // Any lookup failure is treated as an absent ANDROID_ID, sending resolution to the
        // fallback.
        val androidId: String? = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        // The comparison ignores case and the ANDROID_ID is lowercased, so "ABC" and "abc" give
        // the same deviceId.
        val identityName = if (androidId.isNullOrBlank() || androidId.equals(BUGGY_ANDROID_ID, true)) {
            fallbackName(context) // FAIL-OPEN
        } else {
            androidId.lowercase()
        }
        return uuidV5(NAMESPACE_ATIVEPLAY_ANDROID, identityName).toString()
    }

    /** Persisted random identity for the fail-open path — minted once, then reused. */
    private fun fallbackName(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_FALLBACK_NAME, null) ?: run {
            // The prefix marks the name as minted rather than read from ANDROID_ID.
            val minted = "fallback-" + UUID.randomUUID().toString()
            // apply updates the in-memory prefs at once and writes to disk in the background;
            // later calls read the stored name.
            prefs.edit().putString(KEY_FALLBACK_NAME, minted).apply()
            minted
        }
    }

    /**
     * DEVICE_INFO: {"deviceId":"...","androidId":"...","model","brand",
     * "osVersion","sdkInt","screenW","screenH","densityDpi","isFireTv","isTV"}
     *   - deviceId  : UUID v5 stable id (see [resolveDeviceId]).
     *   - androidId : raw ANDROID_ID, or "" when unavailable.
     *   - screenW/H : real metrics of the Activity's display.
     *   - isFireTv  : Fire TV system feature present or manufacturer is Amazon.
     *   - isTV      : uiMode TELEVISION, or a Fire TV.
     */
    fun buildDeviceInfoJson(activity: Activity): String {
        // getRealMetrics includes system decoration areas, so the size is the full display rather
        // than the app window.
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(dm)
        val isAmazon = activity.packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
        val isTv = (activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || isAmazon
        // This is the raw value, so it may be the known-broken constant even when deviceId came
        // from the fallback identity.
        val androidId = try {
            Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
        val json = JSONObject()
        json.put("deviceId", resolveDeviceId(activity))
        json.put("androidId", androidId)
        json.put("model", Build.MODEL ?: "")
        json.put("brand", Build.BRAND ?: Build.MANUFACTURER ?: "")
        json.put("osVersion", Build.VERSION.RELEASE ?: "")
        json.put("sdkInt", Build.VERSION.SDK_INT)
        json.put("screenW", dm.widthPixels)
        json.put("screenH", dm.heightPixels)
        json.put("densityDpi", dm.densityDpi)
        json.put("isFireTv", isAmazon)
        json.put("isTV", isTv)
        return json.toString()
    }

    /**
     * VERSION_INFO: {"appVersion":"1.0.49","versionCode":50,
     * "bridgeVersion":1,"webviewVersion":"...","applicationId":"com.dranedex.tv"}
     *   - bridgeVersion : the contract version of the AndroidTV.* bridge surface,
     *     reported as [AndroidTVBridge.BRIDGE_VERSION].
     */
    fun buildVersionInfoJson(context: Context): String {
        // WebView version — best-effort, never throws; "" when the provider is missing.
        val webviewVersion = try {
            // A null package (no provider found) also yields "".
            WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        val json = JSONObject()
        json.put("appVersion", BuildConfig.VERSION_NAME)
        json.put("versionCode", BuildConfig.VERSION_CODE)
        json.put("bridgeVersion", AndroidTVBridge.BRIDGE_VERSION)
        json.put("webviewVersion", webviewVersion)
        json.put("applicationId", BuildConfig.APPLICATION_ID)
        return json.toString()
    }
}
