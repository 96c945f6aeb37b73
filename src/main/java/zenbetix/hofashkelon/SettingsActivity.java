/*
 * Lets the user edit the stored profile details: first name, last name, phone, email and city.
 * onCreate fills the fields from shared preferences, adds a loading bar and wires the city field
 * to CityActivity. onResume refreshes the city text from preferences. Submit runs saveSettings,
 * which validates the fields, tags the push subscription with the stored city id, saves the other
 * details, shows a confirmation toast and closes.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.onesignal.OneSignal;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SettingsActivity extends AppCompatActivity {

    private Activity activity;
    private LoadingBar loader;

    /**
     * Stops at the first empty required field, in the order first name, last name, phone, city,
     * and shows a toast for that field only. Email is optional.
     */
    private void saveSettings() {

        EditText etFName = this.findViewById(R.id.etFName);
        EditText etLName = this.findViewById(R.id.etLName);
        EditText etPhone = this.findViewById(R.id.etPhone);
        EditText etEmail = this.findViewById(R.id.etEmail);
        EditText etCity = this.findViewById(R.id.etCity);

        String fname = etFName.getText().toString();
        String lname = etLName.getText().toString();
        String phone = etPhone.getText().toString();
        String email = etEmail.getText().toString();
        String town = etCity.getText().toString();

        int len;

        // Only the length is checked, so whitespace-only input passes.
        len = fname.length();
        if(len==0) {
            Toast.makeText(getApplicationContext(), "אנא הזן שם פרטי", Toast.LENGTH_SHORT).show();
            return;
        }

        len = lname.length();
        if(len==0) {
            Toast.makeText(getApplicationContext(), "אנא הזן שם משפחה", Toast.LENGTH_SHORT).show();
            return;
        }

        len = phone.length();
        if(len==0) {
            Toast.makeText(getApplicationContext(), "אנא הזן טלפון", Toast.LENGTH_SHORT).show();
            return;
        }

        len = town.length();
        if(len==0) {
            Toast.makeText(getApplicationContext(), "אנא בחר את היישוב שלך", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = HofUtils.getPrefs(activity);
        // The tag comes from the stored cityId, not from the city text. With no id stored it
        // defaults to 0, so the tag is sent as "0". A stored 12 is sent as "12".
        int cityId = prefs.getInt("cityId",0);

        // tag the push subscription with the chosen city
        OneSignal.sendTag("city", cityId + "");

        // Only name, phone and email are written. The city text is not stored from this form.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fname", fname);
        editor.putString("lname", lname);
        editor.putString("phone", phone);
        editor.putString("email", email);
        editor.commit();

        Toast.makeText(getApplicationContext(), "הפרטים עודכנו בהצלחה!", Toast.LENGTH_SHORT).show();

        // Closes without setting a result, after the toast is queued.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Lets ViewPump intercept inflation so the font configured in onCreate is applied.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shared by the back view and the title.
     */
    public void close() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Installs the global ViewPump with the default font. Here it runs after setContentView.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        Toolbar myToolbar = findViewById(R.id.toolbar);

        final View actionBarView = getLayoutInflater().inflate(R.layout.top_bar2, null);
        myToolbar.addView(actionBarView);
        final TextView title = actionBarView.findViewById(R.id.title);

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


        // Must be set before the preference reads below, the city listener and onResume, all of
        // which use it.
        activity = this;

        // Added to the container and then hidden straight away.
        loader = new LoadingBar(this, "שומר...");
        RelativeLayout con = findViewById(R.id.container);
        con.addView(loader.view);
        loader.hide(false);

        title.setText("פרטים אישיים");

        EditText etFName = this.findViewById(R.id.etFName);
        EditText etLName = this.findViewById(R.id.etLName);
        EditText etPhone = this.findViewById(R.id.etPhone);
        EditText etEmail = this.findViewById(R.id.etEmail);
        EditText etCity = this.findViewById(R.id.etCity);

        SharedPreferences prefs = HofUtils.getPrefs(activity);

        etFName.setText(prefs.getString("fname", ""));
        etLName.setText(prefs.getString("lname", ""));
          etPhone.setText(prefs.getString("phone", ""));
        etEmail.setText(prefs.getString("email", ""));
        etCity.setText(prefs.getString("city", ""));

        // Started without asking for a result. onResume reads the chosen value back from the
        // "city" preference.
        etCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent activity1 = new Intent(activity, CityActivity.class);
                activity1.putExtra("field", "city");
                activity.startActivity(activity1);
            }
        });

        TextView submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first display and again on each return from CityActivity.
        SharedPreferences prefs = HofUtils.getPrefs(activity);

        EditText etCity = this.findViewById(R.id.etCity);
        etCity.setText(prefs.getString("city", ""));
    }
}
