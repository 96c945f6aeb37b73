/*
 * Robolectric tests for the portal screen, the in-app browser and the routing of links, each
 * starting activities through helpers inherited from AppTest. The tests stand in for the WebView
 * by hand: they call its client's callbacks, set whether it can go back, and then check the
 * intents that come out, the toasts shown and whether the activity is finishing. Expected URLs are
 * built from server.url(), since pages come from the test server rather than the council site.
 * Outside apps are made to exist by registering resolve entries through install, and the push and
 * share libraries are stubs that some assertions rely on.
 */
package zenbetix.hofashkelon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.onesignal.OneSignal;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The portal and the web screens, and where their links lead (HofUtils.openLink). */
public class WebJobsTest extends AppTest {

    /**
     * The Robolectric application shared by every test here, used to reach the package manager,
     * the clipboard and the granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() {
        // commit() writes synchronously, so the city is stored before the splash screen reads it;
        // the 7 comes back as cityId=7 in the portal URL expected below.
        prefs().edit().putInt("cityId", 7).commit();
        // The package's launcher intent must resolve to SplashActivity, so the manifest's launcher
        // entry is checked as well.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("zenbetix.hofashkelon");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = start(SplashActivity.class, launch);
        // The splash screen finishes itself once it has handed off to the next screen.
        assertTrue(splash.isFinishing());

        // MainActivity is started with the exact intent the splash screen sent, so any extras it
        // set reach the main screen unchanged.
        MainActivity main = start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        WebView webView = main.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity shows: " + url);
        // With no alert in the launch, the URL is expected to carry the literal text null as
        // alertId.
        assertEquals(server.url() + "app/?app=1&app_version=2.0&cityId=7&alertId=null", url);
        // The portal load alone opens no other screen, because this launch carries no link.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Robolectric's WebView loads nothing and never calls its client, so onPageFinished is
        // called here to make the splash overlay hide.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With history the back key steps back inside the WebView; without it, the first press
        // only shows a toast and the second one finishes the screen.
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        assertEquals("לחץ פעם נוספת על חזור ליציאה", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deepLinkOpensThePageAndARootLinkOnlyThePortal() {
        // A view intent for a council page is expected to have its path moved onto the test
        // server, with a trailing slash and app=1 added: /news/12 becomes news/12/?app=1.
        SplashActivity splash = start(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.council.example/news/12")));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(server.url() + "news/12/?app=1", next.getStringExtra("link"));
        // Given a link, MainActivity opens it at once in BrowserActivity, passed on as the url
        // extra.
        Intent browser = shadowOf(start(MainActivity.class, next)).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.url() + "news/12/?app=1", browser.getStringExtra("url"));

        // A link to the site root gives an empty link, and then the main screen opens nothing
        // beyond the portal.
        splash = start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.council.example/")));
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals("", next.getStringExtra("link"));
        assertNull(shadowOf(start(MainActivity.class, next)).getNextStartedActivity());

        // A url query parameter on the root is decoded and taken as the link as it stands, with no
        // app=1 added to it.
        splash = start(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.council.example/?url=" + Uri.encode(server.url() + "news/5/?app=1"))));
        assertEquals(server.url() + "news/5/?app=1", shadowOf(splash).getNextStartedActivity().getStringExtra("link"));
    }

    @Test
    public void browserShowsThePageTitleAndGoesBackThenCloses() {
        String url = server.url() + "news/3/?app=1";
        BrowserActivity browser = start(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra("url", url));
        TextView title = browser.findViewById(R.id.title);
        // The title shows a loading placeholder until the page reports that it has finished.
        assertEquals("טוען...", title.getText().toString());
        WebView webView = browser.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // After onPageFinished the title is replaced by whatever title the WebView reports.
        assertEquals(webView.getTitle(), title.getText().toString());

        // The back button steps back while there is history; once there is none, a click on the
        // title closes the browser.
        shadowOf(webView).setCanGoBack(true);
        browser.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        title.performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void linksOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        String page = server.url() + "page/?id=1";
        // A plain page on the server opens in BrowserActivity with its URL unchanged, and
        // webbrowser=1 leads to the same screen.
        assertScreen(BrowserActivity.class, page, follow(main, page));
        assertScreen(BrowserActivity.class, page + "&webbrowser=1", follow(main, page + "&webbrowser=1"));
        // A .pdf link is wrapped in the Google Docs viewer URL, with the file's address appended
        // unencoded after url=.
        assertScreen(BrowserActivity.class, "http://drive.google.com/viewerng/viewer?embedded=true&url=" + server.url() + "a.pdf",
                follow(main, server.url() + "a.pdf"));
        // The settings and red-button paths open their own screens and pass no url extra, so the
        // expected url is null.
        assertScreen(SettingsActivity.class, null, follow(main, server.url() + "app-settings/"));
        assertScreen(TroubleActivity.class, null, follow(main, server.url() + "app-red-button/"));

        // empty_browser=1 opens EmptyActivity, which loads the URL itself and has no toolbar view.
        Intent empty = follow(main, page + "&empty_browser=1");
        assertScreen(EmptyActivity.class, page + "&empty_browser=1", empty);
        EmptyActivity plain = start(EmptyActivity.class, empty);
        assertEquals(page + "&empty_browser=1", shadowOf((WebView) plain.findViewById(R.id.webView)).getLastLoadedUrl());
        assertNull(plain.findViewById(R.id.toolbar));

        // closeactivity=1 starts nothing and finishes the main screen instead.
        assertNull(follow(main, page + "&closeactivity=1"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void phoneAppLinksStartTheirIntents() {
        MainActivity main = start(MainActivity.class);
        // Phone links dial without calling, and mail links become ACTION_SENDTO with the trailing
        // &app=1 removed.
        assertIntent(Intent.ACTION_DIAL, "tel:0501234567", follow(main, "tel:0501234567"));
        assertIntent(Intent.ACTION_SENDTO, "mailto:info@council.example?subject=hi",
                follow(main, "mailto:info@council.example?subject=hi&app=1"));
        assertIntent(Intent.ACTION_VIEW, "geo:31.6,34.5", follow(main, "geo:31.6,34.5"));
        assertIntent(Intent.ACTION_VIEW, "waze:?ll=31.6,34.5", follow(main, "waze:?ll=31.6,34.5"));
        // WhatsApp links also lose the &app=1 that the site appends.
        assertIntent(Intent.ACTION_VIEW, "whatsapp://send?text=hi", follow(main, "whatsapp://send?text=hi&app=1"));
        assertIntent(Intent.ACTION_VIEW, server.url() + "x/?blank=1", follow(main, server.url() + "x/?blank=1"));
        assertIntent(Intent.ACTION_VIEW, "https://example.org/",
                follow(main, server.url() + "x/?blank=" + Uri.encode("https://example.org/")));
        // A blank: prefix is removed and the rest is opened as a view intent.
        assertIntent(Intent.ACTION_VIEW, "tel:0501234567", follow(main, "blank:tel:0501234567"));

        // smssent builds an SMS intent typed for the messaging app, with sms_to placed in the
        // address extra.
        Intent sms = follow(main, server.url() + "x/?smssent=1&sms_to=0501234567");
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0501234567", sms.getStringExtra("address"));
    }

    @Test
    public void missingWhatsappGivesAToastAndMissingWazeTheStore() {
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // apps that are not registered behave as missing.
        shadowOf(app).checkActivities(true);
        // Only the store page for com.waze is made resolvable; neither WhatsApp nor Waze itself
        // is.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")), "store");
        MainActivity main = start(MainActivity.class);

        // Missing WhatsApp starts nothing and only shows a toast, while missing Waze falls back to
        // its store page.
        assertNull(follow(main, "whatsapp://send?text=hi"));
        assertEquals("WhatsApp לא מותקנת אפליקציית על המכשיר", toast());
        assertIntent(Intent.ACTION_VIEW, "market://details?id=com.waze", follow(main, "waze://?ll=31.6,34.5"));
    }

    @Test
    public void copyLinkPutsTheTextOnTheClipboard() {
        // copy_txt is decoded before it is copied, and the link starts no activity.
        assertNull(follow(start(MainActivity.class), server.url() + "x/?copytoclipboard=1&copy_txt=" + Uri.encode("קוד 123")));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("קוד 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("הועתק ללוח", toast());
    }

    @Test
    public void addContactLinkOpensTheContactForm() {
        // addcontact fills the contact insert form from name_txt, mobile_txt and email_txt, with
        // the name decoded from its URL form.
        Intent insert = follow(start(MainActivity.class),
                server.url() + "x/?addcontact=1&name_txt=" + Uri.encode("מוקד") + "&mobile_txt=106&email_txt=moked@council.example");
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
        assertEquals("מוקד", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("106", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("moked@council.example", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void eventLinkSavesTheServedEventToTheCalendar() throws Exception {
        MainActivity main = start(MainActivity.class);
        // The event is fetched from the server in the background, so the test polls with waitFor
        // until an activity is started rather than checking right away.
        follow(main, server.url() + "app/get.events.php?id=1");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("ערב \"שירה בציבור\"", calendar.getStringExtra("title"));
        assertEquals("המרכז הקהילתי", calendar.getStringExtra("eventLocation"));
        // SimpleDateFormat parses in the default time zone, so the app is expected to read the
        // event's start time in that same zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(format.parse("2026-12-20 19:30").getTime(), calendar.getLongExtra("beginTime", 0));
        assertEquals("האירוע נשמר ללוח השנה שלך", toast());

        follow(main, server.url() + "app/get.events.php?id=2");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(format.parse("2026-12-24 12:00").getTime(),
                shadowOf(main).getNextStartedActivity().getLongExtra("beginTime", 0));

        // Id 99 is expected to be absent from events.json, so the server answers {} and the app
        // shows its failure toast and starts nothing.
        follow(main, server.url() + "app/get.events.php?id=99");
        waitFor(() -> "לא ניתן לשמור את האירוע ללוח השנה שלך".equals(toast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void facebookShareHandsOnTheLinkWithoutTheAppParameter() {
        // The u parameter is decoded and has &app=1 removed; the ShareDialog stub passes the link
        // to a system chooser, which is why EXTRA_TEXT is checked.
        Intent chooser = follow(start(MainActivity.class), "https://www.facebook.com/sharer/sharer.php?u="
                + Uri.encode(server.url() + "news/?id=4&app=1"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "news/?id=4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pushLinkSubscribesOnceAndTheZeroValueUnsubscribes() {
        MainActivity main = start(MainActivity.class);
        // Subscribing stores val as the tag value, and the OneSignal stub calls the handler
        // synchronously, so each assertion inside getTags runs before the next line.
        String link = server.url() + "?app-push&key=pushNews&val=5";
        follow(main, link);
        assertEquals("נרשמת בהצלחה לקבלת עדכונים בדחיפה עבור נושא זה", toast());
        OneSignal.getTags(tags -> assertEquals("5", tags.optString("pushNews")));
        // The same key and value again give an already-subscribed toast rather than a second
        // subscription.
        follow(main, link);
        assertEquals("כבר נרשמת בעבר לקבלת עדכונים בדחיפה בנושא זה", toast());

        // val=0 unsubscribes and stores "0"; after that the same link subscribes afresh.
        follow(main, server.url() + "?app-push&key=pushNews&val=0");
        assertEquals("ביטלת בהצלחה את הרשמתך לקבלת עדכונים בדחיפה בנושא זה", toast());
        OneSignal.getTags(tags -> assertEquals("0", tags.optString("pushNews")));
        follow(main, link);
        assertEquals("נרשמת בהצלחה לקבלת עדכונים בדחיפה עבור נושא זה", toast());
    }

    @Test
    public void fileChooserOffersTheCameraOnceAllowedAndHandsThePickedFileToThePage() {
        // Makes a camera app resolvable and creates the public Pictures folder for the photo file
        // to be written into.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        BrowserActivity browser = start(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("url", server.url() + "form/"));
        WebView webView = browser.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> page = files -> picked[0] = files;

        // without the permissions: files only; a cancel tells the page that nothing was picked
        assertTrue(chrome.onShowFileChooser(webView, page, null));
        // Without the permissions the app asks for them with request code 224 and still opens the
        // chooser under request code 1, offering no camera intent.
        assertEquals(224, shadowOf(browser).getLastRequestedPermission().requestCode);
        ShadowActivity.IntentForResult chooser = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(1, chooser.requestCode);
        assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // picked is set to a non-null value first, so the null that follows proves the callback
        // was called with null when the chooser was cancelled.
        picked[0] = new Uri[0];
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        // the camera answers with an intent that has no data: the photo's path goes to the page
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(chrome.onShowFileChooser(webView, page, null));
        chooser = shadowOf(browser).getNextStartedActivityForResult();
        // Once both permissions are granted, the chooser offers the camera as its single initial
        // intent.
        assertEquals(1, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // A camera result with no data makes the page receive the file: URI of the photo path the
        // app prepared.
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertTrue(HofUtils.imagePath.startsWith("file:"));
        assertArrayEquals(new Uri[]{Uri.parse(HofUtils.imagePath)}, picked[0]);

        assertTrue(chrome.onShowFileChooser(webView, page, null));
        chooser = shadowOf(browser).getNextStartedActivityForResult();
        // A result that carries data passes that URI on as it stands, after which the pending
        // callback is cleared.
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/7")}, picked[0]);
        assertNull(HofUtils.uploadMessageArray);
    }

    /**
     * Registers a made-up activity named <package>.Main as the handler for the intent, so it
     * resolves through the shadow package manager.
     */
    private void install(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * A null url checks that no url extra was put on the intent.
     */
    private static void assertScreen(Class<?> screen, String url, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
