package ir.cyvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private WebView open(Intent i) {
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  private String resolved(Intent i) {
    return app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
  }

  @Test public void widgetTapLoadsItsPage() {
    TodayWidget.prefs(app).edit().putString("host", "h.test").apply();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    widgets.getViewFor(widgets.createWidget(QuickWidget.class, R.layout.widget_quick))
        .findViewById(R.id.quick_voice).performClick();
    Intent tap = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), resolved(tap));
    assertEquals("https://h.test/?go=voice", shadowOf(open(tap)).getLastLoadedUrl());
  }

  @Test public void launcherLoadsTheStoredHostsHomePage() {
    TodayWidget.prefs(app).edit().putString("host", "h.test").apply();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals("https://h.test/", shadowOf(open(launch)).getLastLoadedUrl());
  }

  @Test public void onlyHttpsLinksStayInThePage() {
    WebView web = open(new Intent(Intent.ACTION_VIEW));
    assertEquals("https://cyvitra.ir/", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, "https://cyvitra.ir/settings"));
    String link = "ir.cyvitra.app://widget-connect?token=t&host=h.test";
    assertTrue(client.shouldOverrideUrlLoading(web, link));
    Intent sent = shadowOf(app).getNextStartedActivity();
    assertEquals(link, sent.getDataString());
    assertEquals(WidgetSetupActivity.class.getName(), resolved(sent));
  }
}
