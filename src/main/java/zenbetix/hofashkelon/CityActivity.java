/*
 * Lets the user pick a city from a list fetched from the API and saves the choice in shared
 * preferences under a key passed in the "field" extra. onCreate builds the toolbar, a loading bar
 * and a search box, then starts CityLoadTask. That task downloads get_cities.php in the background
 * and, back on the UI thread, stores the result in the static cities array and shows it. Typing in
 * the search box rebuilds the list from cities. Tapping a row saves its name and numeric id and
 * closes the screen.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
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

public class CityActivity extends AppCompatActivity {

    private Activity hostActivity;
    private ApiClient apiClient;
    private LoadingBar progressView;

    /**
     * Preference key read from the "field" extra; the id is stored under this key with "Id"
     * appended.
     */
    private String selectedField;

    /**
     * Static, so it is shared by every CityActivity instance; it is null until a load succeeds and
     * is set back to null by a failed load.
     */
    private static JSONObject[] cities;

    private String baseUrl;

    private ListView listView;

    private static JSONObject[] filteredCities;

    private Boolean filtering;

    /**
     * Replaces the adapter on each call; the click listener indexes the same array it was given,
     * so positions match the rows shown, filtered or not.
     */
    private void showCities(final JSONObject[] cities){
        final SharedPreferences prefs = HofUtils.getPrefs(hostActivity);

        listView = findViewById(R.id.listView1);
        listView.setAdapter( new CityListAdapter( hostActivity, cities ) );

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                SharedPreferences.Editor editor = prefs.edit();

                try {
                    Log.d("string", cities[position].getString("name"));
                    editor.putString(selectedField, cities[position].getString("name") );
                    // The id is read as a string and parsed to an int; for example, with field
                    // "city" and a row {"name": "X", "id": "7"}, the two puts store "city" = "X"
                    // and "cityId" = 7.
                    editor.putInt(selectedField + "Id", Integer.parseInt(cities[position].getString("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // commit writes synchronously, so the choice is saved before the activity
                // finishes.
                editor.commit();

                CityActivity.this.finish();

            }

        });
    }

    public class CityLoadTask extends AsyncTask<String, Void, JSONObject[]> {

        @Override
        protected JSONObject[] doInBackground(String... inputs) {

            // Creates the client on the worker thread and keeps it in the activity field.
            apiClient = new ApiClient();

            HashMap<String, String> params = new HashMap<>();

            // Sends a GET with an empty parameter map to the API base URL plus get_cities.php.
            JSONObject jsonObjectCreate = apiClient.makeHttpRequest(baseUrl + "get_cities.php", "GET", params);

            Log.d("Create Response", jsonObjectCreate.toString());

            // Filled locally and published in onPostExecute, so the search never sees a
            // half-filled list; a failed load gives null.
            JSONObject[] loaded = null;

            try {

                // Expects a "cities" array in the response; a missing key or an element that is
                // not an object throws JSONException and leaves loaded null.
                JSONArray cityArray = jsonObjectCreate.getJSONArray("cities");

                JSONObject[] list = new JSONObject[cityArray.length()];

                for (int i = 0; i < cityArray.length(); i++) {

                    list[i] = cityArray.getJSONObject(i);

                }

                loaded = list;

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("error Response", "1");
            }

            return loaded;
        }

        /**
         * Runs on the UI thread after doInBackground, so the static array and the adapter are only
         * set once the load has ended.
         */
        protected void onPostExecute(JSONObject[] result) {

            progressView.hide(true);
            // Assigned even when result is null, so the search handler treats a failed load as not
            // yet loaded.
            cities = result;

            if (result != null) {
                showCities(result);
            }

        }

        protected void onPreExecute() {

            progressView.show();

        }

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        ));
        ViewPump.init(builder.build());

        setContentView(R.layout.activity_city);

        selectedField = getIntent().getStringExtra("field");

        baseUrl = HofUtils.getApiUrl();

        hostActivity = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        View viewToolbar = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(viewToolbar);

        TextView title = viewToolbar.findViewById(R.id.title);

        title.setText("בחר יישוב");

        View back = toolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CityActivity.this.finish();
            }

        });

        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CityActivity.this.finish();
            }

        });

        progressView = new LoadingBar(hostActivity, "טוען רשימת יישובים");

        RelativeLayout container = findViewById(R.id.container);
        container.addView(progressView.view);

        final SearchView searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String p1) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String q) {

                // nothing to show or filter until the list has loaded
                if(cities == null){
                    return false;
                }

                // An empty query shows the full list again.
                if(q.equals("")){
                    filtering = false;
                    showCities(cities);
                } else {

                    List<JSONObject> filteredList = new ArrayList<JSONObject>();
                    for(int i = 0; i < cities.length; i++) {
                        try {
                            // Matching is a case-sensitive substring test on the name; for
                            // example, the query "ka" keeps "Ashka" but not "Kad".
                            if(cities[i].getString("name").contains(q)){
                                filteredList.add(cities[i]);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    filteredCities = new JSONObject[filteredList.size()];
                    filteredList.toArray(filteredCities);

                    filtering = true;

                    showCities(filteredCities);

                }

                // Returning false leaves any default handling of the query change to the
                // SearchView.
                return false;
            }
        });

        CityLoadTask task = new CityLoadTask();
        // The string argument is not read by doInBackground.
        task.execute("");
    }

}
