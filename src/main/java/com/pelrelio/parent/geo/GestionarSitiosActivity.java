package com.pelrelio.parent.geo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.PlaceSync;
import com.pelrelio.sync.SyncListener;

import java.util.ArrayList;

/**
 * Compass sites of the selected phone. The first row adds a site on the map, a site row edits it
 * and a long press deletes it; every change is saved through PlaceSync.
 */
public class GestionarSitiosActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SyncListener {
    private ListView listView;
    private ArrayList<PlaceItem> places = new ArrayList<>();
    private int editIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_list);
        ActionBarHelper.setupTitleBar(this, getString(R.string.gestionarsitios));
        listView = findViewById(R.id.lista);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        reloadPlaces();
        PlaceSync.requestPlaces(this, PhoneList.SELECTED, false, this);
    }

    private void reloadPlaces() {
        places = new PlaceStore(this, PhoneList.SELECTED).getPlaces();
        ArrayList<Elementos> rows = new ArrayList<>();
        rows.add(new Elementos(getString(R.string.addsite), R.drawable.ic_gps_fixed_black_24dp, 2));
        for (PlaceItem place : places) {
            rows.add(new Elementos(place.getName(), R.drawable.ic_location_city_black_24dp, 2));
        }
        listView.setAdapter(new GeoMenuAdapter(this, rows));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, GeoMarcarSitiosActivity.class);
        // Row 0 adds a site; row n edits places[n-1].
        editIndex = position - 1;
        if (editIndex >= 0) {
            intent.putExtra("dire", places.get(editIndex));
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (position == 0) return false;
        new AlertDialog.Builder(this)
                .setMessage(places.get(position - 1).getName())
                .setPositiveButton(R.string.geo_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<PlaceItem> removed = new ArrayList<>();
                        removed.add(places.remove(position - 1));
                        PlaceSync.savePlaces(PhoneList.SELECTED, places, removed);
                        reloadPlaces();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            PlaceItem place = data.getParcelableExtra("result");
            // resultop 1 returns a copy of the edited site, which replaces the one at editIndex.
            if (data.getIntExtra("resultop", 0) == 1 && editIndex >= 0 && editIndex < places.size()) {
                places.set(editIndex, place);
            } else {
                places.add(place);
            }
            PlaceSync.savePlaces(PhoneList.SELECTED, places, new ArrayList<PlaceItem>());
            reloadPlaces();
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
        reloadPlaces();
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onSyncCancelled() {
    }
}
