/*
 * Loads the site's app page in a WebView and adds the app version, the saved city id and an alert
 * id from the launch intent as query parameters. Any non-empty "link" extra is opened through
 * HofUtils. The back key first walks the WebView history; on the first page it asks for a second
 * press within two seconds before leaving.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MainActivity extends AppCompatActivity {

    private static String baseUrl;
    private WebView webView;
    private Activity activity;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Set by the first back press on the first page and cleared two seconds later by a posted
     * Runnable.
     */
    private boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            this.webView.goBack();
        } else {
            if (!backPressedOnce) {
                backPressedOnce = true;
                Toast.makeText(this, "לחץ פעם נוספת על חזור ליציאה", Toast.LENGTH_SHORT).show();
                // The Handler uses the looper of the thread that calls onBackPressed, so the reset
                // runs on that same thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            } else {
               // A second press inside the two-second window falls through to the default back
               // behaviour, which finishes the activity.
               super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        baseUrl = HofUtils.getSiteUrl();

        activity = this;

        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        ));
        ViewPump.init(builder.build());

        SharedPreferences mPreferences = HofUtils.getPrefs(activity);

        Intent intent = activity.getIntent();

        webView = findViewById(R.id.webView);
        HofUtils.setupWebView(webView, activity, false);

        // cityId defaults to 0 when no city has been saved; for example, version "1.2" and city id
        // 7 give "app/?app=1&app_version=1.2&cityId=7&alertId=" followed by the extra.
        webView.loadUrl(baseUrl + "app/?app=1&app_version=" + HofUtils.getVersion() + "&cityId=" + mPreferences.getInt("cityId", 0) + "&alertId=" + intent.getStringExtra("alertId"));

        String link = intent.getStringExtra("link");

        // The link is opened after the main page load has been started, so both are requested in
        // the same onCreate.
        if (link != null && !link.equals("")) {
            HofUtils.openLink(activity, link);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
