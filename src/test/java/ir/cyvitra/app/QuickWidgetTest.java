/*
 * Checks that the four quick-widget buttons and the four launcher shortcuts open MainActivity at
 * the same pages, in the order of PAGES. The first test taps each button, follows the started
 * intent into MainActivity with MainActivityTest.open and compares the loaded URL; the second
 * reads the shortcut intents out of R.xml.shortcuts and compares their paths.
 */
package ir.cyvitra.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class QuickWidgetTest {

    /**
     * The order matters: it has to match the buttons array below and the order of the intent tags
     * in the shortcuts file.
     */
    private static final String[] PAGES = {"/?go=add", "/?go=expense", "/?go=voice", "/?go=focus"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buttonsOpenTheirPagesInTheApp() {
        TodayWidget.prefs(app).edit().putString("host", "h.test").apply();
        // Makes starting an activity fail when no activity resolves the intent, so a button whose
        // intent the manifest cannot route breaks the test.
        shadowOf(app).checkActivities(true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View v = widgets.getViewFor(widgets.createWidget(QuickWidget.class, R.layout.widget_quick));
        int[] buttons = {R.id.quick_add, R.id.quick_expense, R.id.quick_voice, R.id.quick_focus};
        for (int i = 0; i < buttons.length; i++) {
            v.findViewById(buttons[i]).performClick();
            // Each click starts one intent; taking it right away keeps it apart from the next
            // button's intent.
            WebView page = MainActivityTest.open(shadowOf(app).getNextStartedActivity());
            assertEquals("https://h.test" + PAGES[i], shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void launcherShortcutsOpenTheSamePagesInTheApp() throws Exception {
        String ns = "http://schemas.android.com/apk/res/android";
        List<String> pages = new ArrayList<>();
        XmlResourceParser x = app.getResources().getXml(R.xml.shortcuts);
        for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
            if (e == XmlPullParser.START_TAG && x.getName().equals("intent")) {
                assertEquals(MainActivity.class.getName(), x.getAttributeValue(ns, "targetClass"));
                pages.add(x.getAttributeValue(ns, "data").replace("https://cyvitra.ir", ""));
            }
        }
        // Comparing whole lists also fails on a missing, extra or reordered shortcut.
        assertEquals(List.of(PAGES), pages);
    }
}
