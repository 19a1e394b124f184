/*
 * Lets the user pick one of four outgoing-call options and hands the choice back to the caller.
 * Rows come from SettingsStore values for PhoneList.SELECTED. A click on an inactive row makes it
 * the only active one and disables the list. finishRunnable then runs after 200 ms and returns the
 * code in extra "value" with RESULT_OK. Row positions 0 to 3 map to codes 0, 1, 3 and 2.
 * selectedIndex stays -1 until a choice is made, and after that it ignores all clicks.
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

public class ConfLlamadasSal extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private MenuItemAdapter2 menuAdapter;
	private ArrayList<Elementos> items;
	private ListView listView;
	private Handler handler = new Handler();
	/**
	 * Both the click gate and the result value; -1 means nothing chosen.
	 */
	private int selectedIndex = -1;

	private Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Without a choice the runnable leaves the activity open.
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
	 * Every row other than index goes to state 0.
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
		// The slide animation is applied after each finish call.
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
		setContentView(R.layout.activity_conf_llamadas_sal);
		try {
			ActionBarHelper.setupTopBar(null, this, getString(R.string.permllamadassal), null);
		} catch (Exception ex) {
			Log.d("Genio", Log.getStackTraceString(ex));
		}
		listView = (ListView) findViewById(R.id.lista);
		items = new ArrayList<Elementos>();
		menuAdapter = new MenuItemAdapter2(ConfLlamadasSal.this, items);
		// The adapter is attached before the rows load; loadOptions then refreshes it.
		listView.setOnItemClickListener(ConfLlamadasSal.this);
		listView.setAdapter(menuAdapter);
		loadOptions();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		try {
            int index = -1;
			if (selectedIndex==-1) {
				// Blocks taps during the delay; enabled again below if the tap picked nothing.
				listView.setEnabled(false);

                //PERMITIR SALIENTES
                if (items.get(position).getTitle().equals(getString(R.string.permitirsalientes)) && items.get(position).getState()==0) {
                    index = 0;
                    items.get(position).setState(1);
                    clearOthers(position);
                }

                //PERMITIR TODAS SALIENTES
                if (items.get(position).getTitle().equals(getString(R.string.permitirtodosal)) && items.get(position).getState()==0) {
                    items.get(position).setState(1);
                    clearOthers(position);
                    index = 1;
                }

                //BLOQUEO BY BLACKLIST
                if (items.get(position).getTitle().equals(getString(R.string.bloqueoblacklistsal)) && items.get(position).getState()==0) {
                    // Blacklist gives code 3 and whitelist code 2, unlike their positions 2 and 3.
                    index = 3;
                    items.get(position).setState(1);
                    clearOthers(position);
                }

                //BLOQUEO BY WHITELIST
                if (items.get(position).getTitle().equals(getString(R.string.bloquewhitelistsal)) && items.get(position).getState()==0) {
                    index = 2;
                    items.get(position).setState(1);
                    clearOthers(position);
                }

				menuAdapter.notifyDataSetChanged();
                if (index>=0) {
                    selectedIndex = index;
                    // The 200 ms pause shows the new selection before closing.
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

		// Rows are appended without clearing, so this expects to run once on an empty list.
		// Calling it again would add four more rows. Exceptions here are not caught.
		items.add(new Elementos(getString(R.string.permitirsalientes), R.drawable.dialed_call, SettingsStore.getInstance(ConfLlamadasSal.this).getAllowCallsSal(PhoneList.SELECTED)));
		items.add(new Elementos(getString(R.string.permitirtodosal), R.drawable.black_list, SettingsStore.getInstance(ConfLlamadasSal.this).getAllowAllSal(PhoneList.SELECTED)));
		items.add(new Elementos(getString(R.string.bloqueoblacklistsal), R.drawable.white_list, SettingsStore.getInstance(ConfLlamadasSal.this).getBlacklistSalKey(PhoneList.SELECTED)));
        items.add(new Elementos(getString(R.string.bloquewhitelistsal), R.drawable.no_call, SettingsStore.getInstance(ConfLlamadasSal.this).getWhitelistBlockSal(PhoneList.SELECTED)));
		menuAdapter.notifyDataSetChanged();
	}
	
}
