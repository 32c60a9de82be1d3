package com.dranedex.tv.bridge

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * On-device verifier for a signed ES256 lease JWT.
 *
 * Verdict JSON: {"valid":bool,"reason":str,"expMs":long,"active":bool,"macMatch":bool}
 *   valid = signature good AND active AND not past exp (within the clock-skew tolerance).
 *   macMatch is reported only; it never affects valid.
 * Reasons: ok | none | absent | malformed | sig_len | bad_sig | inactive | expired |
 *   clock_implausible_failopen | exc:<exception class>.
 */
class LeaseBridge {

    companion object {
        private const val TAG = "LeaseBridge"
        // ±15 min clock-skew tolerance.
        private const val SKEW_MS = 15L * 60L * 1000L

        // Baked P-256 public keys (X.509 SubjectPublicKeyInfo, base64); a signature
        // from any of them is accepted.
        private val PUBLIC_KEYS_B64 = listOf(
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEgx2KkBlusM9zq9DGPr1GLG1zVfa8sjJ+E81nIkFeyZyGfW9a6DjaSNTifyHJ/pFi5UOQ5Ncve5BP166BjIOrlA=="
        )
    }

    @Volatile private var lastVerdict: String = jsonVerdict(false, "none", 0L, false, false)

    // Lazy + per-key tolerant: a bad baked key is skipped and logged, never crashes.
    private val publicKeys: List<PublicKey> by lazy {
        PUBLIC_KEYS_B64.mapNotNull { b64 ->
            try {
                KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.DEFAULT)))
            } catch (e: Throwable) {
                Log.w(TAG, "bad baked public key", e)
                null
            }
        }
    }

    /**
     * Main verify entry. Stores + returns the verdict JSON. Never throws: any failure
     * yields an invalid verdict with an "exc:" reason.
     */
    fun verify(leaseJwt: String?, expectedMac: String): String {
        val out = try {
            doVerify(leaseJwt, expectedMac)
        } catch (e: Throwable) {
            Log.w(TAG, "verify threw — invalid", e)
            jsonVerdict(false, "exc:${e.javaClass.simpleName}", 0L, active = false, macMatch = false)
        }
        lastVerdict = out
        return out
    }

    /** Last verdict produced by [verify]. Read-only; no I/O. */
    fun state(): String = lastVerdict

    private fun doVerify(leaseJwt: String?, expectedMac: String): String {
        if (leaseJwt.isNullOrBlank()) return jsonVerdict(false, "absent", 0L, false, false)
        val parts = leaseJwt.split(".")
        if (parts.size != 3) return jsonVerdict(false, "malformed", 0L, false, false)

        // JWS ES256 = raw r||s; JCA SHA256withECDSA wants DER.
        val sigRaw = b64url(parts[2])
        if (sigRaw.size != 64) return jsonVerdict(false, "sig_len", 0L, false, false)
        val der = joseToDer(sigRaw)

        // Accept a signature from any baked key.
        val sigValid = publicKeys.any { pub ->
            try {
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initVerify(pub)
                sig.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
                sig.verify(der)
            } catch (e: Throwable) { false }
        }
        if (!sigValid) return jsonVerdict(false, "bad_sig", 0L, false, false)

        // macMatch is reported, never enforced here; a blank expectedMac counts as a match.
        val body = JSONObject(String(b64url(parts[1]), Charsets.UTF_8))
        val mac = body.optString("mac")
        val active = body.optBoolean("active", false)
        val expSec = body.optLong("exp", 0L)
        val iatSec = body.optLong("iat", 0L)
        val now = System.currentTimeMillis()
        val macMatch = expectedMac.isBlank() || mac.equals(expectedMac, ignoreCase = true)

        // Device clock further from iat than the lease TTL plus skew → report valid
        // with a fail-open reason; macMatch is still reported as computed.
        val ttl = (expSec - iatSec) * 1000
        if (iatSec > 0 && ttl > 0 && kotlin.math.abs(now - iatSec * 1000) > ttl + SKEW_MS)
            return jsonVerdict(true, "clock_implausible_failopen", expSec, active, macMatch)

        val valid = active && (expSec * 1000 + SKEW_MS) > now

        // valid is signed · active · unexpired — never gated on macMatch.
        return jsonVerdict(
            valid, if (valid) "ok" else if (!active) "inactive" else "expired",
            expSec, active, macMatch,
        )
    }

    // ECDSA P1363 (r||s) → DER SEQUENCE{INTEGER r, INTEGER s}.
    private fun joseToDer(raw: ByteArray): ByteArray {
        val n = raw.size / 2
        val r = BigInteger(1, raw.copyOfRange(0, n)).toByteArray()
        val s = BigInteger(1, raw.copyOfRange(n, raw.size)).toByteArray()
        val len = 2 + r.size + 2 + s.size
        val out = ByteArrayOutputStream()
        out.write(0x30); out.write(len)
        out.write(0x02); out.write(r.size); out.write(r)
        out.write(0x02); out.write(s.size); out.write(s)
        return out.toByteArray()
    }
}

internal fun b64url(s: String): ByteArray =
    Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

internal fun jsonVerdict(
    valid: Boolean,
    reason: String,
    expSec: Long,
    active: Boolean,
    macMatch: Boolean,
): String =
    "{\"valid\":$valid,\"reason\":\"$reason\",\"expMs\":${expSec * 1000L},\"active\":$active,\"macMatch\":$macMatch}"
