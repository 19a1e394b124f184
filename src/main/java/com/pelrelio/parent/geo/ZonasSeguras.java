package com.pelrelio.parent.geo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.PlaceSync;
import com.pelrelio.sync.SyncListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Safe zones of the selected phone. The first row draws a new zone on the map, a zone row edits
 * it; every change is saved through PlaceSync.
 */
public class ZonasSeguras extends AppCompatActivity implements AdapterView.OnItemClickListener,
        SyncListener {
    private ListView listView;
    private ArrayList<GeoItem> zones = new ArrayList<>();
    private int editIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_list);
        ActionBarHelper.setupTitleBar(this, getString(R.string.zonasseguras));
        listView = findViewById(R.id.lista);
        listView.setOnItemClickListener(this);
        reloadZones();
        PlaceSync.requestPlaces(this, PhoneList.SELECTED, false, this);
    }

    private void reloadZones() {
        try {
            zones = new Gson().fromJson(SettingsStore.getInstance(this).getZonesArray(),
                    new TypeToken<ArrayList<GeoItem>>() {}.getType());
        } catch (Exception e) {
            zones = null;
        }
        if (zones == null) zones = new ArrayList<>();
        ArrayList<Elementos> rows = new ArrayList<>();
        rows.add(new Elementos(getString(R.string.addzone), R.drawable.ic_gps_fixed_black_24dp, 2));
        for (GeoItem zone : zones) {
            rows.add(new Elementos(zone.getDescription(), R.drawable.ic_secure_zones, 2));
        }
        listView.setAdapter(new GeoMenuAdapter(this, rows));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, GeoMarcarZonas.class);
        // Row 0 draws a new zone (mode 0); row n edits zones[n-1]. mode is static, so it is set
        // on every start.
        editIndex = position - 1;
        if (editIndex >= 0) {
            GeoMarcarZonas.mode = 1;
            intent.putExtra("direc", zones.get(editIndex));
        } else {
            GeoMarcarZonas.mode = 0;
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            GeoItem zone = data.getParcelableExtra("result");
            // An edit returns a new item, so the zone being edited is replaced by position.
            if (editIndex >= 0 && editIndex < zones.size()) {
                zones.set(editIndex, zone);
            } else {
                zones.add(zone);
            }
            PlaceSync.saveZones(PhoneList.SELECTED, zones);
            reloadZones();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlaceSync.unregister(this);
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onDataChanged() {
        reloadZones();
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onSyncCancelled() {
    }
}
