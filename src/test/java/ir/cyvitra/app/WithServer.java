package ir.cyvitra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.TaskServer;

/** Test base: the planner's stand-in server on a free port, with the day's tasks in a file. */
abstract class WithServer {

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    Path tasks;
    HttpsServer server;

    @Before
    public void startServer() throws Exception {
        tasks = Files.createTempFile("tasks", ".tsv");
        server = TaskServer.start(0, tasks);
    }

    @After
    public void stopServer() throws Exception {
        settle();
        server.stop(0);
    }

    String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** The day's tasks, one line each: token, done (0/1), title. */
    void day(String... lines) throws Exception {
        Files.write(tasks, Arrays.asList(lines));
    }

    /** Waits for TodayWidget.refreshAsync's threads, the only unnamed ones. */
    static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-")) t.join(20000);
        }
    }
}
