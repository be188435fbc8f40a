/*
 * Checks WidgetSetupActivity opened by the connect link: a link for the stored host saves the
 * token, refreshes from TaskServer and offers pinning both widgets, while an empty token or
 * another host stores nothing. Views are found by position, so the helpers depend on the order
 * title, text, status, then three buttons.
 */
package ir.cyvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetSetupActivityTest extends WithServer {

  private ActivityController<WidgetSetupActivity> screen;
  private ViewGroup root;

  /** Opens the screen as the connect link does; its views: title, text, status, three buttons. */
  private void openLink(String token) {
    // Lets pin requests succeed in Robolectric, so clicking the pin buttons actually places
    // widgets that placed can count.
    widgets.setRequestPinAppWidgetSupported(true);
    Intent link = new Intent(Intent.ACTION_VIEW,
        Uri.parse("ir.cyvitra.app://widget-connect?token=" + token + "&host=" + host()));
    screen = Robolectric.buildActivity(WidgetSetupActivity.class, link).setup();
    root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    // The content view's one child wraps the column of views; this second getChildAt(0) reaches
    // that column.
    root = (ViewGroup) root.getChildAt(0);
  }

  /**
   * Index 2 in the column is the status line.
   */
  private String status() { return ((TextView) root.getChildAt(2)).getText().toString(); }

  private int placed(Class<?> widget) {
    return AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, widget)).length;
  }

  @Test public void connectLinkStoresTokenRefreshesAndPins() throws Exception {
    day("t\t0\ta");
    // The host is stored first because the second test shows that a link for a host other than the
    // stored one does not save it.
    TodayWidget.prefs(app).edit().putString("host", host()).apply();
    openLink("t");
    settle();
    SharedPreferences p = TodayWidget.prefs(app);
    assertEquals("t", p.getString("token", null));
    assertEquals(host(), p.getString("host", null));
    assertNotNull(p.getString("cache", null));     // the server took the token
    assertTrue(status().startsWith("✅ ویجت به حسابت وصل شد."));

    assertEquals(View.VISIBLE, root.getChildAt(3).getVisibility());
    // Child 3 pins TodayWidget and child 4 pins QuickWidget; each click places one widget.
    root.getChildAt(3).performClick();
    assertEquals(1, placed(TodayWidget.class));
    root.getChildAt(4).performClick();
    assertEquals(1, placed(QuickWidget.class));
    // Pausing and resuming makes the screen build its status again, which now reports the widget
    // as placed.
    screen.pause().resume();
    assertTrue(status().startsWith("✅ ویجت وصل است و روی صفحهٔ اصلی است."));

    // Child 5 opens the app at the host's home page and finishes the setup screen.
    root.getChildAt(5).performClick();
    assertEquals("https://" + host() + "/", shadowOf(app).getNextStartedActivity().getDataString());
    assertTrue(screen.get().isFinishing());
  }

  @Test public void emptyTokenOrForeignHostStoresNothing() {
    openLink("");
    assertFalse(TodayWidget.prefs(app).contains("token"));
    assertFalse(TodayWidget.prefs(app).contains("host"));
    assertTrue(status().startsWith("ویجت هنوز به حسابت وصل نیست."));
    // Without a token the TodayWidget pin button is hidden while the QuickWidget one stays, as
    // QuickWidget reads nothing from the server.
    assertEquals(View.GONE, root.getChildAt(3).getVisibility());
    assertEquals(View.VISIBLE, root.getChildAt(4).getVisibility());
    // The link names the test server's port, which differs from the host in the prefs, so the host
    // is still not stored.
    openLink("t");     // another host
    assertFalse(TodayWidget.prefs(app).contains("host"));
  }
}
