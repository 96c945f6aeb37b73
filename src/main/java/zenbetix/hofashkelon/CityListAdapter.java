/*
 * Shows JSON items as one-line rows. The framework's simple_list_item_1 row supplies and recycles
 * the TextView, and getView replaces its text with the item's name.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

/** List rows that show each item's "name". */
public class CityListAdapter extends ArrayAdapter<JSONObject> {

    public CityListAdapter(Activity activity, JSONObject[] items) {
        super(activity, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // optString gives an empty string when "name" is missing, so such a row shows blank text.
        row.setText(getItem(position).optString("name"));
        return row;
    }
}
