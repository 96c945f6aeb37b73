package zenbetix.hofashkelon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.CouncilServer;

/** Runs the app under Robolectric with its URL settings pointed at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static CouncilServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CouncilServer(0);
        System.setProperty("hofashkelon.site", server.url());
        System.setProperty("hofashkelon.api", server.url() + "api/");
        System.setProperty("hofashkelon.shortener", server.url() + "shorten");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** On a device the WebView allows CookieSyncManager.getInstance(); Robolectric's shadow asks for this. */
    @Before
    public void allowCookieSync() {
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Follows a link in the page of the given web screen, as a tap in its WebView does. */
    static Intent follow(Activity screen, String url) {
        WebView webView = screen.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Lets background tasks run and their results reach the main thread, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hashkelonDB", Context.MODE_PRIVATE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
