package zenbetix.hofashkelon;

import android.app.Activity;

import org.json.JSONObject;

/** The subject list: rows that show each subject's "name", as the city list does. */
public class SubjectAdapter extends CityListAdapter {

    public SubjectAdapter(Activity activity, JSONObject[] subjects) {
        super(activity, subjects);
    }
}
