/*
 * Lets the user pick one of four incoming-call options and returns the choice to the calling
 * activity. loadOptions builds the rows from SettingsStore values for PhoneList.SELECTED. A click
 * on a row in state 0 sets it to 1, clears the others and disables the list. After 200 ms
 * finishRunnable returns the option code as extra "value" with RESULT_OK and finishes. The codes
 * do not follow row order: rows 0 to 3 give 0, 1, 3 and 2.
 */
package com.pelrelio.parent.conf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.calls.MenuItemAdapter2;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;

public class ConfLlamadasEnt extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private MenuItemAdapter2 menuAdapter;
	private ArrayList<Elementos> items;
	private ListView listView;
	/**
	 * Created with the activity, so the delayed finishRunnable runs on the thread that built it.
	 */
	private Handler handler = new Handler();
	/**
	 * -1 means no choice yet. Once set it blocks every later click and lets finishRunnable return
	 * a result.
	 */
	private int selectedIndex = -1;

	private Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Finishes only when a choice was recorded.
				if (selectedIndex >= 0) {
					Intent intent = new Intent();
					intent.putExtra("value", selectedIndex);
					setResult(RESULT_OK, intent);
					finish();
				}
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Sets every row except index to state 0, so at most the chosen row stays active.
	 */
	private void clearOthers(int index) {
		for (int i = 0; i < items.size(); i++) {
			if (index != i) {
				items.get(i).setState(0);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applied on every finish, including back and up navigation.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onSupportNavigateUp() {
		this.finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf_llamadas_ent);
		try {
			ActionBarHelper.setupTopBar(null, this, getString(R.string.permllamadasent), null);
		} catch (Exception ex) {
			Log.d("Genio", Log.getStackTraceString(ex));
		}
		listView = (ListView) findViewById(R.id.lista);
		items = new ArrayList<Elementos>();
		// The adapter wraps the same list object, so changes made by loadOptions show after
		// notifyDataSetChanged.
		menuAdapter = new MenuItemAdapter2(ConfLlamadasEnt.this, items);
		loadOptions();
		listView.setOnItemClickListener(ConfLlamadasEnt.this);
		listView.setAdapter(menuAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		try {
		    int index = -1;
			if (selectedIndex==-1) {
				// Disabled at once so no row can be tapped during the 200 ms delay; it is enabled
				// again if no option is chosen.
				listView.setEnabled(false);

                //PERMITIR ENTRANTES
                if (items.get(position).getTitle().equals(getString(R.string.permitirentrantes)) && items.get(position).getState()==0) {
                    index = 0;
                    items.get(position).setState(1);
                    clearOthers(position);
                }

                //PERMITIR TODAS ENTRANTES
                if (items.get(position).getTitle().equals(getString(R.string.permitirtodoent)) && items.get(position).getState()==0) {
                    items.get(position).setState(1);
                    clearOthers(position);
                    index = 1;
                }

                //BLOQUEO BY BLACKLIST
                if (items.get(position).getTitle().equals(getString(R.string.bloqueoblacklistent)) && items.get(position).getState()==0) {
                    // The blacklist row returns 3 and the whitelist row returns 2, the reverse of
                    // their list positions.
                    index = 3;
                    items.get(position).setState(1);
                    clearOthers(position);
                }

                //BLOQUEO BY WHITELIST
                if (items.get(position).getTitle().equals(getString(R.string.bloquewhitelistent)) && items.get(position).getState()==0) {
                    index = 2;
                    items.get(position).setState(1);
                    clearOthers(position);
                }

				menuAdapter.notifyDataSetChanged();
                if (index>=0) {
                    selectedIndex = index;
                    // The delay lets the newly active row be drawn before the activity closes.
                    handler.postDelayed(finishRunnable, 200);
                } else {
                    listView.setEnabled(true);
                }
			}
		} catch (Exception ex) {
			Log.d("Genio", Log.getStackTraceString(ex));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			ActionBarHelper.adjustActionBar(this);
		} catch (Exception ex) {
		}
	}

	public void loadOptions() {
		try {

            // Clearing first means a repeated call rebuilds the four rows instead of adding more.
            items.clear();
            // Each row's starting state comes from SettingsStore for the SELECTED phone. Only rows
            // in state 0 can be chosen in onItemClick.
            items.add(new Elementos(getString(R.string.permitirentrantes), R.drawable.received_call, SettingsStore.getInstance(ConfLlamadasEnt.this).getAllowCallsEnt(PhoneList.SELECTED)));
            items.add(new Elementos(getString(R.string.permitirtodoent), R.drawable.black_list, SettingsStore.getInstance(ConfLlamadasEnt.this).getAllowAllEnt(PhoneList.SELECTED)));
            items.add(new Elementos(getString(R.string.bloqueoblacklistent), R.drawable.white_list, SettingsStore.getInstance(ConfLlamadasEnt.this).getBlacklistEntKey(PhoneList.SELECTED)));
            items.add(new Elementos(getString(R.string.bloquewhitelistent), R.drawable.no_call, SettingsStore.getInstance(ConfLlamadasEnt.this).getWhitelistBlockEnt(PhoneList.SELECTED)));
            menuAdapter.notifyDataSetChanged();

		} catch (Exception ex) {
		}
	}

}
