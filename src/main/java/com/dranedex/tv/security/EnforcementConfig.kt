/*
 * Fetches two enforcement flags from a remote endpoint and keeps the last fetched pair in private
 * SharedPreferences. evaluate runs the blocking fetch on a separate thread and waits at most the
 * given time; if no result arrives, it returns the stored pair. refreshBlocking is the only writer
 * of that pair, and cached reads it with each flag defaulting to false.
 */
package com.dranedex.tv.security

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object EnforcementConfig {

    data class Flags(val integrityEnforce: Boolean, val leaseEnforce: Boolean)

    private const val PREFS = "enforcement"
    private const val KEY_INTEGRITY = "integrity_enforce"
    private const val KEY_LEASE = "lease_enforce"

    /** Dedicated OkHttp client: timeouts 2s connect / 2s read / 3s call. */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    fun cached(ctx: Context): Flags {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Flags(p.getBoolean(KEY_INTEGRITY, false), p.getBoolean(KEY_LEASE, false))
    }

    /** Resolve the enforcement flags. On any failure or no result within
     *  [timeoutMs], return the cached flags. A fresh result is also stored
     *  for later [cached] reads. */
    fun evaluate(ctx: Context, timeoutMs: Long): Flags {
        val fallback = cached(ctx)
        val result = arrayOfNulls<Flags>(1)
        // Any throwable from the fetch, including the client's 3-second call timeout, is swallowed
        // and leaves result[0] null, so the fallback is returned.
        val worker = Thread { try { result[0] = refreshBlocking(ctx) } catch (e: Throwable) {} }
            .apply { start() }
        // The worker keeps running after the wait ends, so it may still store fresh flags for
        // later cached reads.
        worker.join(timeoutMs)
        return result[0] ?: fallback
    }

    private fun refreshBlocking(ctx: Context): Flags {
        val url = "https://enforcement-api.example".trimEnd('/') + "/api/app/enforcement"
        val request = Request.Builder().url(url).get().build()
        return client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return cached(ctx)
            // Keys missing from the JSON read as false, while malformed JSON throws and evaluate
            // falls back to the cached pair.
            val json = JSONObject(resp.body?.string() ?: return cached(ctx))
            val flags = Flags(
                json.optBoolean("integrityEnforce", false),
                json.optBoolean("leaseEnforce", false)
            )
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_INTEGRITY, flags.integrityEnforce)
                .putBoolean(KEY_LEASE, flags.leaseEnforce)
                .apply()
            flags
        }
    }
}
