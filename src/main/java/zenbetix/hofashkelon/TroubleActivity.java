/*
 * Edits the profile used by the distress SMS: first name, last name, own phone and up to three
 * contact phones. onCreate fills the form from the shared preferences. Submit runs saveProfile,
 * which checks the required fields, writes all six values under the keys that Trouble2Activity
 * reads, then opens Trouble2Activity and finishes this screen.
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

public class TroubleActivity extends AppCompatActivity {
	/**
	 * Set in onCreate. getPrefs and startActivity in saveProfile use it, so saveProfile must not
	 * run before onCreate.
	 */
	private Activity activity;

	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	public void saveProfile() {
		String fname = ((EditText) findViewById(R.id.etFName)).getText().toString();
		String lname = ((EditText) findViewById(R.id.etLName)).getText().toString();
		String phone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
		String etContactPhone1 = ((EditText) findViewById(R.id.etContactPhone1)).getText().toString();
		String etContactPhone2 = ((EditText) findViewById(R.id.etContactPhone2)).getText().toString();
		String etContactPhone3 = ((EditText) findViewById(R.id.etContactPhone3)).getText().toString();
		// The checks run in order: first name, last name, phone, first contact. Only the first
		// empty field gets a toast, and nothing is saved until all four are filled. Only emptiness
		// is checked; the text is not trimmed or validated as a number.
		if (fname.length() == 0) {
			Toast.makeText(getApplicationContext(), "אנא מלא את שמך הפרטי", Toast.LENGTH_SHORT).show();
		} else {
			if (lname.length() == 0) {
				Toast.makeText(getApplicationContext(), "אנא מלא את שם משפחתך", Toast.LENGTH_SHORT).show();
			} else {
				if (phone.length() == 0) {
					Toast.makeText(getApplicationContext(), "אנא הזן מספר טלפון נייד שלך", Toast.LENGTH_SHORT).show();
				} else {
					if (etContactPhone1.length() == 0) {
						Toast.makeText(getApplicationContext(), "אנא הזן מספר טלפון נייד עבור איש קשר אחד לפחות", Toast.LENGTH_SHORT).show();
					} else {
						// Contacts 2 and 3 are optional and are saved even when empty.
						// ShortenUrlTask skips empty ones when it builds the recipient list.
						SharedPreferences.Editor editor = HofUtils.getPrefs(activity).edit();
						editor.putString("fname", fname);
						editor.putString("lname", lname);
						editor.putString("phone", phone);
						editor.putString("etContactPhone1", etContactPhone1);
						editor.putString("etContactPhone2", etContactPhone2);
						editor.putString("etContactPhone3", etContactPhone3);
						// commit writes synchronously, so the values are stored before
						// Trouble2Activity reads them.
						editor.commit();
						Intent intent = new Intent(getApplicationContext(), Trouble2Activity.class);
						activity.startActivity(intent);
						// Finishing removes the form from the back stack, so back from the alert
						// screen does not return here.
						TroubleActivity.this.finish();
					}
				}
			}
		}
	}

	/**
	 * The activity field must be set before the preferences are read below, since getPrefs is given
	 * it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trouble);
		activity = this;

		// Load font
		ViewPump.Builder builder = ViewPump.builder();
		builder.addInterceptor(
				new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(R.attr.fontPath).build()));
		ViewPump.init(builder.build());

		Toolbar toolbar = findViewById(R.id.toolbar);
		View v = getLayoutInflater().inflate(R.layout.top_bar2, null);
		toolbar.addView(v);
		TextView title = v.findViewById(R.id.title);
		title.setText("לחצן מצוקה");
		View back = v.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TroubleActivity.this.finish();
			}
		});
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TroubleActivity.this.finish();
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TroubleActivity.this.saveProfile();
			}
		});

		// load preferences
		SharedPreferences sp = HofUtils.getPrefs(activity);
		EditText fname = findViewById(R.id.etFName);
		EditText lname = findViewById(R.id.etLName);
		EditText phone = findViewById(R.id.etPhone);
		EditText etContactPhone1 = findViewById(R.id.etContactPhone1);
		EditText etContactPhone2 = findViewById(R.id.etContactPhone2);
		EditText etContactPhone3 = findViewById(R.id.etContactPhone3);
		// Each field falls back to an empty string when its key was never saved, so a first visit
		// shows a blank form.
		fname.setText(sp.getString("fname", ""));
		lname.setText(sp.getString("lname", ""));
		phone.setText(sp.getString("phone", ""));
		etContactPhone1.setText(sp.getString("etContactPhone1", ""));
		etContactPhone2.setText(sp.getString("etContactPhone2", ""));
		etContactPhone3.setText(sp.getString("etContactPhone3", ""));

	}
}
