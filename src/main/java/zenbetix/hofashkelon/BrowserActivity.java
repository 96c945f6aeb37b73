/*
 * Shows one URL, taken from the "url" extra, in a WebView under a custom toolbar. Back navigation
 * walks the WebView history before closing the screen. The toolbar's back button, its title and
 * the system back key all go through navigateBack. setTitle copies each title into the toolbar.
 * onActivityResult passes picked or captured files back to the page through the shared callbacks
 * kept in HofUtils.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; navigateBack and onBackPressed read it, so they rely on onCreate
     * having run.
     */
    private WebView webView;
    private Activity activity;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the ViewPump interceptor configured in onCreate can apply
        // fonts when views are inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /***
     * when pressing the back button or clicking on the back button in the toolbar this is what is happening
     */
    public void navigateBack(){
        // Steps back one page while the WebView still has history, so the activity only closes
        // from the first page loaded.
        if (webView.canGoBack()) {
            this.webView.goBack();
        }
        else {
            this.finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("temp", "temp");
        super.onActivityResult(requestCode, resultCode, intent);
        // From Lollipop on, the array callback in HofUtils is answered; older releases use the
        // single-Uri callback in the else branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // Request code 1 is the only code read as a file result here; with any other code
                // the array callback still receives null below.
                if (requestCode == 1) {
                    if (null == HofUtils.uploadMessageArray) {
                        return;
                    }
                    // With no returned intent, the path saved in HofUtils.imagePath, if set,
                    // becomes the single result.
                    if (intent == null) {
                        // If there is not data, then we may have taken a photo
                        if (HofUtils.imagePath != null) {
                            results = new Uri[]{Uri.parse(HofUtils.imagePath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else if (HofUtils.imagePath != null) {
                            // a camera app may return an intent without data once the photo is saved
                            results = new Uri[]{Uri.parse(HofUtils.imagePath)};
                        }
                    }
                }
            }
            // null tells the page that nothing was picked, so its file input works again
            if (HofUtils.uploadMessageArray != null) {
                HofUtils.uploadMessageArray.onReceiveValue(results);
            }
            // Cleared after use so a later result cannot deliver a second value to a callback that
            // has already been answered.
            HofUtils.uploadMessageArray = null;

            } else {
            if (requestCode == 1) {
                if (null == HofUtils.uploadMessage) {
                    return;
                }
                // A cancelled pick or a missing intent gives null, which still answers and
                // releases the callback.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                HofUtils.uploadMessage.onReceiveValue(result);
                HofUtils.uploadMessage = null;
            }
        }

    }

    @Override
    public void onBackPressed() {
        this.navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        activity = this;

        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        ));
        ViewPump.init(builder.build());

        toolbar = findViewById(R.id.toolbar);
        // Inflated with no parent and then added to the toolbar, so the back and title views are
        // looked up through the toolbar.
        View viewToolbar = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(viewToolbar);

        final TextView title = toolbar.findViewById(R.id.title);

        toolbar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateBack();
            }

        });

        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateBack();
            }

        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // Placeholder title, shown until setTitle replaces it.
        title.setText("טוען...");

        webView = findViewById(R.id.webView);
        // The third argument is true here, while EmptyActivity and MainActivity pass false.
        HofUtils.setupWebView(webView, activity, true);

        webView.loadUrl(url);

    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // A null or empty title finishes the activity.
        if (title == null || title.equals("")) { this.finish(); }

        // The title view is found through the toolbar field, so this needs onCreate to have run
        // first.
        TextView textView =  toolbar.findViewById(R.id.title);
        textView.setText(title);
    }

}
