package ir.cyvitra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app itself: the planner's page in a WebView. It opens the link that started it, or the
 * stored host's home page from the launcher. Non-https links go to the system, so the
 * widget-connect link reaches WidgetSetupActivity.
 */
public class MainActivity extends Activity {

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("https:")) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        return true;
      }
    });
    setContentView(web);
    Uri u = getIntent().getData();
    web.loadUrl(u != null ? u.toString()
        : "https://" + TodayWidget.host(this) + "/");
  }
}
