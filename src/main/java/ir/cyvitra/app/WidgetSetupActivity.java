/*
 * Builds its whole screen in code, first saving a widget token if the launching link carries one.
 * onCreate reads the intent, saves the token and host through TodayWidget's preference helpers,
 * then builds the view tree. Building assigns the status and button fields, and refresh reads
 * them, so refresh must come after build. onResume calls refresh again, so the status card and
 * button visibility match the current connection and placement state each time the screen returns.
 */
package ir.cyvitra.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Widget onboarding: if a widget-connect link opened this, it stores the token
 * and host. It then explains the home-screen widgets and lets the user pin
 * either the «کارهای امروز» widget or the «میان‌برها» quick widget.
 */
public class WidgetSetupActivity extends Activity {

  /**
   * These are null until build() runs; refresh() returns early while status is still null.
   */
  private TextView status;
  private Button pin, pinQuick;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // If opened by a widget-connect link, persist the token, for the host already in use.
    Uri u = getIntent() != null ? getIntent().getData() : null;
    // Only the link's host part is checked here, not its scheme.
    if (u != null && "widget-connect".equals(u.getHost())) {
      String tok = u.getQueryParameter("token");
      String host = u.getQueryParameter("host");
      SharedPreferences p = TodayWidget.prefs(this);
      // A token is saved only if it is non-empty and the link's host is absent, empty or equal to
      // the current host. For example, a link naming a different host is ignored and nothing is
      // written.
      if (tok != null && !tok.isEmpty() && (host == null || host.isEmpty()
          || host.equals(TodayWidget.host(this)))) {
        p.edit().putString(TodayWidget.KEY_TOKEN, tok)
            .putString(TodayWidget.KEY_HOST, (host != null && !host.isEmpty()) ? host : "cyvitra.ir").apply();
        // Starts a widget update in the background right after saving, so the widget shows data
        // from the new token.
        TodayWidget.refreshAsync(this, null);
      }
    }
    // Must stay before refresh(), which needs the views created here.
    setContentView(build());
    refresh();
  }

  @Override protected void onResume() { super.onResume(); refresh(); }

  /**
   * Counts only placed TodayWidget instances, not the quick widget. A null id array counts as
   * zero.
   */
  private int placed() {
    int[] ids = AppWidgetManager.getInstance(this)
        .getAppWidgetIds(new ComponentName(this, TodayWidget.class));
    return ids == null ? 0 : ids.length;
  }

  /**
   * Pinning needs both API 26 or later and a launcher that supports pin requests.
   */
  private boolean canPin() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && AppWidgetManager.getInstance(this).isRequestPinAppWidgetSupported();
  }

  private void refresh() {
    if (status == null) return;
    // Picks one of three messages: not connected, connected and placed, or connected but not yet
    // placed. The last message also depends on whether pinning is possible.
    boolean connected = TodayWidget.connected(this);
    if (!connected) {
      status.setText("ویجت هنوز به حسابت وصل نیست.\n\nدر لایف‌روت به «تنظیمات ← ویجت صفحهٔ اصلی» برو و «افزودن ویجت به صفحهٔ اصلی» را بزن.");
    } else if (placed() > 0) {
      status.setText("✅ ویجت وصل است و روی صفحهٔ اصلی است.\n\n" +
          "کارهای امروز هر نیم ساعت خودش به‌روز می‌شود؛ با ⟳ همان لحظه. «+ ثبت سریع» یک کار تازه باز می‌کند.");
    } else {
      status.setText("✅ ویجت به حسابت وصل شد.\n\n"
          + (canPin()
              ? "«گذاشتن روی صفحهٔ اصلی» را بزن."
              : "روی جای خالی صفحهٔ اصلی انگشتت را نگه دار، «ویجت‌ها» را بزن، «لایف‌روت» را پیدا کن و ویجت «کارهای امروز» یا «میان‌برها» را روی صفحه بکش."));
    }
    // The main pin button also requires a connection, but the quick widget button does not. For
    // example, if the app is not connected on a supporting launcher, only the quick widget button
    // is shown.
    pin.setVisibility(connected && canPin() ? View.VISIBLE : View.GONE);
    pinQuick.setVisibility(canPin() ? View.VISIBLE : View.GONE);
  }

  private Button btn(String label, boolean primary, View.OnClickListener l) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(16);
    if (primary) { b.setBackgroundColor(Color.parseColor("#0B6E6E")); b.setTextColor(Color.WHITE); }
    b.setOnClickListener(l);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(10);
    b.setLayoutParams(lp);
    return b;
  }

  /**
   * Converts dp to pixels and rounds. For example, 10 dp at density 2.75 gives 27.5, which rounds
   * to 28 px.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  private View build() {
    ScrollView sv = new ScrollView(this);
    sv.setBackgroundColor(Color.parseColor("#F6F8F7"));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Right-to-left layout keeps the Persian text and the button order aligned to the right.
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    root.setPadding(dp(24), dp(40), dp(24), dp(24));
    sv.addView(root);

    TextView h1 = new TextView(this);
    h1.setText("ویجت صفحهٔ اصلی");
    h1.setTextSize(24);
    h1.setTypeface(Typeface.DEFAULT_BOLD);
    h1.setTextColor(Color.parseColor("#0B6E6E"));
    h1.setGravity(Gravity.START);
    root.addView(h1);

    TextView sub = new TextView(this);
    sub.setText("دو ویجت برای صفحهٔ اصلی گوشی:\n"
        + "• «کارهای امروز»: کارهای امروز بدون باز کردن برنامه، با «+ ثبت سریع».\n"
        + "• «میان‌برها»: تسک تازه، ثبت خرج، ثبت با صدا و تایمر تمرکز با یک لمس.\n"
        + "\n"
        + "انگشتت را روی آیکون لایف‌روت هم نگه داری، همین میان‌برها را می‌بینی.");
    sub.setTextSize(15);
    sub.setTextColor(Color.parseColor("#3D4B49"));
    sub.setPadding(0, dp(8), 0, dp(16));
    sub.setLineSpacing(0, 1.3f);
    root.addView(sub);

    status = new TextView(this);
    status.setTextSize(15);
    status.setTextColor(Color.parseColor("#12201E"));
    status.setLineSpacing(0, 1.35f);
    status.setPadding(dp(16), dp(16), dp(16), dp(16));
    status.setBackgroundColor(Color.WHITE);
    root.addView(status);

    root.addView(pin = btn("گذاشتن روی صفحهٔ اصلی", true, v -> {
      // The version check is repeated here because requestPinAppWidget needs API 26. Null
      // arguments mean no success callback, so the status text changes only on a later refresh.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AppWidgetManager.getInstance(this).requestPinAppWidget(
            new ComponentName(this, TodayWidget.class), null, null);
      }
    }));
    root.addView(pinQuick = btn("گذاشتن «میان‌برها» روی صفحهٔ اصلی", false, v -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AppWidgetManager.getInstance(this).requestPinAppWidget(
            new ComponentName(this, QuickWidget.class), null, null);
      }
    }));
    root.addView(btn("بازگشت به لایف‌روت", false, v -> {
      String host = TodayWidget.host(this);
      // Limiting the intent to this package makes the home link open inside this app. If no
      // activity matches, the error is swallowed and the screen still closes.
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/"));
      i.setPackage(getPackageName());
      try { startActivity(i); } catch (Exception ignored) {}
      finish();
    }));
    return sv;
  }
}
