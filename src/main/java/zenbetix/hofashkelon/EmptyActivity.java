/*
 * Loads the URL from the "url" extra into a WebView set up by HofUtils, with no toolbar. The back
 * key steps through the WebView history and closes the activity once none is left.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class EmptyActivity extends AppCompatActivity {

    /**
     * Static, so the URL is shared by all instances and overwritten by each onCreate.
     */
    private static String url;
    private WebView webView;
    private Activity activity;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void navigateBack(){
        // Goes back a page when the history allows, otherwise finishes, as BrowserActivity does.
        if (webView.canGoBack()) {
            this.webView.goBack();
        }
        else {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        this.navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(
                R.layout.activity_empty);

        activity = this;

        // Fonts are configured here through ViewPump, which the context wrapped in
        // attachBaseContext applies when views are inflated.
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        ));
        ViewPump.init(builder.build());

        Intent intent = activity.getIntent();
        url = intent.getStringExtra("url");

        webView = findViewById(R.id.webView);
        // Passes false as the last argument, as MainActivity does.
        HofUtils.setupWebView(webView, activity, false);

        webView.loadUrl(url);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
