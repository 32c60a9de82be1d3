/*
 * Static helpers that wrap four platform constructors, returning a fresh surface transaction,
 * tracing config builder, web message or named surface sync group on every call, with no shared
 * state.
 */
package com.google.common.base;

import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.window.SurfaceSyncGroup;

/** Factory methods that construct newer platform API classes. */
public final class Internal$$ExternalSyntheticApiModelOutline0 {

  /** Creates a new empty transaction. */
  public static SurfaceControl.Transaction m() {
    return new SurfaceControl.Transaction();
  }

  public static TracingConfig.Builder m_2() {
    return new TracingConfig.Builder();
  }

  public static WebMessage m(String data, WebMessagePort[] ports) {
    // Hands data and ports to the constructor as given, with no checks here.
    return new WebMessage(data, ports);
  }

  public static SurfaceSyncGroup m(String name) {
    return new SurfaceSyncGroup(name);
  }

  public static void m_3() {}
}
