/*
 * Turns URLs that the app's WebViews try to load into native actions: the dialer, the share
 * dialog, report and profile screens, calendar events, the clipboard, contacts, SMS, push-tag
 * subscriptions, or an in-app browser screen. setupWebView configures a WebView, and its
 * shouldOverrideUrlLoading hands every navigation to openLink, so openLink is the single router
 * for page links. EventFetchTask fetches an event on a background thread and opens the calendar
 * editor with it on the UI thread. Static fields carry the pending file-chooser callback and
 * camera photo path past the startActivityForResult call with request code 1, and user details
 * live in one private preferences file.
 */
package zenbetix.hofashkelon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HofUtils {

    public static ValueCallback<Uri> uploadMessage;
    /**
     * Callback from the most recent file chooser. Each new chooser first resolves the old one with
     * null and then replaces it.
     */
    public static ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Absolute path of the camera photo file, prefixed with "file:". onShowFileChooser sets it.
     */
    public static String imagePath;
    /**
     * Rebuilt on every share link that openLink handles.
     */
    public static ShareDialog shareDialog;

    /**
     * Every preference read or written in this class goes through this one private file, so keys
     * such as fname, phone and moked_hash must be saved under the same name.
     */
    public static SharedPreferences getPrefs(Activity activity) {
        return activity.getSharedPreferences("hashkelonDB", Context.MODE_PRIVATE);
    }

    /**
     * A leading "?app=1" keeps its "?" so later parameters stay valid. For example,
     * "page?app=1&b=2" becomes "page?&b=2", and "page?a=1&app=1" becomes "page?a=1".
     */
    public static String stripAppParam(String url) {
        return url.replace("?app=1", "?").replace("&app=1", "");
    }

    /**
     * Branches are tested in order and the first match wins, so a URL carrying several markers
     * takes the earliest one. Branches that finish the work themselves return early. The others
     * only build an intent, which the final startActivity launches. Anything that matches nothing
     * opens in BrowserActivity.
     */
    public static void openLink(final Activity activity, String url) {
        Intent intent;
        // ACTION_DIAL only fills in the number in the dialer, so no call is placed without the
        // user.
        if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        } else if (url.startsWith("whatsapp://")) {
            url = stripAppParam(url);
            // If no installed app handles the scheme, ActivityNotFoundException is caught and a
            // toast is shown instead of crashing.
            try {
                Log.d("share whatsapp", url);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(activity, "WhatsApp לא מותקנת אפליקציית על המכשיר", Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (url.contains("facebook") && url.contains("sharer")) {

            // The link to share comes from the u query parameter, with app=1 removed the same way
            // stripAppParam does it.
            String sharedUrl = Uri.parse(url).getQueryParameter("u");
            sharedUrl = sharedUrl.replace("?app=1", "?").replace("&app=1", "");

            //sharing on FB-----------------------------------------------
            shareDialog = new ShareDialog(activity);
            // If the native dialog can't show link content, control falls through and the sharer
            // URL itself is opened with ACTION_VIEW.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(sharedUrl))
                        .build();

                shareDialog.show(linkContent);
                return;
            }
            // no share dialog available - open the sharer link itself
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        } else if (url.equals("report") || url.contains("app-report")) {
            // With options=1 a two-item chooser appears. Item 0 goes to openMokedProfile. Item 1
            // calls openLink again with a moked-profile URL that has login=1, which lands in the
            // UserareaActivity branch below.
            if (url.contains("options=1")) {
                final CharSequence[] items = {"דווח על מפגע", "אזור אישי"};

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("מוקד");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            //go to report activity
                            HofUtils.openMokedProfile(activity);

                        } else if (item == 1) {
                            //go to my account
                            HofUtils.openLink(activity, getSiteUrl() + "moked-profile/?app=1&login=1");
                        }
                    }
                });
                builder.show();
            } else {
                HofUtils.openMokedProfile(activity);
            }
            return;
        } else if (url.contains("moked-profile") && url.contains("login=1")) {
            intent = new Intent(activity, UserareaActivity.class);
            activity.startActivity(intent);
            return;
        } else if (url.contains("app-settings")) {
            intent = new Intent(activity, SettingsActivity.class);
        } else if (url.contains("app-red-button")) {
            //Check pre data
            SharedPreferences prefs = getPrefs(activity);
            String fName = prefs.getString("fname", "");
            String phone = prefs.getString("phone", "");
            String contactPhone = prefs.getString("etContactPhone1", "");
            if (fName.equals("") || phone.equals("") || contactPhone.equals("")) {
                intent = new Intent(activity, TroubleActivity.class);
            } else {
                intent = new Intent(activity, Trouble2Activity.class);
            }
            activity.startActivity(intent);
            return;
        } else if (url.contains("moked-call-app")) {
            // Returning without navigating still consumes the link, because
            // shouldOverrideUrlLoading returns true.
            return; //empty action
        } else if (url.contains("get.events.php")) {
            // The id query parameter is passed to EventFetchTask. The network call runs off the UI
            // thread, and the result opens the calendar.
            String id = Uri.parse(url).getQueryParameter("id");
            EventFetchTask eventFetchTask = new HofUtils.EventFetchTask(activity);
            eventFetchTask.execute(id);
            return;
        } else if (url.contains(".pdf") && !url.contains("drive.google.com") && !url.contains("binaapdf=1")) {
            url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
            openLink(activity, url);
            return;
        } else if (url.contains("closeactivity=1")) {
            //close current activity
            activity.finish();
            return;
        } else if (url.contains("blank=1")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        } else if (url.contains("?blank=")) {
            String urlBlank = Uri.parse(url).getQueryParameter("blank");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlBlank));
        } else if (url.contains("waze://")) {
            // If no app handles the scheme, the store page for that app opens instead.
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ex) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                activity.startActivity(intent);
                return;
            }
        } else if (url.contains("copytoclipboard=1")) {
            // The copy_txt parameter is copied. copyToClipboard shows its own toast.
            Uri uri = Uri.parse(url);
            String copyTxt = uri.getQueryParameter("copy_txt");
            copyToClipboard(activity, copyTxt);
            return;
        } else if (url.contains("smssent=1")) {
            Uri uri = Uri.parse(url);
            String mobileNumber = uri.getQueryParameter("sms_to");
            sendSms(activity, mobileNumber);
            return;
        } else if (url.contains("addcontact=1")) {
            // Any parameter that is absent reaches addContact as null, and that field is left
            // empty in the contact editor.
            Uri uri = Uri.parse(url);
            String mobile = uri.getQueryParameter("mobile_txt");
            String name = uri.getQueryParameter("name_txt");
            String email = uri.getQueryParameter("email_txt");
            addContact(activity, name, mobile, email);
            return;
        } else if (url.startsWith("mailto:")) {
            url = stripAppParam(url);
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        } else if (url.startsWith("blank:")) {
            String[] ary = url.split(":", 2);

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ary[1]));
            activity.startActivity(intent);
            return;
        } else if (url.startsWith("geo:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("waze:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.contains("webbrowser=1")) {
            // A URL carrying both webbrowser=1 and empty_browser=1 opens in BrowserActivity, since
            // this test comes first.
            intent = new Intent(activity, BrowserActivity.class);
            intent.putExtra("url", url);
        } else if (url.contains("empty_browser=1")) {
            intent = new Intent(activity, EmptyActivity.class);
            intent.putExtra("url", url);
        } else if (url.contains("app-push")) {
            // key and val are read from the URL, and the device's current tags are fetched
            // asynchronously. The callback may run off the UI thread, which is why every toast is
            // posted through runOnUiThread.
            Uri uri = Uri.parse(url);
            final String key = uri.getQueryParameter("key");
            final String val = uri.getQueryParameter("val");
            Log.d("onesignal", "key: " + key);
            OneSignal.getTags(new OneSignal.GetTagsHandler() {
                @Override
                public void tagsAvailable(JSONObject jsonObject) {
                    // haveKey records whether the tag already exists. When it is missing, or no
                    // tags came back, the tag is sent below with a success toast.
                    boolean haveKey = false;
                    if (jsonObject != null) {
                        try {
                            if (jsonObject.has(key)) {
                                haveKey = true;
                                // For an existing tag, val "0" is sent as an unsubscribe. The same
                                // value already stored only shows a toast and sends nothing. A
                                // different value overwrites the tag.
                                if (val.equals("0")) {
                                    OneSignal.sendTag(key, val);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity.getApplicationContext(), "ביטלת בהצלחה את הרשמתך לקבלת עדכונים בדחיפה בנושא זה", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if (jsonObject.getString(key).equals(val)) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity.getApplicationContext(), "כבר נרשמת בעבר לקבלת עדכונים בדחיפה בנושא זה", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    OneSignal.sendTag(key, val);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity.getApplicationContext(), "נרשמת בהצלחה לקבלת עדכונים בדחיפה עבור נושא זה", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            // haveKey is set before getString runs, so if getString throws, the
                            // !haveKey block is skipped and nothing is sent or shown.
                            Log.d("temp", key);
                            e.printStackTrace();
                        }
                    }

                    if (!haveKey) {
                        OneSignal.sendTag(key, val);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity.getApplicationContext(), "נרשמת בהצלחה לקבלת עדכונים בדחיפה עבור נושא זה", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            return;
        } else {
            intent = new Intent(activity, BrowserActivity.class);
            intent.putExtra("url", url);
        }
        // The one launch point for every branch above that built an intent without returning.
        activity.startActivity(intent);
    }

    public static void copyToClipboard(Context context, String copyTxt) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is only the clip's label. The copied text is copyTxt.
        ClipData clip = ClipData.newPlainText("הועתק", copyTxt);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "הועתק ללוח", Toast.LENGTH_SHORT).show();
    }

    public static void addContact(Context context, String name, String phone, String email) {
        // ACTION_INSERT with the contacts content type opens the contact editor pre-filled, so the
        // user confirms before anything is saved.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        context.startActivity(intent);
    }

    /**
     * The activity's layout must contain swipeContainer, and MainActivity's must also contain
     * splash. updateTitle is unboxed in onPageFinished, so it must be non-null. Configuring the
     * cookies and settings first, then the clients, means the first page load already sees them.
     */
    public static void setupWebView(final WebView webView, final Activity activity, final Boolean updateTitle) {
        // From Lollipop on, third-party cookies are allowed per WebView. Earlier versions only get
        // the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            // For Lollipop 5.0+ Devices
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                //PERMISSIONS: without them the chooser still opens, with files only
                boolean cameraAllowed = false;
                // Only one permission is requested per call: the camera first, then storage. The
                // chooser still opens right away, without the camera option. A later chooser
                // includes the camera once both permissions are granted, or always on devices
                // before M, where no runtime check applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 224);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
                } else {
                    cameraAllowed = true;
                }

                // The previous callback is completed with null before the new one is stored, so an
                // earlier file input is not left waiting.
                if (uploadMessageArray != null) {
                    uploadMessageArray.onReceiveValue(null);
                }
                uploadMessageArray = filePathCallback;

                Intent takePictureIntent = cameraAllowed ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : null;
                // resolveActivity confirms that some app can take the picture, and the camera
                // entry is skipped otherwise.
                if (takePictureIntent != null && takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", imagePath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("ERR", "Image file creation failed", ex);
                    }
                    if (photoFile != null) {
                        imagePath = "file:" + photoFile.getAbsolutePath();
                        // EXTRA_OUTPUT tells the camera app to write the full-size image into the
                        // file just created, whose path imagePath keeps.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        // If the file could not be created, the camera entry is dropped and only
                        // content selection remains.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The camera intent goes into EXTRA_INITIAL_INTENTS, so it appears beside the
                // content pickers in one chooser.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                activity.startActivityForResult(chooserIntent, 1);
                // Returning true tells the WebView that the app handles the chooser and will
                // answer through the stored callback.
                return true;
            }

        });

        // Pulling down reloads the page. The spinner starts immediately because a load is
        // expected, and onPageStarted and onPageFinished switch it on and off afterwards.
        final SwipeRefreshLayout layout = activity.findViewById(R.id.swipeContainer);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        layout.setEnabled(true);
        layout.setRefreshing(true);
        layout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pushes the cookies from this page load to storage, so the session survives for
                // later WebViews.
                CookieSyncManager.getInstance().sync();
                layout.setRefreshing(false);

                if (updateTitle) {
                    activity.setTitle(view.getTitle());
                }

                // Only MainActivity's layout has the splash view that is hidden once the first
                // page finishes.
                if (activity instanceof MainActivity) {
                    activity.findViewById(R.id.splash).setVisibility(View.GONE);
                }
                // Pull-to-refresh is turned off on PDF pages and stays off for this layout
                // afterwards.
                if (url.contains(".pdf")) {
                    layout.setEnabled(false);
                    layout.setRefreshing(false);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                layout.setRefreshing(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(activity, url);
                return true;
            }
        });
    }

    private static File createImageFile() throws IOException {
        // The name is "img_", a timestamp to the second, then a random suffix from createTempFile
        // and ".jpg". This keeps two photos taken in the same second apart. It throws IOException
        // if the Pictures directory can't be written.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Returns "" when no hash has been saved.
     */
    public static String getMokedHash(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        String hash = prefs.getString("moked_hash", "");
        return hash;
    }

    public static void saveMokedHash(Activity activity, String mokedHash) {
        SharedPreferences.Editor editor = getPrefs(activity).edit();
        editor.putString("moked_hash", mokedHash);
        // commit writes synchronously, so a getMokedHash call right after this sees the new value.
        editor.commit();
    }

    public static String getAppUrl() {
        // With getSitePath returning "", the result is the site URL followed by "app/".
        return getSiteUrl() + "app/" + getSitePath();
    }

    //region Main site urls configuration
    public static String getSitePath(){
        return "";
    }
    public static String getSiteUrl(){
        // The hofashkelon.site system property, when set, overrides the built-in base URL.
        return System.getProperty("hofashkelon.site", "https://www.council.example/") + getSitePath();
    }
    public static String getUploadsUrl(){
        return "https://uploads.vendor.example/council.example/";
    }

    public static String getUploadUrl(){
        return "https://uploads.vendor.example/upload.php?folder_name=council.example";
    }

    /**
     * The hofashkelon.api system property, when set, overrides the built-in API base.
     */
    public static String getApiUrl() {  return System.getProperty("hofashkelon.api", "https://hotline.vendor.example/api/");  }

    /**
     * EventFetchTask sends these values as the username and userpass request parameters.
     */
    public static String getUserName(){
        return "YOUR_API_USERNAME";
    }

    public static String getUserPass(){
        return "YOUR_API_PASSWORD";
    }

    public static String getAppToken(){
        return "YOUR_APP_TOKEN";
    }

    //endregion

    public static String getVersion() {
        return "2.0";
    }

    /**
     * All three of fname, lname and phone must be non-empty to go straight to MokedActivity.
     * Otherwise MokedUserActivity opens to collect them. The red-button branch in openLink checks
     * a different set of keys.
     */
    public static void openMokedProfile(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        String fName = prefs.getString("fname", "");
        String lName = prefs.getString("lname", "");
        String phone = prefs.getString("phone", "");

        Intent intent;
        //Check pre data
        if (fName.length() == 0 || lName.length() == 0 || phone.length() == 0) {
            intent = new Intent(activity, MokedUserActivity.class);
        } else {
            //go to report activity
            intent = new Intent(activity, MokedActivity.class);
        }
        activity.startActivity(intent);
    }

    public static void sendSms(Activity activity, String mobileNumber) {
        // The mms-sms type with an address extra opens the messaging app addressed to
        // mobileNumber, with no text and nothing sent automatically.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address", mobileNumber);
        activity.startActivity(intent);
    }


    /**
     * onPreExecute runs on the UI thread and adds a loading view to content_article, so the
     * activity must have that layout. doInBackground fetches the event by id. onPostExecute
     * removes the loading view and opens the calendar editor.
     */
    public static class EventFetchTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Created in onPreExecute and hidden in onPostExecute, so both run on the same instance.
         */
        LoadingBar progressDialog;
        Activity activity;

        protected EventFetchTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // username, userpass and the event id from execute go to get.events.php under
            // getAppUrl() as a GET request.
            ApiClient httpClient = new ApiClient();
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("username", getUserName());
            postParams.put("userpass", getUserPass());
            postParams.put("id", params[0]);

            Log.d("events", "url: " + getAppUrl() + "get.events.php");
            Log.d("events", "id: " + params[0]);

            JSONObject json = httpClient.makeHttpRequest(getAppUrl() + "get.events.php",
                    "GET", postParams);
            Log.d("Create Response", json.toString());
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Hidden before parsing, so the loading view goes away on success and on failure
            // alike.
            progressDialog.hide(true);

            try {
                JSONObject item = json.getJSONObject("item");
                String date = item.getString("e_date");
                String time = item.getString("e_time");

                // An event without a time starts at noon. e_date is joined with the time in
                // "yyyy-MM-dd HH:mm" form for the parse below.
                if (time.equals(""))
                    time = "12:00";

                date += " " + time;

                // The parse uses the device's default time zone. A date in any other format throws
                // ParseException, which the catch below handles.
                long startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime();

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", startTime);
                intent.putExtra("allDay", false);
                // Start and end are the same instant, and the event repeats yearly. The toast
                // appears as soon as the editor opens, before the user saves.
                intent.putExtra("rrule", "FREQ=YEARLY");
                intent.putExtra("endTime", startTime);
                // Html.fromHtml removes markup and decodes entities from the server's name and
                // location fields.
                intent.putExtra("eventLocation", Html.fromHtml(item.getString("e_locationName")).toString());
                intent.putExtra("title", Html.fromHtml(item.getString("e_name")).toString());

                activity.startActivity(intent);

                Toast.makeText(activity, "האירוע נשמר ללוח השנה שלך", Toast.LENGTH_SHORT).show();

            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                Toast.makeText(activity, "לא ניתן לשמור את האירוע ללוח השנה שלך", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading bar shows its message while the request runs, and its view is attached
            // to content_article below.
            progressDialog = new LoadingBar(activity, "טוען את פרטי האירוע...");

            RelativeLayout layout = activity.findViewById(R.id.content_article);
            layout.addView(progressDialog.view);
        }
    }
}
