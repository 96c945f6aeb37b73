/*
 * Runs the call-centre report screen. onCreate sets up fonts, the toolbar, a hidden loading
 * overlay and the click handlers. Tapping the subject field opens MokedSubjectSub for a result,
 * whose name fills the field and whose id is kept. Submit checks both fields, then SendReportTask
 * posts the stored profile with the subject id and description. When the answer carries a hash the
 * task saves it and closes the screen; otherwise it shows a failure toast and the screen stays
 * open.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report to the call centre: a subject picked in MokedSubjectSub and a description, sent with the
 * profile stored by MokedUserActivity. The answer's moked hash opens the personal area later.
 */
public class MokedActivity extends AppCompatActivity {

    private Activity activity;
    private LoadingBar loader;
    /**
     * Stays empty until a picker result arrives; the subject field's text is only checked for
     * presence and is never sent.
     */
    private String subjectId = "";

    /** Subject, then description; the first empty one shows a toast and nothing is sent. */
    private void sendReport() {
        EditText etSubject = this.findViewById(R.id.etSubject);
        EditText etDescription = this.findViewById(R.id.etDescription);

        if(etSubject.getText().length()==0) {
            Toast.makeText(getApplicationContext(), "אנא בחר נושא", Toast.LENGTH_SHORT).show();
            return;
        }

        if(etDescription.getText().length()==0) {
            Toast.makeText(getApplicationContext(), "אנא הזן תיאור", Toast.LENGTH_SHORT).show();
            return;
        }

        // The subject goes out by id, not by the shown name, and the post runs off the main
        // thread.
        new SendReportTask().execute(subjectId, etDescription.getText().toString());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends this activity's inflation through ViewPump, so the
        // interceptors registered in onCreate, the font one included, act on its views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void close() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the return from MokedSubjectSub with the picked subject's name and id.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            EditText etSubject = this.findViewById(R.id.etSubject);
            etSubject.setText(data.getStringExtra("name"));
            subjectId = data.getStringExtra("id");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the Calligraphy interceptor with a default font before setContentView, so the
        // layout inflated next already gets it; a view can name its own font through the fontPath
        // attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        setContentView(R.layout.activity_moked);

        activity = this;

        Toolbar myToolbar = findViewById(R.id.toolbar);

        // Inflated with a null parent, so the layout params on top_bar2's root are not applied
        // before the view is added to the toolbar.
        final View actionBarView = getLayoutInflater().inflate(R.layout.top_bar2, null);
        myToolbar.addView(actionBarView);
        final TextView title = actionBarView.findViewById(R.id.title);

        title.setText("דיווח למוקד");

        // Both the back arrow and the title close the screen without sending anything.
        View back = myToolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        title.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                close();
            }
        });

        loader = new LoadingBar(this, "שולח דיווח...");
        RelativeLayout con = findViewById(R.id.container);
        con.addView(loader.view);
        // Hidden without animation so the overlay starts gone and only appears while a report is
        // being sent.
        loader.hide(false);

        findViewById(R.id.etSubject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult checks for.
                activity.startActivityForResult(new Intent(activity, MokedSubjectSub.class), 1);
            }
        });

        TextView submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
    }

    /** Posts the report; args are the subject id and the description. */
    public class SendReportTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the overlay covers the form while
            // the post is in flight.
            loader.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            SharedPreferences prefs = HofUtils.getPrefs(activity);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", HofUtils.getUserName());
            params.put("userpass", HofUtils.getUserPass());
            for (String key : new String[]{"fname", "lname", "phone", "home", "street", "email", "tz", "city"}) {
                // A missing profile field is sent as an empty string, and with no stored city
                // cityId goes out as "0".
                params.put(key, prefs.getString(key, ""));
            }
            params.put("cityId", prefs.getInt("cityId", 0) + "");
            params.put("subjectId", args[0]);
            params.put("description", args[1]);

            // A failed request comes back as a JSON object without moked_hash, so onPostExecute
            // takes its failure branch.
            return new ApiClient().makeHttpRequest(HofUtils.getApiUrl() + "add_report.php", "POST", params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Fades out whether or not the post worked.
            loader.hide(true);

            try {
                // getString throws JSONException when moked_hash is absent, so nothing is saved
                // and the form stays open for another try.
                HofUtils.saveMokedHash(activity, json.getString("moked_hash"));
                Toast.makeText(getApplicationContext(), "הדיווח נשלח בהצלחה", Toast.LENGTH_SHORT).show();
                close();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "שליחת הדיווח נכשלה, אנא נסה שוב", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
