/*
 * Shows a searchable list of subjects fetched from the server and returns the one the user taps to
 * the calling screen. onCreate sets up the font, the toolbar, the loading bar and the search
 * listener, then starts SubjectsLoader. Its background step requests the subjects with the stored
 * credentials and copies the "subjects" array into a JSONObject[]. onPostExecute stores that array
 * in the static subjects field and shows it. The search listener filters that field by name and
 * redraws through showSubjects, whose click handler puts the chosen name and id into the result
 * and finishes.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MokedSubjectSub extends AppCompatActivity {

    private LoadingBar loader;
    private Activity activity;
    private ListView listView;
    private static JSONObject[] subjects;
    private static JSONObject[] filteredSubjects;
    private Boolean filtered;
    private String baseUrl;
    private ApiClient apiClient;

    /**
     * Rebuilds the adapter and click listener on every call, so a tapped position always indexes
     * the array now on screen, whether that is the full list or a filtered one. For example, if a
     * filter leaves two items, tapping position 1 returns the second filtered item, not
     * subjects[1].
     */
    private void showSubjects(JSONObject[] subjects) {
        final SharedPreferences prefs = HofUtils.getPrefs(activity);
        listView = findViewById(R.id.listView1);
        listView.setAdapter(new SubjectAdapter(activity, subjects));
        // The listener keeps this array, so a click resolves against the list that was shown, even
        // if the static fields change afterwards.
        final JSONObject[] items = subjects;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SharedPreferences.Editor editor = prefs.edit();
                Intent returnIntent = new Intent();
                // A JSONException here leaves the result unset (cancelled); the screen still closes.
                try {
                    Log.d("string", items[position].getString("name"));
                    // Both values are read with getString, so a numeric id in the JSON arrives in
                    // the "id" extra as its string form.
                    returnIntent.putExtra("name", items[position].getString("name"));
                    returnIntent.putExtra("id", items[position].getString("id"));
                    setResult(RESULT_OK, returnIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editor.commit();
                // Runs whether or not the result was set, so a parse failure still closes the
                // screen.
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrapping the base context lets ViewPump intercept view inflation, which is how the font
        // setup in onCreate reaches this screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the global ViewPump with a Calligraphy interceptor. It gives views a default
        // font and honours the fontPath attribute where a view sets it. This runs before
        // setContentView, so the layout is inflated with it in place.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        setContentView(R.layout.activity_city);

        baseUrl = HofUtils.getApiUrl();

        // Must be set before the LoadingBar below and before showSubjects, both of which use it.
        activity = this;

        Toolbar myToolbar = findViewById(R.id.toolbar);

        // The back view and the title both call finish without setting a result, so the caller
        // gets RESULT_CANCELED.
        final View actionBarView = getLayoutInflater().inflate(R.layout.top_bar2, null);
        myToolbar.addView(actionBarView);
        final TextView title = actionBarView.findViewById(R.id.title);
        title.setText("בחר נושא");

        View back = myToolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        // Shown by SubjectsLoader.onPreExecute and hidden again in its onPostExecute.
        loader = new LoadingBar(activity, "טוען רשימת נושאים");
        RelativeLayout con = findViewById(R.id.container);
        con.addView(loader.view);

        SearchView searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing to show or filter until the list has loaded.
                if (subjects == null) {
                    return false;
                }
                // An empty query restores the full list, and filtered records which array is on
                // screen.
                if (newText.equals("")) {
                    filtered = false;
                    showSubjects(subjects);
                } else {
                    // keep only the subjects whose name contains the typed text
                    List<JSONObject> res = new ArrayList<JSONObject>();
                    for (int i = 0; i < subjects.length; i++) {
                        try {
                            // The match is case-sensitive and can fall anywhere in the name. For
                            // example, "ab" matches "cab" but not "AB".
                            if (subjects[i].getString("name").contains(newText)) {
                                res.add(subjects[i]);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The array is sized to the number of matches. Zero matches gives an empty
                    // array and an empty list.
                    filteredSubjects = new JSONObject[res.size()];
                    res.toArray(filteredSubjects);
                    filtered = true;
                    showSubjects(filteredSubjects);
                }
                // Returning false leaves the SearchView's own handling of the change in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because filtering already happens as the text changes.
                return false;
            }
        });

        // doInBackground ignores the string argument.
        new SubjectsLoader().execute("");
    }

    /**
     * Fetches the subject list off the UI thread; onPostExecute writes it into the static subjects
     * field, which the search listener filters.
     */
    public class SubjectsLoader extends AsyncTask<String, Void, JSONObject[]> {

        /**
         * Before starting background thread
         * Show the loading bar
         */
        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground starts.
            loader.show();
        }

        /**
         * Loading the subjects list
         */
        @Override
        protected JSONObject[] doInBackground(String... args) {

            // Runs off the UI thread and reads baseUrl, so baseUrl must be set in onCreate before
            // execute is called.
            apiClient = new ApiClient();

            // Building Parameters
            HashMap<String, String> params = new HashMap<String, String>();
            // The credentials come from HofUtils and are sent with the GET request as its
            // parameters.
            params.put("userpass", HofUtils.getUserPass());
            params.put("username", HofUtils.getUserName());

            JSONObject json = apiClient.makeHttpRequest(baseUrl + "get_subjects_sub.php",
                    "GET", params);

            Log.d("Create Response", json.toString());
            // Filled locally, so the search never sees a half-filled list. A failed parse, even
            // partway through, is returned as null rather than a list from an earlier load.
            JSONObject[] loaded = null;

            try {
                // Expects a top-level "subjects" array whose elements are objects. A missing key
                // or a non-object element throws, and the method then returns null.
                JSONArray subjectsT = json.getJSONArray("subjects");
                JSONObject[] list = new JSONObject[subjectsT.length()];
                for (int i = 0; i < subjectsT.length(); i++) {
                    list[i] = subjectsT.getJSONObject(i);
                }
                loaded = list;

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("error Response", "1");
            }

            return loaded;

        }

        /**
         * After completing background task
         * Hide the loading bar
         **/
        @Override
        protected void onPostExecute(JSONObject[] subjects) {

            // Runs on the UI thread, so the static field and the list change on the same thread
            // where the search listener reads them.
            loader.hide(true);
            MokedSubjectSub.subjects = subjects;

            // On null nothing is drawn, but the null is still stored, so the search listener keeps
            // returning early.
            if (subjects != null) {
                showSubjects(subjects);

            }
        }
    }
}
