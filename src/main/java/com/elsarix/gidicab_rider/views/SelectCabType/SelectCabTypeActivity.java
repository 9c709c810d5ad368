/*
 * Turns the JSON array in the "data" extra into two parallel lists, cab type ids and names. It
 * shows the names as a single-choice list and pre-checks the row whose id matches the
 * "selected_cab_id" extra. A tap ends the screen with the chosen id and name as its result.
 * Leaving through the up arrow ends it with no result set.
 */
package com.elsarix.gidicab_rider.views.SelectCabType;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the cab types of getCabs, passed as a JSON string in "data", with "selected_cab_id"
 * checked. Tapping one returns RESULT_OK with its "id" (cabtype) and "type" (cab_name).
 */
public class SelectCabTypeActivity extends CoreActivity {

    /**
     * Both lists are kept in the same order, so index i of each describes the same cab; the
     * adapter and the click handler both rely on this.
     */
    private ArrayList<String> cabIds = new ArrayList<>(), cabNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_cab_type);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.select_cab_type_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(context, toolbar);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // A JSONException stops parsing at the failing entry; rows read before it are still
            // listed.
            JSONArray data = new JSONArray(getIntent().getStringExtra("data"));
            for (int i = 0; i < data.length(); i++) {
                JSONObject cab = data.getJSONObject(i);
                cabIds.add(cab.getString("cabtype"));
                cabNames.add(cab.getString("cab_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListView cabTypeLV = findViewById(R.id.cabTypeLV);
        cabTypeLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        cabTypeLV.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, cabNames));
        // No selected_cab_id (first choice) leaves every row unchecked.
        int selected = cabIds.indexOf(getIntent().getStringExtra("selected_cab_id"));
        if (selected >= 0) {
            cabTypeLV.setItemChecked(selected, true);
        }
        cabTypeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("id", cabIds.get(position));
                intent.putExtra("type", cabNames.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves the same way as the system back button, so the caller receives no data.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
