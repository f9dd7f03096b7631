// Stand-in for Capacitor's BridgeWebChromeClient: the WebView's own chrome client behaviour.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
  public BridgeWebChromeClient(Bridge bridge) {}
}
