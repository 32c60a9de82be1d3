/*
 * Checks that MainActivity, started as the app starts, attaches the bridge reporting version 1,
 * installs AppWebViewClient and loads AppWebViewClient.APP_URL.
 */
package com.dranedex.tv

import com.dranedex.tv.web.AppWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun mainActivityStartsWithBridgeAndAppUrl() {
        val shell = Shell()
        assertEquals(1, shell.bridge.getBridgeVersion())
        assertEquals(AppWebViewClient.APP_URL, shadowOf(shell.webView).lastLoadedUrl)
        assertTrue(shadowOf(shell.webView).webViewClient is AppWebViewClient)
    }
}
