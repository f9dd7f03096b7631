package cat.gestioerp.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric: mvn -B -ntp test -Dtest=Arrenca */
@RunWith(RobolectricTestRunner.class)
public class Arrenca {
  @Test public void arrenca() {
    MainActivity act = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    WebView wv = act.getBridge().getWebView();
    System.out.println("Page: " + shadowOf(wv).getLastLoadedUrl());
    System.out.println("User agent: " + wv.getSettings().getUserAgentString());
  }
}
