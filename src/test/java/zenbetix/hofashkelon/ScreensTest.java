/*
 * Drives the native screens end to end under Robolectric. Activities are started, fields typed and
 * views clicked through small helpers. Results are read from toasts, started intents, saved
 * preferences and the requests the test server records. Tests that need a failing server change
 * the API or shortener system property and restore it in finally, because those properties are
 * global and later tests read them. Background work is awaited with waitFor, except in one test
 * that makes the AsyncTask executor run tasks inline.
 */
package zenbetix.hofashkelon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.CouncilServer;

/** The native screens: settings, city and subject pickers, the call-centre report, the distress button. */
public class ScreensTest extends AppTest {

    /**
     * The application Robolectric creates, used here for permissions, system services and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int field) {
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    private static void click(Activity screen, int view) {
        screen.findViewById(view).performClick();
    }

    @Test
    public void settingsChecksTheFieldsInOrderThenSavesAndTagsTheCity() {
        // Seeds a stored profile so the form must open with these values already filled in.
        prefs().edit().putString("fname", "דנה").putString("city", "ברכיה").putInt("cityId", 2).commit();
        SettingsActivity settings = start(SettingsActivity.class);
        assertEquals("דנה", text(settings, R.id.etFName));
        assertEquals("ברכיה", text(settings, R.id.etCity));

        // An empty first name gives its toast, and filling it moves the error to the last name.
        // This shows the fields are checked in order, and fname keeping its seeded value shows
        // nothing is saved while a check fails.
        type(settings, R.id.etFName, "");
        click(settings, R.id.submit);
        assertEquals("אנא הזן שם פרטי", toast());
        type(settings, R.id.etFName, "נועה");
        click(settings, R.id.submit);
        assertEquals("אנא הזן שם משפחה", toast());
        assertEquals("דנה", prefs().getString("fname", ""));
        assertFalse(settings.isFinishing());

        // The city field opens CityActivity with field=city instead of being typed into.
        click(settings, R.id.etCity);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("city", picker.getStringExtra("field"));

        // With last name and phone filled, the submit saves, shows the success toast and finishes.
        type(settings, R.id.etLName, "כהן");
        type(settings, R.id.etPhone, "0501234567");
        click(settings, R.id.submit);
        assertEquals("הפרטים עודכנו בהצלחה!", toast());
        assertEquals("נועה", prefs().getString("fname", ""));
        assertEquals("0501234567", prefs().getString("phone", ""));
        // The city tag holds the seeded cityId, 2, as a string.
        OneSignal.getTags(tags -> assertEquals("2", tags.optString("city")));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cityPickerListsFiltersAndStoresTheTappedCity() throws Exception {
        // Passes the same field=city extra that the settings screen sends when it opens the
        // picker.
        CityActivity cities = start(CityActivity.class, new Intent(app, CityActivity.class).putExtra("field", "city"));
        ListView list = cities.findViewById(R.id.listView1);
        // The list loads in a background task, so the test waits for an adapter before counting
        // the server's four cities.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("ניצן", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        ((SearchView) cities.findViewById(R.id.search)).setQuery("כרמ", false);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("כרמיה", prefs().getString("city", ""));
        assertEquals(4, prefs().getInt("cityId", 0));
        assertTrue(cities.isFinishing());
    }

    @Test
    public void pickersIgnoreTheSearchWhenTheirListFailedToLoad() {
        // Makes AsyncTasks run inline, so each failed list load has finished before the searches
        // below, with no waitFor needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Points both pickers at a path the server does not answer, so their list loads fail.
        System.setProperty("hofashkelon.api", server.url() + "missing/");
        try {
            for (Activity picker : new Activity[]{start(CityActivity.class), start(MokedSubjectSub.class)}) {
                SearchView search = picker.findViewById(R.id.search);
                // Typing a query and then clearing it both go through the search listener, and
                // neither may build an adapter from the list that never loaded.
                search.setQuery("כ", false);
                search.setQuery("", false);
                assertNull(((ListView) picker.findViewById(R.id.listView1)).getAdapter());
            }
        } finally {
            System.setProperty("hofashkelon.api", server.url() + "api/");
        }
    }

    @Test
    public void reportGoesThroughTheProfileAndTheSubjectToTheServer() throws Exception {
        // Stores cityId 1, which the report later sends.
        prefs().edit().putString("city", "ניצן").putInt("cityId", 1).commit();
        // The report link on the main page opens the profile screen, which asks for a phone before
        // letting the user continue.
        Intent next = follow(start(MainActivity.class), "report");
        assertEquals(MokedUserActivity.class.getName(), next.getComponent().getClassName());
        MokedUserActivity profile = start(MokedUserActivity.class, next);
        type(profile, R.id.etFName, "דנה");
        type(profile, R.id.etLName, "לוי");
        click(profile, R.id.submit);
        assertEquals("אנא הזן טלפון נייד", toast());
        type(profile, R.id.etPhone, "0501234567");
        click(profile, R.id.submit);
        // The report screen is started from the intent the profile screen started.
        MokedActivity report = start(MokedActivity.class, shadowOf(profile).getNextStartedActivity());

        // Counts the reports already received, so this test's report can be found by index even if
        // other tests sent some first.
        int sent = server.reports.size();
        // Submitting with no subject shows a toast and sends nothing.
        click(report, R.id.submit);
        assertEquals("אנא בחר נושא", toast());
        assertEquals(sent, server.reports.size());

        // Tapping the subject field starts the picker for a result, and the test builds that
        // picker itself from the recorded intent.
        click(report, R.id.etSubject);
        ShadowActivity.IntentForResult pick = shadowOf(report).getNextStartedActivityForResult();
        MokedSubjectSub subjects = start(MokedSubjectSub.class, pick.intent);
        ListView list = subjects.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        ((SearchView) subjects.findViewById(R.id.search)).setQuery("פסולת", false);
        list.performItemClick(null, 0, 0);
        assertTrue(subjects.isFinishing());
        // Hands the picker's result code and intent back to the report screen, which runs its
        // onActivityResult and fills the subject field.
        shadowOf(report).receiveResult(pick.intent, shadowOf(subjects).getResultCode(), shadowOf(subjects).getResultIntent());
        assertEquals("פינוי פסולת", text(report, R.id.etSubject));

        click(report, R.id.submit);
        assertEquals("אנא הזן תיאור", toast());
        type(report, R.id.etDescription, "פח מלא ברחוב הראשי");
        // With both fields filled the task posts, and waitFor idles the main looper until
        // onPostExecute closes the screen.
        click(report, R.id.submit);
        waitFor(report::isFinishing);
        Map<String, String> received = server.reports.get(sent);
        // The subject is sent as its id, 12, not its shown name; fname and cityId 1 come from
        // preferences.
        assertEquals("12", received.get("subjectId"));
        assertEquals("פח מלא ברחוב הראשי", received.get("description"));
        assertEquals("דנה", received.get("fname"));
        assertEquals("1", received.get("cityId"));
        assertEquals("הדיווח נשלח בהצלחה", toast());
        // Only the saved hash's length is checked, 32 characters, because its value comes from the
        // server.
        assertEquals(32, prefs().getString("moked_hash", "").length());
    }

    @Test
    public void reportThatFailsToSendStaysOnTheForm() throws Exception {
        MokedActivity report = start(MokedActivity.class);
        // The subject is typed in directly without the picker, which is enough to pass the
        // non-empty check.
        type(report, R.id.etSubject, "פינוי פסולת");
        type(report, R.id.etDescription, "פח מלא");
        System.setProperty("hofashkelon.api", server.url() + "missing/");
        try {
            click(report, R.id.submit);
            // Waits for the failure toast, since the post to the unanswered path brings back no
            // moked_hash.
            waitFor(() -> "שליחת הדיווח נכשלה, אנא נסה שוב".equals(toast()));
        } finally {
            System.setProperty("hofashkelon.api", server.url() + "api/");
        }
        // The form stays open and no hash is saved.
        assertFalse(report.isFinishing());
        assertEquals("", prefs().getString("moked_hash", ""));
    }

    @Test
    public void personalAreaFromTheReportMenuShowsThePageForTheStoredHash() {
        // A stored hash that the personal-area URL must carry.
        prefs().edit().putString("moked_hash", "a1b2").commit();
        MainActivity main = start(MainActivity.class);
        // The options link brings up a report menu, and its item at index 1 opens the personal
        // area.
        follow(main, server.url() + "?app-report&options=1");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        // UserareaActivity sets the url extra before calling its parent's onCreate, and the web
        // view's last loaded URL shows it took effect.
        UserareaActivity area = start(UserareaActivity.class, next);
        assertEquals(server.url() + "moked-profile/?app=1&login=1&hash=a1b2",
                shadowOf((WebView) area.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void distressProfileNeedsAContactThenOpensTheAlertScreen() {
        TroubleActivity form = start(TroubleActivity.class);
        type(form, R.id.etFName, "דנה");
        type(form, R.id.etLName, "לוי");
        type(form, R.id.etPhone, "0500000000");
        // Name and phone are filled but no contact phone is, so the form refuses and saves
        // nothing; fname stays empty.
        click(form, R.id.submit);
        assertEquals("אנא הזן מספר טלפון נייד עבור איש קשר אחד לפחות", toast());
        assertEquals("", prefs().getString("fname", ""));

        // One contact phone is enough: submit then saves it, opens Trouble2Activity and finishes.
        type(form, R.id.etContactPhone1, "0501111111");
        click(form, R.id.submit);
        assertEquals(Trouble2Activity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0501111111", prefs().getString("etContactPhone1", ""));
        assertTrue(form.isFinishing());
        // The main page's red-button link also leads to Trouble2Activity.
        assertEquals(Trouble2Activity.class.getName(),
                follow(start(MainActivity.class), server.url() + "app-red-button/").getComponent().getClassName());
    }

    /** A complete profile, a GPS fix and telephony: what the alert button needs. */
    private void readyForAlert() {
        // Contact 2 is left empty, and the SMS test below expects it to be missing from the
        // recipients.
        prefs().edit().putString("fname", "דנה").putString("lname", "לוי").putString("phone", "0500000000")
                .putString("etContactPhone1", "0501111111").putString("etContactPhone2", "")
                .putString("etContactPhone3", "0503333333").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix's coordinates become the lat and lon parameters at the end of the alert link.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.6);
        fix.setLongitude(34.5);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void alertTextsTheShortLinkToTheContacts() throws Exception {
        readyForAlert();
        Trouble2Activity alert = start(Trouble2Activity.class);
        click(alert, R.id.alert);
        // Waits for the SMS screen to be requested, which only happens after the link has been
        // shortened in the background.
        waitFor(() -> shadowOf(alert).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult sms = shadowOf(alert).getNextStartedActivityForResult();
        assertEquals(355, sms.requestCode);
        // Recipients are contacts 1 and 3 joined by a comma, with the empty contact 2 left out.
        assertEquals("smsto:0501111111,0503333333", sms.intent.getDataString());
        // The server records each long link it shortens, and the newest one's index forms the s/
        // short link at the end of the SMS body.
        int last = server.links.size() - 1;
        // The long link starts with the encoded first name and ends with the fix's coordinates.
        assertTrue(server.links.get(last).startsWith(server.url() + "app/alert.php?name=%D7%93%D7%A0%D7%94%20"));
        assertTrue(server.links.get(last).endsWith("&lat=31.6&lon=34.5"));
        assertTrue(sms.intent.getStringExtra("sms_body").startsWith("דנה לוי נמצא במצוקה במקום "));
        assertTrue(sms.intent.getStringExtra("sms_body").endsWith(" פרטים נוספים: " + server.url() + "s/" + last));

        // Reporting RESULT_OK for the SMS request makes the screen show its success dialog.
        shadowOf(alert).receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertEquals("אות המצוקה נשלח בהצלחה!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void alertWithoutAShortLinkTextsTheFullLink() throws Exception {
        readyForAlert();
        Trouble2Activity alert = start(Trouble2Activity.class);
        // A server started and stopped at once gives a URL where nothing answers.
        CouncilServer gone = new CouncilServer(0);
        gone.stop();
        try {
            // an error page, then no answer at all
            for (String shortener : new String[]{server.url() + "missing", gone.url() + "shorten"}) {
                // Each shortener failure must still lead to an SMS, with the full alert link in
                // place of a short one.
                System.setProperty("hofashkelon.shortener", shortener);
                click(alert, R.id.alert);
                waitFor(() -> shadowOf(alert).peekNextStartedActivityForResult() != null);
                String body = shadowOf(alert).getNextStartedActivityForResult().intent.getStringExtra("sms_body");
                assertTrue(body.contains(" פרטים נוספים: " + server.url() + "app/alert.php?name=%D7%93%D7%A0%D7%94%20"));
                assertTrue(body.endsWith("&lat=31.6&lon=34.5"));
            }
        } finally {
            System.setProperty("hofashkelon.shortener", server.url() + "shorten");
        }
    }

    @Test
    public void alertScreenAsksForLocationOnceAndStopsUpdatesWhilePaused() {
        // GPS is on but location permission is not granted, so starting the screen asks for it.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<Trouble2Activity> screen = Robolectric.buildActivity(Trouble2Activity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(255, asked.requestCode);
        // After a denial, a pause and resume must not ask again, so the last request is still the
        // same object.
        screen.get().onRequestPermissionsResult(255, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause().resume();
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());

        // Once permission is granted, resuming registers one location listener and pausing removes
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.pause().resume();
        assertEquals(1, shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
        screen.pause();
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void alertScreenAsksForLocationAndNeedsTelephony() {
        // Permission is granted but both providers are off, so the screen shows its cannot-locate
        // dialog and sets the static address to the unknown text.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Without telephony, the alert button shows a toast instead of sending.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        Trouble2Activity alert = start(Trouble2Activity.class);
        assertEquals("לא ניתן לאתר את מיקומך",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("לא ידוע", Trouble2Activity.address);

        click(alert, R.id.alert);
        assertEquals("לא ניתן לשלוח SMS ממכשיר זה, ולכן לחצן המצוקה אינו פעיל", toast());
    }
}
