package com.dranedex.tv.player

/**
 * Returns a display name for an ISO 639 language code, or null if the code is not known.
 */
internal fun parseLanguageCode(code: String): String? = when (code.lowercase()) {
    "por", "pt" -> "Portugues"
    "pt-br" -> "Portugues (BR)"
    "eng", "en" -> "English"
    "spa", "es" -> "Espanol"
    "fra", "fr" -> "Francais"
    "deu", "de" -> "Deutsch"
    "ita", "it" -> "Italiano"
    "jpn", "ja" -> "Japones"
    "und" -> "Indefinido"
    else -> null
}
