/*
 * Host stand-in: Robolectric's WebView has no provider behind it, so requestFocus answers false
 * and the view never takes focus. This shadow stands for the provider's view delegate, which hands
 * the request back to the view's own focus handling. The test shadow RecordingWebView extends it
 * and is registered for every run in robolectric.properties.
 */
package com.dranedex.tv.host

import android.graphics.Rect
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
open class HostWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    protected fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean =
        view.PrivateAccess().super_requestFocus(direction, previouslyFocusedRect)
}
