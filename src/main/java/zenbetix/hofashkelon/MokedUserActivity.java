/*
 * Collects the reporter's personal details before a report is made and then moves on to
 * MokedActivity. onCreate fills the fields from shared preferences and wires the city field to
 * open CityActivity. onResume reloads the city from preferences each time the screen returns.
 * Submit runs saveProfile, which checks the required fields, stores the rest, starts MokedActivity
 * and closes this screen.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MokedUserActivity extends AppCompatActivity {

    private Activity activity;

    /**
     * Reads every field fresh from its view. It stops at the first empty required field, checked
     * in this order: first name, last name, phone, city. For example, with both last name and
     * phone empty, only the last-name toast shows and nothing is saved. Home, street, email and tz
     * are optional and are saved even when empty.
     */
    private void saveProfile() {
        EditText etFName = this.findViewById(R.id.etFName);
        EditText etLName = this.findViewById(R.id.etLName);
        EditText etPhone = this.findViewById(R.id.etPhone);
        EditText etHome = this.findViewById(R.id.etHome);
        EditText etStreet = this.findViewById(R.id.etStreet);
        EditText etEmail = this.findViewById(R.id.etEmail);
        EditText etCity = this.findViewById(R.id.etCity);
        EditText etTz = this.findViewById(R.id.etTz);

        String fname = etFName.getText().toString();
        String lname = etLName.getText().toString();
        String phone = etPhone.getText().toString();
        String home = etHome.getText().toString();
        String street = etStreet.getText().toString();
        String email = etEmail.getText().toString();
        String town = etCity.getText().toString();
        String tz = etTz.getText().toString();

        int len;

        // Only the length is checked, so a value of a single space counts as filled.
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
            Toast.makeText(getApplicationContext(), "אנא הזן טלפון נייד", Toast.LENGTH_SHORT).show();
            return;
        }

        len = town.length();
        if(len==0) {
            Toast.makeText(getApplicationContext(), "אנא בחר את היישוב שלך", Toast.LENGTH_SHORT).show();
            return;
        }

        // The city is not written here. The field shows whatever the "city" preference holds.
        SharedPreferences prefs = HofUtils.getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fname", fname);
        editor.putString("lname", lname);
        editor.putString("phone", phone);
        editor.putString("home", home);
        editor.putString("street", street);
        editor.putString("email", email);
        editor.putString("tz", tz);
        // commit writes synchronously, so the values are stored before MokedActivity is started.
        editor.commit();


        // Closing right after the start removes this form from the back stack, so going back from
        // MokedActivity skips it.
        Intent activity1 = new Intent(activity, MokedActivity.class);
        activity.startActivity(activity1);
        close();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Lets ViewPump intercept inflation so the font configured in onCreate is applied.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shared by the back view, the title and saveProfile.
     */
    public void close() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_moked_user);

        // Installs the global ViewPump with the default font and the fontPath attribute. Here it
        // runs after setContentView.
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

        title.setText("דיווח למוקד");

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


        // Must be set before the city listener can fire and before onResume, both of which use it.
        activity = this;

        SharedPreferences prefs = HofUtils.getPrefs(this);

        EditText etFName = this.findViewById(R.id.etFName);
        EditText etLName = this.findViewById(R.id.etLName);
        EditText etPhone = this.findViewById(R.id.etPhone);
        EditText etHome = this.findViewById(R.id.etHome);
        EditText etStreet = this.findViewById(R.id.etStreet);
        EditText etEmail = this.findViewById(R.id.etEmail);
        EditText etCity = this.findViewById(R.id.etCity);
        EditText etTz = this.findViewById(R.id.etTz);

        // Keys that are missing fill the fields with empty strings.
        etFName.setText(prefs.getString("fname", ""));
        etLName.setText(prefs.getString("lname", ""));
        etPhone.setText(prefs.getString("phone", ""));
        etHome.setText(prefs.getString("home", ""));
        etStreet.setText(prefs.getString("street", ""));
        etEmail.setText(prefs.getString("email", ""));
        etCity.setText(prefs.getString("city", ""));
        etTz.setText(prefs.getString("tz", ""));

        // CityActivity is started with startActivity, not for a result. The chosen value is picked
        // up by onResume from the "city" preference.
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
                saveProfile();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs right after onCreate on first display, repeating the city fill, and again on
        // each return from CityActivity.
        SharedPreferences prefs = HofUtils.getPrefs(activity);

        EditText etCity = this.findViewById(R.id.etCity);
        etCity.setText(prefs.getString("city", ""));
    }
}
