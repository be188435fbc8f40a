/*
 * Shows today's tasks in a home-screen widget, redrawing from cached JSON at once and refreshing
 * it over HTTPS in the background. Each update or refresh broadcast calls render, which reads the
 * cache, and refreshAsync, whose thread fetches the host's today endpoint with the stored bearer
 * token. A valid 2xx body replaces the cache, and render runs again with any status line fetch
 * returns. One SharedPreferences file holds the host, the token and the cache. A 401 clears the
 * token and cache, so the widget falls back to its not-connected prompt.
 */
package ir.cyvitra.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * «برنامهٔ امروز» روی صفحهٔ اصلی. هر بار بلافاصله کش نمایش داده می‌شود و در یک رشتهٔ پس‌زمینه
 * از ‎/api/widget/today‎ تازه‌سازی می‌گردد (با pendingResult).
 */
public class TodayWidget extends AppWidgetProvider {

    /**
     * Custom broadcast action that the refresh button sends back to this provider, and which
     * onReceive handles itself.
     */
    static final String ACTION_REFRESH = "ir.cyvitra.app.WIDGET_REFRESH";
    static final String KEY_HOST = "host";
    static final String KEY_TOKEN = "token";
    private static final String KEY_CACHE = "cache";

    // ردیف‌های ثابت
    private static final int[] ROWS = {
            R.id.widget_row0, R.id.widget_row1, R.id.widget_row2,
            R.id.widget_row3, R.id.widget_row4, R.id.widget_row5,
    };

    /**
     * All three keys live in this one private preferences file; only this class touches KEY_CACHE,
     * while the host and token keys are package-visible.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("cyvitra.widget", Context.MODE_PRIVATE);
    }

    /** The stored planner host; cyvitra.ir while none is stored. */
    static String host(Context c) {
        return prefs(c).getString(KEY_HOST, "cyvitra.ir");
    }

    /**
     * Only checks that a token is stored, not that it is still valid; a 401 in fetch is what
     * removes it.
     */
    static boolean connected(Context c) {
        return prefs(c).getString(KEY_TOKEN, null) != null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Drawing from the cache first means the widget never waits on the network; the null
        // status adds no status line.
        render(context, null);                         // کش → فوری
        // goAsync keeps the broadcast alive past this return until the thread calls finish.
        refreshAsync(context, goAsync());              // تازه‌سازی
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The refresh action is consumed here and not passed to super, so it never reaches the
        // default update dispatch.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            render(context, "در حال به‌روزرسانی…");
            refreshAsync(context, goAsync());
            return;
        }
        super.onReceive(context, intent);
    }

    /**
     * The application context is captured because the receiver's context is not meant to outlive
     * the broadcast; a null pending skips only the finish call.
     */
    static void refreshAsync(Context context, BroadcastReceiver.PendingResult pending) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                render(app, fetch(app));
            } finally {
                if (pending != null) pending.finish();
            }
        }).start();
    }

    /** واکشی در پس‌زمینه. خروجی: نوار وضعیت موقت، یا null (=موفق / لغو شود). */
    private static String fetch(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String token = p.getString(KEY_TOKEN, null);
        // Without a token nothing is fetched; the following render then shows the connect prompt.
        if (token == null) return null;
        String host = host(ctx);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://" + host + "/api/widget/today").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {  // نشست باطل
                // Removing both entries makes connected false, so render switches to the
                // not-connected message.
                p.edit().remove(KEY_TOKEN).remove(KEY_CACHE).apply();
                return null;
            }
            if (code >= 200 && code < 300) {
                String body = read(conn.getInputStream());
                // Parsing only to validate: a body that is not a JSON object throws into the catch
                // below and the old cache is kept.
                new JSONObject(body);                  // اعتبارسنجی پیش از ذخیره
                p.edit().putString(KEY_CACHE, body).apply();
                return null;
            }
            // Non-2xx, non-401 responses leave the cache untouched and return a retry-later
            // status.
            return "به‌روز نشد؛ کمی بعد دوباره";
        } catch (Exception e) {
            return "اینترنت نیست؛ آخرین وضعیت";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        return bos.toString("UTF-8");
    }

    /** ارقام انگلیسی → فارسی. */
    private static String fa(int v) {
        String s = String.valueOf(v);
        StringBuilder o = new StringBuilder();
        // Each ASCII digit is shifted onto U+06F0..U+06F9, so 12 becomes ۱۲; a minus sign passes
        // through unchanged.
        for (char c : s.toCharArray()) o.append(c >= '0' && c <= '9' ? (char) ('\u06f0' + (c - '0')) : c);
        return o.toString();
    }

    static PendingIntent open(Context c, String path, int req) {
        String host = host(c);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + path));
        // Limiting the view intent to this package keeps links from opening in an external
        // browser.
        i.setPackage(c.getPackageName());              // همان اپ باز شود
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 is shared by head and body, which use the same intent; 2 and 3 keep the
        // add and refresh intents separate.
        return PendingIntent.getActivity(c, req, i, flags());
    }

    private static int flags() {
        // FLAG_IMMUTABLE is only available from API 23, so older versions get FLAG_UPDATE_CURRENT
        // alone.
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    static void render(Context c, String status) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, TodayWidget.class));
        // With no placed widget instances there is nothing to update.
        if (ids == null || ids.length == 0) return;

        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);

        // نقاط ورود
        String home = connected(c) ? "/" : "/?go=widget";
        v.setOnClickPendingIntent(R.id.widget_head, open(c, home, 1));
        v.setOnClickPendingIntent(R.id.widget_body, open(c, home, 1));
        v.setOnClickPendingIntent(R.id.widget_add, open(c, "/?go=add", 2));
        Intent ref = new Intent(c, TodayWidget.class).setAction(ACTION_REFRESH);
        v.setOnClickPendingIntent(R.id.widget_refresh,
                PendingIntent.getBroadcast(c, 3, ref, flags()));

        // پاکسازی ردیف‌ها
        for (int id : ROWS) v.setViewVisibility(id, View.GONE);

        String empty = null;
        String date = "";
        String cache = prefs(c).getString(KEY_CACHE, null);
        if (!connected(c)) {
            empty = "ویجت هنوز به حسابت وصل نیست.\nاین‌جا را بزن و «افزودن ویجت به صفحهٔ اصلی» را بزن.";
        } else if (cache == null) {
            empty = "در حال خواندن کارهای امروز…";
            if (status != null) empty = status;        // نوار وضعیت / بارگذاری جایگزین
        } else {
            try {
                JSONObject o = new JSONObject(cache);
                int total = o.optInt("total");
                int done = o.optInt("done");
                date = o.optString("date");
                // For example done 4, total 9 adds " · ۴ از ۹ انجام شد" after the date.
                if (total > 0) date += " · " + fa(done) + " از " + fa(total) + " انجام شد";
                JSONArray tasks = o.optJSONArray("tasks");
                int shown = 0;
                if (tasks != null) {
                    // At most six rows exist, so a nine-task list shows six.
                    shown = Math.min(tasks.length(), ROWS.length);
                    for (int i = 0; i < shown; i++) {
                        JSONObject t = tasks.getJSONObject(i);
                        boolean d = t.optBoolean("done");
                        v.setTextViewText(ROWS[i], (d ? "✓  " : "○  ") + t.optString("title"));
                        v.setTextColor(ROWS[i], d ? Color.parseColor("#8A9A98") : Color.parseColor("#12201E"));
                        v.setViewVisibility(ROWS[i], View.VISIBLE);
                    }
                }
                // Checks go in order: no tasks, all done, then overflow; with total 9 and shown 6
                // the footer reads three more.
                if (total == 0) {
                    empty = "برای امروز کاری برنامه‌ریزی نشده. با «+ ثبت سریع» اضافه کن.";
                } else if (done == total) {
                    empty = "همهٔ کارهای امروز انجام شد 🎉";
                } else if (total > shown) {
                    empty = "و " + fa(total - shown) + " کار دیگر…";
                }
            } catch (Exception e) {
                empty = "در حال خواندن کارهای امروز…";
            }
            // The status joins the date on a new line, or stands alone when the cache had no date.
            if (status != null) date = date.isEmpty() ? status : date + "\n" + status;
        }
        v.setTextViewText(R.id.widget_date, date);
        v.setViewVisibility(R.id.widget_date, date.isEmpty() ? View.GONE : View.VISIBLE);
        v.setTextViewText(R.id.widget_empty, empty != null ? empty : "");
        v.setViewVisibility(R.id.widget_empty, empty == null ? View.GONE : View.VISIBLE);

        // One RemoteViews is applied to every instance, so all widgets show identical content.
        mgr.updateAppWidget(ids, v);
    }
}
