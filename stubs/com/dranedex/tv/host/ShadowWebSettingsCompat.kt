/*
 * Host stand-in: Robolectric has no WebView provider, so androidx.webkit finds no provider support
 * for ALGORITHMIC_DARKENING and throws. This shadow stands for the provider and applies the setting
 * to the platform WebSettings. Registered for every run in robolectric.properties.
 */
package com.dranedex.tv.host

import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebSettingsCompat::class)
class ShadowWebSettingsCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) {
            settings.setAlgorithmicDarkeningAllowed(allow)
        }
    }
}
