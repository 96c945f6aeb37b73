/*
 * Sends a distress SMS that carries the user's saved name, a street address for the last known fix
 * and a short tracking link. Each onResume calls refreshLocation, which stores a fix in the
 * location field and starts LookupAddressTask, whose background geocoding writes the static
 * address. The alert button runs sendAlert, which builds a tracking URL and hands it to
 * ShortenUrlTask; that task's onPostExecute composes the text, and sendSms opens the SMS app for
 * up to three saved contacts. Request codes link the round trips: 255 for the location permission,
 * 99 for location settings and 355 for the SMS screen.
 */
package zenbetix.hofashkelon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Trouble2Activity extends AppCompatActivity
		implements LocationListener {
	/**
	 * Set to this in onCreate. fetchLocation reaches LocationManager through it, so it must be set
	 * before the first refreshLocation call in onResume.
	 */
	private Activity activity;
	private LoadingBar progressDialog;
	/**
	 * Latest result of fetchLocation, or null. sendAlert takes lat/lon from it, and ShortenUrlTask
	 * adds the link to the message only when it is non-null.
	 */
	private Location location;
	/**
	 * Boxed and null until the first fetchLocation call. refreshLocation reads it only after
	 * calling fetchLocation, so it is set by then.
	 */
	private Boolean providerAvailable;
	/**
	 * Starts false for each new instance, so a later instance of this screen asks again. After a
	 * denial, this instance only returns null on each refresh.
	 */
	private boolean locationPermissionAsked;
	/**
	 * Static, so every instance shares it and it outlives a finished screen. It starts empty, so
	 * an alert sent before any lookup or refresh carries an empty location.
	 */
	public static String address = "";
	

	/**
	 * targetNumbers is a comma-joined list such as "A,C". It goes both into the smsto: URI and the
	 * "address" extra. The body joins the three parts with single spaces. Request code 355 routes
	 * the SMS app's result to the dialog in onActivityResult.
	 */
	private void sendSms(String targetNumbers, String alertDetails, String location, String refInfo)
	{
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + targetNumbers));
        sendIntent.putExtra("address", targetNumbers);
        sendIntent.putExtra("sms_body", alertDetails + " " + location + " " + refInfo);
        startActivityForResult(sendIntent,355);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Walks up the tree recursively and turns off child and padding clipping on v and each
	 * ViewGroup ancestor. It stops at a view whose parent is null or is not a View, and that
	 * topmost view is left unchanged.
	 */
	public void disableClipOnParents(View v) {
		if (v.getParent() == null) {
			return;
		}

		if (v instanceof ViewGroup) {
			((ViewGroup) v).setClipChildren(false);
			((ViewGroup) v).setClipToPadding(false);
		}

		if (v.getParent() instanceof View) {
			disableClipOnParents((View) v.getParent());
		}
	}

	/**
	 * Returns the last known fix, or null. If fine location is not granted, it asks for it under
	 * code 255, once per screen, and returns null with providerAvailable left true.
	 * providerAvailable is false only when both the GPS and network providers are off.
	 */
	public Location fetchLocation() {
		// Reset on every call, so a false value from an earlier call does not outlive re-enabled
		// providers.
		providerAvailable = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Below API 23 the permission is granted at install time, so the check and the request
			// are skipped.
			if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!locationPermissionAsked) {
					locationPermissionAsked = true;
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							255);
				}
				return null;
			}
		}
		
		Location location = null;
		try {
			LocationManager locationManager = (LocationManager) activity.getApplicationContext()
					.getSystemService("location");
			// getting GPS status
			boolean isGPSEnabled = locationManager.isProviderEnabled("gps");

			// getting network status
			boolean isNetworkEnabled = locationManager.isProviderEnabled("network");

			if (!isGPSEnabled && !isNetworkEnabled) {
				providerAvailable = false;
			} else {
				if (isGPSEnabled) {
					// Updates are requested every 10 ms and 1 m, but onLocationChanged is empty.
					// The returned value therefore comes only from getLastKnownLocation. onPause
					// removes them.
					locationManager.requestLocationUpdates("gps", 10, 1, this);
					Log.d("GPS Enabled", "GPS Enabled");
					if (locationManager != null) {
						location = locationManager.getLastKnownLocation("gps");
					}
				}

				// Fall back to the network provider when GPS gave no location
				if (isNetworkEnabled) {
					// The network provider is queried only when GPS is off or had no cached fix. A
					// GPS fix, even an old one, wins.
					if (location == null) {
						locationManager.requestLocationUpdates("network", 10, 1, this);
						Log.d("Network", "Network");
						if (locationManager != null) {
							location = locationManager.getLastKnownLocation("network");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return location;
	}

	public void finishScreen() {
		Trouble2Activity.this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // 99 marks a return from the location settings screen opened by refreshLocation. The fix
	    // is fetched again in case a provider was turned on.
	    if (requestCode == 99) {
			refreshLocation();
		}
	    else if(requestCode == 355)
	    {
	    	AlertDialog.Builder builder;
	    	DialogInterface.OnClickListener onClickListener;
	    	// Only the title differs between RESULT_OK and every other result. Both listeners are
	    	// empty, so the button just dismisses the dialog.
	    	if (resultCode == RESULT_OK) {
	    		builder = new AlertDialog.Builder(activity);
	    		builder.setTitle("אות המצוקה נשלח בהצלחה!");
	    		onClickListener = new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which) {}
	    		};
	    	}
	    	else
	    	{
	    		builder = new AlertDialog.Builder(activity);
	    		builder.setTitle("אות המצוקה לא נשלח");
	    		onClickListener = new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which) {}
	    		};
	    	}
	    	builder.setPositiveButton("אישור", onClickListener);
	        builder.setIcon(android.R.drawable.ic_dialog_info);
	        builder.show();
	    }
		
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trouble2);
		// Dialogs, toasts and preference reads use this field as their context.
		activity = this;
		// The loading bar lives inside the container layout and starts hidden. ShortenUrlTask
		// shows it in onPreExecute and hides it in onPostExecute.
		progressDialog = new LoadingBar(this, "שולח אות מצוקה...");
		((RelativeLayout) findViewById(R.id.container)).addView(this.progressDialog.view);
		progressDialog.hide(false);

		// Load font
		ViewPump.Builder builder = ViewPump.builder();
		// ViewPump.init sets process-wide state, so the font config set here also applies to
		// screens opened later.
		builder.addInterceptor(
				new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(R.attr.fontPath).build()));
		ViewPump.init(builder.build());

		Toolbar toolbar = findViewById(R.id.toolbar);
		View v = getLayoutInflater().inflate(R.layout.top_bar2, null);
		toolbar.addView(v);
		TextView title = v.findViewById(R.id.title);
		title.setText("לחצן מצוקה");
		View back = toolbar.findViewById(R.id.back);

		// Opens the profile form and finishes this screen. TroubleActivity starts a fresh
		// Trouble2Activity after saving, so the new profile is read from preferences.
		Button btn2 = toolbar.findViewById(R.id.btn2);
		btn2.setVisibility(View.VISIBLE);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TroubleActivity.class);
				startActivity(intent);
				Trouble2Activity.this.finishScreen();
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Trouble2Activity.this.finishScreen();
			}
		});
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Trouble2Activity.this.finishScreen();
			}
		});

	}

	public void onLocationChanged(Location location) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	// 255 answers the request made in fetchLocation. A grant triggers a new refresh. A denial
    	// does nothing, and the address stays at the unknown label set by refreshLocation.
    	if (requestCode == 255) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				refreshLocation();
			}
		} else if (requestCode == 254) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				sendAlert();
			} else {
				Toast.makeText(activity, "לא ניתן לשלוח הודעה על מיקומך", Toast.LENGTH_SHORT).show();
			}
		}
    	
    	
    }
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the SMS app or the permission prompt fetches the
		// fix again.
		refreshLocation();
		Button alert = findViewById(R.id.alert);
		alert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendAlert();
			}
		});
		// Without telephony this second listener replaces the first, so the button only shows a
		// toast and sendAlert is never reached.
		if (!getPackageManager().hasSystemFeature("android.hardware.telephony")) {
			alert.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(activity, "לא ניתן לשלוח SMS ממכשיר זה, ולכן לחצן המצוקה אינו פעיל", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume requests the updates again
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void sendAlert() {
		// Reads the location field and the static address at tap time. If the lookup has not
		// finished yet, an older or empty address is used.
		SharedPreferences sp = HofUtils.getPrefs(activity);
		// The location may still be unknown when the alert is sent
		String latitude = location != null ? String.valueOf(location.getLatitude()) : "";
		String longitude = location != null ? String.valueOf(location.getLongitude()) : "";
		// Example: fname "A" and lname "B" give name=A%20B. With no fix, the URL ends in
		// "&lat=&lon=". The name, phone and address are URL-encoded; the coordinates are plain
		// decimal strings.
		String trackingUrl = HofUtils.getAppUrl() + "alert.php?name=" + Uri.encode(sp.getString("fname", "") + " "
				+ sp.getString("lname", "")) + "&phone=" + Uri.encode(sp.getString("phone", "")) + "&location="
				+ Uri.encode(address) + "&lat=" + latitude + "&lon=" + longitude;
		new ShortenUrlTask().execute(trackingUrl);
	}

	public void refreshLocation() {
		// A null result has two cases. With providerAvailable false, both providers are off and
		// the dialog is shown. Otherwise, such as while the permission prompt is open, only the
		// unknown label is set.
		location = fetchLocation();
		if (location != null) {
			LookupAddressTask lookupAddressTask = new LookupAddressTask(this);
			lookupAddressTask.execute(location);
		} else {
			if (!providerAvailable) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle("לא ניתן לאתר את מיקומך");
				alertBuilder.setMessage(
						"כדי שנוכל לאתר את מיקומך, אנא הפעל את שירותי המיקום.");

				alertBuilder.setPositiveButton("הגדרות שרותי המיקום", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						// Request code 99 brings control back to onActivityResult, which refreshes
						// the location.
						startActivityForResult(myIntent,99);
					}
				});
				alertBuilder.setNegativeButton("סגור", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				alertBuilder.show();
			}
			address = "לא ידוע";
		}
	}

	/**
	 * Runs the Geocoder off the UI thread. It reports its result by writing the static address
	 * directly from doInBackground, not through onPostExecute.
	 */
	private class LookupAddressTask extends AsyncTask<Location, Void, String> {
		Context context;

		public LookupAddressTask(Context context) {
			this.context = context;
		}

		protected String doInBackground(Location... location) {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			String result = null;
			List<Address> addressList = null;
			Location loc = location[0];
			try {
				// Asks for at most one match. The Geocoder may return null or an empty list, and
				// both are handled below.
				addressList = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			} catch (IOException e1) {
				Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
				e1.printStackTrace();
				// On IOException the static address is left as it was. The returned message goes
				// only to onPostExecute, which prints it.
				return "IO Exception trying to get address";
			} catch (IllegalArgumentException e2) {
				result = "Illegal arguments " + Double.toString(loc.getLatitude()) + " , "
						+ Double.toString(loc.getLongitude()) + " passed to address service";
				Log.e("LocationSampleActivity", result);
				e2.printStackTrace();
				return "לא ידוע";
			}

			if ((addressList != null) && (addressList.size() > 0)) {
				Address address = addressList.get(0);
				String retAddress = address.getAddressLine(0);
				if ((address.getLocality() != null) && (!address.getLocality().equals(""))) {
					retAddress = retAddress + ", " + address.getLocality();
				}
				Trouble2Activity.address = retAddress;
				return retAddress;
			} else {
				// No local named address is in scope here, so this sets the outer static field to
				// the unknown label.
				address = "לא ידוע";
				result = "No address found";
			}
			return result;
		}

		protected void onPostExecute(String address) {
			System.out.println(address);
		}
	}

	/**
	 * Posts the long tracking URL to a shortening service as JSON, then builds and opens the SMS
	 * on the UI thread. Each execution handles one URL.
	 */
	private class ShortenUrlTask extends AsyncTask<String, String, String> {
		private String longUrl;

		private ShortenUrlTask() {
		}

		protected String doInBackground(String... params) {
			// Kept in a field so onPostExecute can fall back to the full URL.
			longUrl = params[0];
			// JSONObject.quote wraps the URL in quotes and escapes it, so the body is valid JSON
			// whatever the URL holds.
			String postData = "{\"longUrl\": " + JSONObject.quote(params[0]) + "}";
			HttpURLConnection urlConnection = null;
			URL url = null;
			String resultJson = "";
			try {
				// The endpoint can be overridden through the hofashkelon.shortener system
				// property.
				url = new URL(System.getProperty("hofashkelon.shortener", "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY"));
				urlConnection = (HttpURLConnection) url.openConnection();
				// Each of the connect and read phases may wait up to 40 seconds while the loading
				// bar is shown.
				urlConnection.setReadTimeout(40000);
				urlConnection.setConnectTimeout(40000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/json");
				OutputStream os = urlConnection.getOutputStream();

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(postData);

				writer.flush();
				writer.close();
				os.close();

				int responseCode = urlConnection.getResponseCode();

				// For non-200 responses the error body is read instead. That body has no "id", so
				// the SMS carries the full link.
				InputStream in = responseCode == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream()
						: urlConnection.getErrorStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuffer sb = new StringBuffer();
				String line = "";
				// Lines are joined without separators. This is harmless for JSON, which does not
				// need newlines.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				resultJson = sb.toString();
				return resultJson;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any caught failure returns null, so onPostExecute sends the full URL.
			return null;
		}

		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so it can update the loading bar and
			// start the SMS activity.
			Trouble2Activity.this.progressDialog.hide(true);
			SharedPreferences sp = HofUtils.getPrefs(Trouble2Activity.this.activity);
			// With no answer, or one that is not {"id": ...}, the full link is sent instead, so the
			// alert still goes out.
			String tinyUrl = longUrl;
			if (result != null) {
				try {
					tinyUrl = new JSONObject(result).getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			String detailedMessage = sp.getString("fname", "") + " " + sp.getString("lname", "") + " נמצא במצוקה במקום";


			// The static address is used, even the unknown label or an empty string, followed by a
			// period.
			String location = address + ".";
			String refInfo = "";
			// Without a fix there are no coordinates worth linking, so the details part is left
			// empty.
			if(Trouble2Activity.this.location != null)
			{
				refInfo = " פרטים נוספים: " + tinyUrl;
			}

			// The first contact is always included. Contacts 2 and 3 are appended with a comma
			// only when they are non-empty, so a blank second contact gives "A,C", not "A,,C".
			String targetNumbers = sp.getString("etContactPhone1", "");
			if(!sp.getString("etContactPhone2", "").equals(""))
			{
				targetNumbers+=","+sp.getString("etContactPhone2", "");
			}
			if(!sp.getString("etContactPhone3", "").equals(""))
			{
				targetNumbers+=","+sp.getString("etContactPhone3", "");
			}
			sendSms(targetNumbers, detailedMessage, location, refInfo);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before doInBackground starts, so the bar covers the whole network wait.
			Trouble2Activity.this.progressDialog.show();
		}
	}
}
