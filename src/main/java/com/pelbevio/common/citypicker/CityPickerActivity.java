/*
 * Loads cities from a local database into a list, narrows them as the search text changes, and
 * finishes with the tapped city as the result. showCities chooses between the full list and a
 * lowercase search, hands the result to the adapter and toggles the empty message. The adapter
 * draws each row with an index letter, which it shows only where the initial differs from the
 * previous row's.
 */
package com.pelbevio.common.citypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.citypicker.db.CityDbManager;
import com.pelbevio.common.citypicker.model.City;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the cities of the city database, filtered by the search box, and returns the one tapped
 * as RESULT_OK with the City in extra {@link #KEY_PICKED_CITY}.
 */
public class CityPickerActivity extends Activity implements View.OnClickListener {

    public static final String KEY_PICKED_CITY = "picked_city";

    /** Request code of the location permission request made for the city lookup. */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 101;

    private CityDbManager dbManager;
    private CityAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citypicker_activity);
        // Created before showCities runs at the end of onCreate, which reads from it.
        dbManager = new CityDbManager(this);

        findViewById(R.id.citypicker_back).setOnClickListener(this);
        emptyView = (TextView) findViewById(R.id.citypicker_empty);
        ListView listView = (ListView) findViewById(R.id.citypicker_list);
        adapter = new CityAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(adapter.getItem(position));
            }
        });
        EditText searchBox = (EditText) findViewById(R.id.citypicker_search);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a box holding only spaces shows every city again.
                showCities(s.toString().trim());
            }
        });
        showCities("");
    }

    private void showCities(String keyword) {
        List<City> cities = TextUtils.isEmpty(keyword) ? dbManager.getAllCities()
                : dbManager.searchCities(keyword.toLowerCase(Locale.ROOT));
        adapter.setCities(cities);
        // The empty message appears whenever the current keyword matches nothing.
        emptyView.setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void pick(City city) {
        Intent data = new Intent();
        data.putExtra(KEY_PICKED_CITY, city);
        // The caller receives RESULT_OK with the City under KEY_PICKED_CITY; leaving through the
        // back button keeps the default canceled result.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.citypicker_back) {
            finish();
        }
    }

    /**
     * Takes the uppercase first letter of the pinyin, or "#" when the pinyin is null or empty;
     * "beijing" gives "B".
     */
    private static String indexLetter(City city) {
        String pinyin = city.getPinyin();
        return TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private class CityAdapter extends BaseAdapter {
        private List<City> cities = new ArrayList<>();

        void setCities(List<City> cities) {
            // Replaces the whole list and redraws the rows.
            this.cities = cities;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public City getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered, and recycled rows are
                // fully reset below.
                convertView = LayoutInflater.from(CityPickerActivity.this).inflate(R.layout.citypicker_item, parent, false);
            }
            City city = getItem(position);
            String letter = indexLetter(city);
            TextView letterView = (TextView) convertView.findViewById(R.id.citypicker_item_letter);
            // The letter heads the first city of each initial.
            boolean firstOfLetter = position == 0 || !letter.equals(indexLetter(getItem(position - 1)));
            letterView.setText(letter);
            // Visibility is set on every bind because a recycled row may come from a position
            // where the letter was shown. Letters group only when the list arrives ordered by
            // initial; an unordered list repeats a letter.
            letterView.setVisibility(firstOfLetter ? View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.citypicker_item_name)).setText(city.getName());
            return convertView;
        }
    }
}
