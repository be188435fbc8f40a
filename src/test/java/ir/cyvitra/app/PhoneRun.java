package ir.cyvitra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: the phone's part, with stubs/TaskServer running at -Dhost. Opens the connect link (-Dlink),
 * places both widgets and prints what they show and the page that each tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        TodayWidget.prefs(app).edit().putString("host", System.getProperty("host")).apply();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        show(Robolectric.buildActivity(WidgetSetupActivity.class, link).setup().get().findViewById(android.R.id.content));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int today = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        int quick = widgets.createWidget(QuickWidget.class, R.layout.widget_quick);
        WithServer.settle();
        show(widgets.getViewFor(today));
        show(widgets.getViewFor(quick));
    }

    /** Prints the shown texts and taps what a widget makes tappable. */
    private void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v.getId() != View.NO_ID && v.hasOnClickListeners()) {
            v.performClick();
            Intent page = shadowOf(app).getNextStartedActivity();
            if (page != null) System.out.println("  -> " + page.getDataString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            show(((ViewGroup) v).getChildAt(i));
        }
    }
}
