package com.dranedex.tv

import android.webkit.WebView
import com.dranedex.tv.web.AppWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun mainActivityStartsWithBridgeAndAppUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = findWebView(activity.window.decorView)
        val shadow = shadowOf(webView)
        assertNotNull(shadow.getJavascriptInterface("AndroidTV"))
        assertEquals(AppWebViewClient.APP_URL, shadow.lastLoadedUrl)
        assertTrue(shadow.webViewClient is AppWebViewClient)
    }
}

fun findWebView(v: android.view.View): WebView = when (v) {
    is WebView -> v
    is android.view.ViewGroup -> (0 until v.childCount).asSequence()
        .mapNotNull { runCatching { findWebView(v.getChildAt(it)) }.getOrNull() }.first()
    else -> throw NoSuchElementException()
}
