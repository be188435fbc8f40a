/*
 * Checks MainActivity under Robolectric: started from the launcher it loads the stored host's home
 * page, and its WebViewClient keeps https links in the page while handing any other link to the
 * system, where the connect link resolves to WidgetSetupActivity. The static open helper is also
 * used by QuickWidgetTest to follow a widget tap into the activity's WebView.
 */
package ir.cyvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts MainActivity with the intent, as a tap or the launcher does; its WebView. */
  static WebView open(Intent i) {
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    // MainActivity passes the WebView itself to setContentView, so it is the first child of
    // android.R.id.content.
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  private String resolved(Intent i) {
    // Asks the package manager which activity would take the intent, so the check goes through the
    // manifest's intent filters and not a class named in the intent.
    return app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
  }

  @Test public void launcherLoadsHomeAndOnlyHttpsLinksStayInThePage() {
    TodayWidget.prefs(app).edit().putString("host", "h.test").apply();
    WebView web = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    assertEquals("https://h.test/", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, "https://h.test/settings"));
    String link = "ir.cyvitra.app://widget-connect?token=t&host=h.test";
    // True means the WebView does not load the link; MainActivity starts an ACTION_VIEW intent
    // with it instead, which the next line picks up.
    assertTrue(client.shouldOverrideUrlLoading(web, link));
    Intent sent = shadowOf(app).getNextStartedActivity();
    assertEquals(link, sent.getDataString());
    assertEquals(WidgetSetupActivity.class.getName(), resolved(sent));
  }
}
