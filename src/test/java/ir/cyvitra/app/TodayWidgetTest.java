/*
 * Checks TodayWidget against TaskServer: a connected widget shows today's tasks, a refresh keeps
 * or drops the cached list depending on how the server answers, and taps open MainActivity at the
 * right pages. Each test writes the day's tasks with day, stores token and host with connect, then
 * places the widget; settle waits for the background refresh before any view is read, and a widget
 * placed without connect shows the HINT text.
 */
package ir.cyvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest extends WithServer {

    private static final String HINT = "ویجت هنوز به حسابت وصل نیست.";
    private int id;

    /**
     * Stores what the connect link would store; the host is the port that this test's server took.
     */
    private void connect(String token) {
        TodayWidget.prefs(app).edit().putString("token", token).putString("host", host()).apply();
    }

    private void place() throws Exception {
        id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        settle();
    }

    /** The text that the placed widget shows in a view, or null while the view is hidden. */
    private String text(int view) {
        TextView t = widgets.getViewFor(id).findViewById(view);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private void tap(int view) {
        widgets.getViewFor(id).findViewById(view).performClick();
        // Runs what the click posted to the main looper, so a refresh it triggers has started
        // before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String opened(int view) {
        tap(view);
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsTodaysTasksFromTheServer() throws Exception {
        // Eight tasks for token t with three done (a, c, f); the widget's rows end at widget_row5
        // with f, the date line counts 3 of 8, and widget_empty carries the overflow of 2 for g
        // and h.
        day("t\t1\ta", "t\t0\tb", "t\t1\tc", "t\t0\td", "t\t0\te", "t\t1\tf", "t\t0\tg", "t\t0\th");
        connect("t");
        place();
        assertEquals("✓  a", text(R.id.widget_row0));
        assertEquals("○  b", text(R.id.widget_row1));
        assertEquals("✓  f", text(R.id.widget_row5));
        assertEquals(LocalDate.now() + " · ۳ از ۸ انجام شد", text(R.id.widget_date));
        assertEquals("و ۲ کار دیگر…", text(R.id.widget_empty));
    }

    @Test
    public void refreshUpdatesOrKeepsOrDropsTheCache() throws Exception {
        day("t\t0\ta");
        connect("t");
        place();
        // Expected date line while the one task is not done.
        String date = LocalDate.now() + " · ۰ از ۱ انجام شد";

        // ⟳ shows "updating…" while the server waits on its data file, a pipe, then the new list.
        Files.delete(tasks);
        // With the data file replaced by a named pipe, the server's read blocks until day writes
        // into it, so the widget stays in its updating state long enough to assert it; this needs
        // a system with mkfifo.
        new ProcessBuilder("mkfifo", tasks.toString()).start().waitFor();
        tap(R.id.widget_refresh);
        assertEquals(date + "\nدر حال به‌روزرسانی…", text(R.id.widget_date));
        // Writing into the pipe releases the waiting server, now with a marked done, so the count
        // becomes 1 of 1.
        day("t\t1\ta");
        settle();
        date = LocalDate.now() + " · ۱ از ۱ انجام شد";
        assertEquals(date, text(R.id.widget_date));
        assertEquals("همهٔ کارهای امروز انجام شد 🎉", text(R.id.widget_empty));

        Files.delete(tasks);                           // the server answers 500
        tap(R.id.widget_refresh);
        settle();
        // After a failed refresh the date line keeps the last count and adds a second line, and
        // the cached row a is still shown.
        assertEquals(date + "\nبه‌روز نشد؛ کمی بعد دوباره", text(R.id.widget_date));
        assertEquals("✓  a", text(R.id.widget_row0));

        server.stop(0);                                // no connection
        tap(R.id.widget_refresh);
        settle();
        assertEquals(date + "\nاینترنت نیست؛ آخرین وضعیت", text(R.id.widget_date));
        assertEquals("✓  a", text(R.id.widget_row0));

        // A new server gets a new port, so connect stores that host again; the file now holds only
        // the token other, so t gets a 401.
        server = TaskServer.start(0, tasks);           // 401: the server doesn't know the token
        day("other\t0\ta");
        connect("t");
        tap(R.id.widget_refresh);
        settle();
        // On a 401 the widget drops both token and cache, hides the rows and shows the unconnected
        // hint.
        assertNull(TodayWidget.prefs(app).getString("token", null));
        assertNull(TodayWidget.prefs(app).getString("cache", null));
        assertTrue(text(R.id.widget_empty).startsWith(HINT));
        assertNull(text(R.id.widget_row0));
    }

    @Test
    public void tapsOpenTheAppAtItsPages() throws Exception {
        shadowOf(app).checkActivities(true);
        place();
        assertTrue(text(R.id.widget_empty).startsWith(HINT));
        // Without a token the body tap goes to the fixed cyvitra.ir page rather than to the stored
        // host.
        assertEquals("https://cyvitra.ir/?go=widget", opened(R.id.widget_body));

        day("t\t0\ta");
        connect("t");
        // Placing again creates a second widget; id now refers to the connected one.
        place();
        assertEquals("https://" + host() + "/", opened(R.id.widget_head));
        assertEquals("https://" + host() + "/", opened(R.id.widget_body));
        assertEquals("https://" + host() + "/?go=add", opened(R.id.widget_add));
    }
}
