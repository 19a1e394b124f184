/*
 * Lets a parent set the incoming and outgoing call rules for the phone held in PhoneList.SELECTED,
 * and save them to or load them from a server. Four list views show the state: two single-item
 * master switches, one per direction, and two three-item rule lists (allow all, whitelist,
 * blacklist) in which one rule at most is on. setupLists fills the items from SettingsStore, and
 * onItemClick writes every tap straight back to SettingsStore and marks the screen as having
 * unsaved changes. saveConfig turns the stored flags into two codes from 0 to 3 and sends them.
 * loadConfig does the reverse: it reads the codes, sets the items and writes them to
 * SettingsStore. The save menu item only exists after onCreateOptionsMenu has run, and the click
 * handlers and network callbacks all call methods on it.
 */
package com.pelrelio.parent.conf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One activity serves as the click listener for all four list views, and onItemClick tells them
 * apart by comparing the parent view with each field.
 */
public class ConfLlamadas extends AppCompatActivity implements
        AdapterView.OnItemClickListener{
    /**
     * Holds the spinner shown during a save or a load; each call replaces it, and that request's
     * callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * These two views hold the master on/off switch for each direction, one item each.
     */
    private ListView incomingCallsView;
    private ListView outgoingCallsView;
    /**
     * These two views hold the three rules for each direction, and they are hidden whenever the
     * matching master switch is off.
     */
    private ListView incomingRulesView;
    private ListView outgoingRulesView;

    /**
     * setupLists fixes the item order: the call lists hold one switch, and each rule list holds
     * allow-all at index 0, whitelist at 1 and blacklist at 2, indices that loadConfig and
     * onItemClick hard-code.
     */
    private ArrayList<Elementos> incomingCallItems;
    private ArrayList<Elementos> outgoingCallItems;
    private ArrayList<Elementos> incomingRuleItems;
    private ArrayList<Elementos> outgoingRuleItems;

    /**
     * This is the "unsaved changes" icon, loaded once in onCreate; the disabled icon is loaded
     * fresh each time it is needed.
     */
    private Drawable saveIcon;
    /**
     * Stays null until onCreateOptionsMenu runs, so any code that reaches getSaveMenuItem before
     * the menu is inflated would fail.
     */
    private MenuItem saveMenuItem;

    /**
     * These adapters are created in setupLists over the lists above, and each item edit is
     * followed by notifyDataSetChanged on the matching adapter so the rows redraw.
     */
    private ElementosAdapter incomingCallAdapter;
    private ElementosAdapter outgoingCallAdapter;
    private ElementosAdapter incomingRuleAdapter;
    private ElementosAdapter outgoingRuleAdapter;

    public MenuItem getSaveMenuItem() {
        return saveMenuItem;
    }

    public Drawable getSaveIcon() {
        return saveIcon;
    }

    /**
     * Builds the pair of codes from the flags kept in SettingsStore, not from the item lists;
     * onItemClick writes every change through to the store, so both hold the same state. It then
     * POSTs the codes and, on success, marks the screen as saved.
     */
    public void saveConfig(){
        //Salientes
        //  NADA               = 0;
        //  PERMITIR_TODAS     = 1;
        //  PERMITIR_WHITELIST = 2;
        //  PERMITIR_BLACKLIST = 3;
        int option_ent;
        int option_sal;

        //Progress Dialog

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.mensDialogProgressSave));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Each direction has a master flag and three rule flags, all read for the selected phone;
        // a value of 1 means on.
        int llamadas_entrantes = SettingsStore.getInstance(this).getAllowCallsEnt(PhoneList.SELECTED);
        int e_blacklist = SettingsStore.getInstance(this).getBlacklistEntKey(PhoneList.SELECTED);
        int e_whitelist = SettingsStore.getInstance(this).getWhitelistBlockEnt(PhoneList.SELECTED);
        int e_allow_all = SettingsStore.getInstance(this).getAllowAllEnt(PhoneList.SELECTED);

        int llamadas_salientes = SettingsStore.getInstance(this).getAllowCallsSal(PhoneList.SELECTED);
        int s_blacklist = SettingsStore.getInstance(this).getBlacklistSalKey(PhoneList.SELECTED);
        int s_whitelist = SettingsStore.getInstance(this).getWhitelistBlockSal(PhoneList.SELECTED);
        int s_allow_all = SettingsStore.getInstance(this).getAllowAllSal(PhoneList.SELECTED);

        // The chain is tested top to bottom and the first match wins. When a direction's master
        // flag is 0, its code is 0 whatever its rule flags hold. When it is 1, the code names the
        // rule that is on: 1 for allow all, 2 for whitelist, 3 for blacklist.
        if(llamadas_entrantes==0 && llamadas_salientes==0){
            option_ent = 0;
            option_sal = 0;
        }else if(llamadas_entrantes==1 && e_allow_all==1 && llamadas_salientes==0){
            option_ent = 1;
            option_sal = 0;
        }
        else if (llamadas_entrantes==1 && e_whitelist==1 && llamadas_salientes==0){
            option_ent = 2;
            option_sal = 0;
        }
        else if (llamadas_entrantes==1 && e_blacklist==1 && llamadas_salientes==0){
            option_ent = 3;
            option_sal = 0;
        }
        else if (llamadas_entrantes==1 && e_allow_all==1 && llamadas_salientes==1 && s_allow_all==1){
            option_ent = 1;
            option_sal = 1;
        } else if (llamadas_entrantes==1 && e_whitelist==1 && llamadas_salientes==1 && s_whitelist==1){
            option_ent = 2;
            option_sal = 2;
        }else if (llamadas_entrantes==1 && e_blacklist==1 && llamadas_salientes==1 && s_blacklist==1){
            option_ent = 3;
            option_sal = 3;
        }else if (llamadas_entrantes==0 && llamadas_salientes==1 && s_allow_all==1){
            option_ent = 0;
            option_sal = 1;
        }else if (llamadas_entrantes==0 && llamadas_salientes==1 && s_whitelist==1){
            option_ent = 0;
            option_sal = 2;
        }else if (llamadas_entrantes==0 && llamadas_salientes==1 && s_blacklist==1){
            option_ent = 0;
            option_sal = 3;
        }else if (llamadas_entrantes==1 && e_allow_all==1 && llamadas_salientes==1 && s_whitelist==1){
            option_ent = 1;
            option_sal = 2;
        }else if (llamadas_entrantes==1 && e_whitelist==1 && llamadas_salientes==1 && s_allow_all==1){
            option_ent = 2;
            option_sal = 1;
        }else if (llamadas_entrantes==1 && e_allow_all==1 && llamadas_salientes==1 && s_blacklist==1){
            option_ent = 1;
            option_sal = 3;
        }
        else if (llamadas_entrantes==1 && e_blacklist==1 && llamadas_salientes==1 && s_allow_all==1){
            option_ent = 3;
            option_sal = 1;
        }
        else if (llamadas_entrantes==1 && e_whitelist==1 && llamadas_salientes==1 && s_blacklist==1){
            option_ent = 2;
            option_sal = 3;
        }
        else if (llamadas_entrantes==1 && e_blacklist==1 && llamadas_salientes==1 && s_whitelist==1){
            option_ent = 3;
            option_sal = 2;
        }
        else{
            option_ent = 0;
            option_sal = 0;
        }

        // Each call builds its own request queue, which holds only this request.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The phone number and both codes travel in the query string, and nothing is added to the
        // request body, so the POST carries its data in the URL.
        String url = SettingsStore.getInstance(this).getCallsServer() + "/parentalcontrol/set_calls_config.php?sec=SECRET_PLACEHOLDER&snumber=" + PhoneList.SELECTED + String.format("&ent=%d&sal=%d", option_ent, option_sal);
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response text is not inspected: any reply Volley treats as a success
                        // counts as saved, and the adapters are refreshed to redraw the current
                        // states.
                        incomingCallAdapter.notifyDataSetChanged();
                        outgoingCallAdapter.notifyDataSetChanged();
                        incomingRuleAdapter.notifyDataSetChanged();
                        outgoingRuleAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.mensajeguardar), Toast.LENGTH_SHORT).show();
                        // Swapping in the disabled icon and disabling the item shows there is
                        // nothing left to save.
                        Drawable icon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                        getSaveMenuItem().setIcon(icon);
                        getSaveMenuItem().setEnabled(false);
                        // Clearing the pending-changes flag keeps onCreateOptionsMenu from turning
                        // save back on the next time this screen opens.
                        SettingsStore.getInstance(ConfLlamadas.this).setDisqueteCalls(false);
                        SettingsStore.getInstance(ConfLlamadas.this).setCallsCheckServer(7);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the spinner goes away; the save item and the pending flag stay
                // as they were, so the user can try again.
                Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }){
            @Override
            public Request.Priority getPriority() {
                // IMMEDIATE only ranks this request within its own single-request queue.
                return Request.Priority.IMMEDIATE;
            };
        };
        queue.add(sr);
    }

    /**
     * Fetches the two stored codes for the selected phone, applies them to the items and view
     * visibility, copies the result into SettingsStore and marks the screen as saved.
     */
    public void loadConfig(){
        //Progress Dialog

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestQueue queue = Volley.newRequestQueue(this);
        String url =SettingsStore.getInstance(this).getCallsServer() + "/parentalcontrol/get_calls_config.php?sec=SECRET_PLACEHOLDER&snumber="+PhoneList.SELECTED;
        StringRequest sr = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<String> respuesta = new ArrayList<String>();
                        // StringTokenizer treats each character of the separator as a delimiter
                        // and skips empty tokens, so blank lines add no entries. A reply of
                        // "2\n3\n" gives the list ["2", "3"].
                        StringTokenizer st = new StringTokenizer(response, System.getProperty("line.separator"));

                        while(st.hasMoreTokens()) {
                            String item = st.nextToken();
                            respuesta.add(item);
                        }

                        int opcion_ent;
                        int opcion_sal;
                        // Only the first two lines are used, incoming first and then outgoing.
                        // trim strips stray whitespace such as a carriage return left when the
                        // separator is only a newline.
                        try {
                            opcion_ent = Integer.parseInt(respuesta.get(0).trim());
                            opcion_sal = Integer.parseInt(respuesta.get(1).trim());
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            return;
                        }

                        // Each case switches on exactly one rule for the code, or none for 0, and
                        // clears the other two. A code outside 0 to 3 matches no case and leaves
                        // this direction's items as they were, although the write-back below still
                        // stores them.
                        switch (opcion_ent){
                            case 0:
                                incomingCallItems.get(0).setEstado(0);
                                incomingRuleItems.get(0).setEstado(0); //Permitir todas las llamadas entrantes
                                incomingRuleItems.get(1).setEstado(0); //Bloquear entrantes, permitir solo contactos
                                incomingRuleItems.get(2).setEstado(0); //Bloquear entrantes de lista negra
                                // GONE hides the rule list and frees its space, matching a master
                                // switch that is off.
                                incomingRulesView.setVisibility(View.GONE);
                                break;
                            case 1:
                                incomingCallItems.get(0).setEstado(1);
                                incomingRuleItems.get(0).setEstado(1);
                                incomingRuleItems.get(1).setEstado(0);
                                incomingRuleItems.get(2).setEstado(0);
                                incomingRulesView.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                incomingCallItems.get(0).setEstado(1);
                                incomingRuleItems.get(1).setEstado(1);
                                incomingRuleItems.get(0).setEstado(0);
                                incomingRuleItems.get(2).setEstado(0);
                                incomingRulesView.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                incomingCallItems.get(0).setEstado(1);
                                incomingRuleItems.get(2).setEstado(1);
                                incomingRuleItems.get(0).setEstado(0);
                                incomingRuleItems.get(1).setEstado(0);
                                incomingRulesView.setVisibility(View.VISIBLE);
                                break;
                        }

                        // This switch mirrors the incoming one above, using the outgoing items and
                        // view.
                        switch (opcion_sal){
                            case 0:
                                outgoingCallItems.get(0).setEstado(0);
                                outgoingRuleItems.get(0).setEstado(0); //Permitir todas las llamadas salientes
                                outgoingRuleItems.get(1).setEstado(0); //Permitir llamadas salientes solo White List
                                outgoingRuleItems.get(2).setEstado(0); //Bloquear llamadas salientes de lista negra
                                outgoingRulesView.setVisibility(View.GONE);
                                break;
                            case 1:
                                outgoingCallItems.get(0).setEstado(1);
                                outgoingRuleItems.get(0).setEstado(1);
                                outgoingRuleItems.get(1).setEstado(0);
                                outgoingRuleItems.get(2).setEstado(0);
                                outgoingRulesView.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                outgoingCallItems.get(0).setEstado(1);
                                outgoingRuleItems.get(1).setEstado(1);
                                outgoingRuleItems.get(0).setEstado(0);
                                outgoingRuleItems.get(2).setEstado(0);
                                outgoingRulesView.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                outgoingCallItems.get(0).setEstado(1);
                                outgoingRuleItems.get(2).setEstado(1);
                                outgoingRuleItems.get(0).setEstado(0);
                                outgoingRuleItems.get(1).setEstado(0);
                                outgoingRulesView.setVisibility(View.VISIBLE);
                                break;
                        }
                        //Establecer configuracion recien cargada
                        SettingsStore.getInstance(getApplicationContext()).setAllowCallsEnt(PhoneList.SELECTED, incomingCallItems.get(0).getEstado());
                        // These writes copy the item states just set into the same store keys that
                        // saveConfig and setupLists read, so all three agree after a load.
                        SettingsStore.getInstance(getApplicationContext()).setAllowAllEnt(PhoneList.SELECTED, incomingRuleItems.get(0).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setWhitelistBlockEnt(PhoneList.SELECTED, incomingRuleItems.get(1).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setBlacklistEntKey(PhoneList.SELECTED, incomingRuleItems.get(2).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setAllowCallsSal(PhoneList.SELECTED, outgoingCallItems.get(0).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setAllowAllSal(PhoneList.SELECTED, outgoingRuleItems.get(0).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setWhitelistBlockSal(PhoneList.SELECTED, outgoingRuleItems.get(1).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setBlacklistSalKey(PhoneList.SELECTED, outgoingRuleItems.get(2).getEstado());
                        // All four adapters are refreshed after the writes because a load can
                        // change items in every list.
                        incomingCallAdapter.notifyDataSetChanged();
                        outgoingCallAdapter.notifyDataSetChanged();
                        incomingRuleAdapter.notifyDataSetChanged();
                        outgoingRuleAdapter.notifyDataSetChanged();
                        // The screen now matches the server, so save is disabled and the pending
                        // flag is cleared; unlike saveConfig, this path does not call
                        // setCallsCheckServer.
                        Drawable icon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                        getSaveMenuItem().setIcon(icon);
                        getSaveMenuItem().setEnabled(false);
                        SettingsStore.getInstance(getApplicationContext()).setDisqueteCalls(false);
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }){
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            };
        };
        queue.add(sr);
    }

    /**
     * The setter lets onCreateOptionsMenu store the inflated item for the other methods to use.
     */
    public void setSaveMenuItem(MenuItem saveMenuItem) {
        this.saveMenuItem = saveMenuItem;
    }

    public void setSaveIcon(Drawable saveIcon) {
        this.saveIcon = saveIcon;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Stores whether unsaved edits remain, taken from the save item's enabled state, so the
        // next visit can restore the enabled save icon. This depends on the menu having been
        // inflated.
        if(getSaveMenuItem().isEnabled())
            SettingsStore.getInstance(this).setDisqueteCalls(true);
        else
            SettingsStore.getInstance(this).setDisqueteCalls(false);
        finish();
    }

    /**
     * The window and lists are built in order: the views are found and the four item lists created
     * before setupLists fills them, since setupLists adds to those lists and attaches adapters to
     * those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.llamadas_config);

        // The action bar title styling sits in a try block, so a failure there is only logged and
        // the rest of onCreate still runs.
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            ActionBar supportActionBar = getSupportActionBar();
            TextView tvOViewName = new TextView(this);
            ViewGroup.MarginLayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            tvOViewName.setLayoutParams(layoutParams);
            tvOViewName.setText(getString(R.string.confllamadas));
            tvOViewName.setTextColor(getResources().getColor(R.color.colorAccent));
            tvOViewName.setGravity(Gravity.LEFT);
            // Thirty density-independent pixels are turned into pixels using the system display
            // density; at a density of 2.0 the right margin becomes 60 pixels.
            layoutParams.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            tvOViewName.setLayoutParams(layoutParams);
            tvOViewName.setTextSize(24);
            tvOViewName.setMaxLines(1);
            tvOViewName.setEllipsize(TextUtils.TruncateAt.END);
            tvOViewName.setTypeface(ResourcesCompat.getFont(this, R.font.barlow_bold));
            // Show the custom title view in the action bar
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            supportActionBar.setCustomView(tvOViewName);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back2);
            // The back arrow is tinted with the accent color so it matches the title text.
            upArrow.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            supportActionBar.setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            Log.d("Genio",Log.getStackTraceString(e));
        }

        outgoingRulesView = (ListView) findViewById(R.id.listaSal);
        incomingRulesView = (ListView) findViewById(R.id.listaEnt);
        outgoingCallsView = (ListView) findViewById(R.id.listaSalientes);
        incomingCallsView = (ListView) findViewById(R.id.listaEntrantes);

        // The enabled save icon is kept in a field so that onCreateOptionsMenu and onItemClick can
        // reuse it without loading it again.
        setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        outgoingCallItems = new ArrayList<>();
        incomingCallItems = new ArrayList<>();
        outgoingRuleItems = new ArrayList<>();
        incomingRuleItems = new ArrayList<>();

        setupLists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // This is the first point where saveMenuItem is set. If edits were left unsaved on the
        // last visit, save starts enabled with its icon; otherwise the item keeps the state it was
        // inflated with.
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar));
        if(SettingsStore.getInstance(this).isDisqueteCalls()){
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);
        }
        return true;
    }

    /**
     * Handles taps in all four lists. Every change is written to SettingsStore at once and enables
     * save, so the store always matches the screen. Any exception, for example from a relative
     * index that falls outside the rule list, is caught and logged, and that tap is dropped.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View v, int pos, final long id) {
        try {
            ElementosAdapter adapter = null;
            // The click is ignored unless the tapped item carries the allow-incoming label.
            if (parent == incomingCallsView) {
                if (!incomingCallItems.get(pos).getNombre().equals(getString(R.string.permitirentrantes))) {
                    return;
                }
                // Switching incoming calls on shows the rule list. Allow all is picked only if
                // neither whitelist nor blacklist is already on: a rule left on when the switch
                // was turned off comes back when it is turned on again.
                if (incomingCallItems.get(pos).getEstado() == 0) {
                    incomingCallItems.get(pos).setEstado(1);
                    getSaveMenuItem().setIcon(getSaveIcon());
                    getSaveMenuItem().setEnabled(true);
                    SettingsStore.getInstance(this).setDisqueteCalls(true);
                    SettingsStore.getInstance(this).setAllowCallsEnt(PhoneList.SELECTED, 1);
                    if (incomingRuleItems.get(1).getEstado() != 1 && incomingRuleItems.get(2).getEstado() != 1) {
                        incomingRuleItems.get(0).setEstado(1);
                        SettingsStore.getInstance(this).setAllowAllEnt(PhoneList.SELECTED, 1);
                    }
                    incomingRulesView.setVisibility(View.VISIBLE);
                    incomingCallAdapter.notifyDataSetChanged();
                    adapter = incomingRuleAdapter;
                } else {
                    incomingCallItems.get(pos).setEstado(0);
                    getSaveMenuItem().setIcon(getSaveIcon());
                    getSaveMenuItem().setEnabled(true);
                    SettingsStore.getInstance(this).setDisqueteCalls(true);
                    SettingsStore.getInstance(this).setAllowCallsEnt(PhoneList.SELECTED, 0);
                    incomingRuleItems.get(0).setEstado(0);
                    SettingsStore.getInstance(this).setAllowAllEnt(PhoneList.SELECTED, 0);
                    incomingRulesView.setVisibility(View.GONE);
                    incomingCallAdapter.notifyDataSetChanged();
                    adapter = incomingRuleAdapter;
                }
            } else if (parent == outgoingCallsView) {
                if (!outgoingCallItems.get(pos).getNombre().equals(getString(R.string.permitirsalientes))) {
                    return;
                }
                if (outgoingCallItems.get(pos).getEstado() == 0) {
                    outgoingCallItems.get(pos).setEstado(1);
                    getSaveMenuItem().setIcon(getSaveIcon());
                    getSaveMenuItem().setEnabled(true);
                    SettingsStore.getInstance(this).setDisqueteCalls(true);
                    SettingsStore.getInstance(this).setAllowCallsSal(PhoneList.SELECTED, 1);
                    if (outgoingRuleItems.get(1).getEstado() != 1 && outgoingRuleItems.get(2).getEstado() != 1) {
                        outgoingRuleItems.get(0).setEstado(1);
                        SettingsStore.getInstance(this).setAllowAllSal(PhoneList.SELECTED, 1);
                    }
                    outgoingRulesView.setVisibility(View.VISIBLE);
                    outgoingCallAdapter.notifyDataSetChanged();
                    adapter = outgoingRuleAdapter;
                } else {
                    outgoingCallItems.get(pos).setEstado(0);
                    getSaveMenuItem().setIcon(getSaveIcon());
                    getSaveMenuItem().setEnabled(true);
                    SettingsStore.getInstance(this).setDisqueteCalls(true);
                    SettingsStore.getInstance(this).setAllowCallsSal(PhoneList.SELECTED, 0);
                    outgoingRuleItems.get(0).setEstado(0);
                    SettingsStore.getInstance(this).setAllowAllSal(PhoneList.SELECTED, 0);
                    outgoingRulesView.setVisibility(View.GONE);
                    outgoingCallAdapter.notifyDataSetChanged();
                    adapter = outgoingRuleAdapter;
                }
            } else if (parent == incomingRulesView) {
                if (incomingRuleItems.get(pos).getNombre().equals(getString(R.string.bloqueoblacklistent))) {
                    if (incomingRuleItems.get(pos).getEstado() == 0) {
                        incomingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteCalls(true);
                        SettingsStore.getInstance(this).setBlacklistEntKey(PhoneList.SELECTED, 1);
                        if (incomingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.bloquewhitelistent))) {
                            if (incomingRuleItems.get(pos - 1).getEstado() == 1) {
                                incomingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setWhitelistBlockEnt(PhoneList.SELECTED, 0);
                            }
                        }
                        if (incomingRuleItems.get(pos - 2).getNombre().equals(getString(R.string.permitirtodoent))) {
                            if (incomingRuleItems.get(pos - 2).getEstado() == 1) {
                                incomingRuleItems.get(pos - 2).setEstado(0);
                                SettingsStore.getInstance(this).setAllowAllEnt(PhoneList.SELECTED, 0);
                            }
                        }
                        incomingRuleAdapter.notifyDataSetChanged();
                    }
                }
                // The three name checks look at the same item, so only one of them can match a
                // given tap. For whitelist at position 1, blacklist is pos + 1 and allow all is
                // pos - 1.
                if (incomingRuleItems.get(pos).getNombre().equals(getString(R.string.bloquewhitelistent))) {
                    if (incomingRuleItems.get(pos).getEstado() == 0) {
                        incomingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteCalls(true);
                        SettingsStore.getInstance(this).setWhitelistBlockEnt(PhoneList.SELECTED, 1);
                        if (incomingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloqueoblacklistent))) {
                            if (incomingRuleItems.get(pos + 1).getEstado() == 1) {
                                incomingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setBlacklistEntKey(PhoneList.SELECTED, 0);
                            }
                        }
                        if (incomingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.permitirtodoent))) {
                            if (incomingRuleItems.get(pos - 1).getEstado() == 1) {
                                incomingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setAllowAllEnt(PhoneList.SELECTED, 0);
                            }
                        }
                        incomingRuleAdapter.notifyDataSetChanged();
                    }
                }
                // For allow all at position 0, blacklist is pos + 2 and whitelist is pos + 1. Here
                // the refresh is left to the shared notify at the end instead of being done in
                // place.
                if (incomingRuleItems.get(pos).getNombre().equals(getString(R.string.permitirtodoent))) {
                    if (incomingRuleItems.get(pos).getEstado() == 0) {
                        incomingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteCalls(true);
                        SettingsStore.getInstance(this).setAllowAllEnt(PhoneList.SELECTED, 1);
                        if (incomingRuleItems.get(pos + 2).getNombre().equals(getString(R.string.bloqueoblacklistent))) {
                            if (incomingRuleItems.get(pos + 2).getEstado() == 1) {
                                incomingRuleItems.get(pos + 2).setEstado(0);
                                SettingsStore.getInstance(this).setBlacklistEntKey(PhoneList.SELECTED, 0);
                            }
                        }
                        if (incomingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloquewhitelistent))) {
                            if (incomingRuleItems.get(pos + 1).getEstado() == 1) {
                                incomingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setWhitelistBlockEnt(PhoneList.SELECTED, 0);
                            }
                        }
                        adapter = incomingRuleAdapter;

                    }
                }
            } else if (parent == outgoingRulesView) {
                if (outgoingRuleItems.get(pos).getNombre().equals(getString(R.string.bloqueoblacklistsal))) {
                    if (outgoingRuleItems.get(pos).getEstado() == 0) {
                        outgoingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteCalls(true);
                        SettingsStore.getInstance(this).setBlacklistSalKey(PhoneList.SELECTED, 1);
                        if (outgoingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.bloquewhitelistsal))) {
                            if (outgoingRuleItems.get(pos - 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setWhitelistBlockSal(PhoneList.SELECTED, 0);
                            }
                        }
                        if (outgoingRuleItems.get(pos - 2).getNombre().equals(getString(R.string.permitirtodosal))) {
                            if (outgoingRuleItems.get(pos - 2).getEstado() == 1) {
                                outgoingRuleItems.get(pos - 2).setEstado(0);
                                SettingsStore.getInstance(this).setAllowAllSal(PhoneList.SELECTED, 0);
                            }
                        }
                        outgoingRuleAdapter.notifyDataSetChanged();
                    }
                }
                if (outgoingRuleItems.get(pos).getNombre().equals(getString(R.string.bloquewhitelistsal))) {
                    if (outgoingRuleItems.get(pos).getEstado() == 0) {
                        outgoingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteCalls(true);
                        SettingsStore.getInstance(this).setWhitelistBlockSal(PhoneList.SELECTED, 1);
                        if (outgoingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloqueoblacklistsal))) {
                            if (outgoingRuleItems.get(pos + 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setBlacklistSalKey(PhoneList.SELECTED, 0);
                            }
                        }
                        if (outgoingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.permitirtodosal))) {
                            if (outgoingRuleItems.get(pos - 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setAllowAllSal(PhoneList.SELECTED, 0);
                            }
                        }
                        outgoingRuleAdapter.notifyDataSetChanged();
                    }
                }
                if (outgoingRuleItems.get(pos).getNombre().equals(getString(R.string.permitirtodosal))) {
                    if (outgoingRuleItems.get(pos).getEstado() == 0) {
                        outgoingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteCalls(true);
                        SettingsStore.getInstance(this).setAllowAllSal(PhoneList.SELECTED, 1);
                        if (outgoingRuleItems.get(pos + 2).getNombre().equals(getString(R.string.bloqueoblacklistsal))) {
                            if (outgoingRuleItems.get(pos + 2).getEstado() == 1) {
                                outgoingRuleItems.get(pos + 2).setEstado(0);
                                SettingsStore.getInstance(this).setBlacklistSalKey(PhoneList.SELECTED, 0);
                            }
                        }
                        if (outgoingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloquewhitelistsal))) {
                            if (outgoingRuleItems.get(pos + 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setWhitelistBlockSal(PhoneList.SELECTED, 0);
                            }
                        }
                        adapter = outgoingRuleAdapter;
                    }
                }
            }


            // adapter stays null when a tap changed nothing, such as a tap on a rule already on,
            // so no redraw is asked for.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e){
            Log.d("Genio",Log.getStackTraceString(e));
        }
    }

    /**
     * Save and load both open a confirmation dialog, and only the positive button starts the
     * network call. Any other item, including the up arrow, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AlertDialog.Builder dialog;
        // The button labels are styled text built by ButtonSpans and shared by both dialogs.
        CharSequence posButton = ButtonSpans.getOkSpanVariant3(this);
        CharSequence negButton = ButtonSpans.getBackSpanVariant(this);

        switch(id) {
            case R.id.mnuGuardar:
                dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.confirm));
                dialog.setMessage(getString(R.string.areyousurenorm));
                dialog.setPositiveButton(posButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveConfig();
                                dialog.dismiss();
                            }
                        });
                dialog.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
                return true;
            case R.id.mnuCargar:
                dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.confirm));
                dialog.setMessage(getString(R.string.areyousurenorm));
                dialog.setPositiveButton(posButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                loadConfig();
                                dialog.dismiss();
                            }
                        });
                dialog.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds all four item lists from the values stored for the selected phone and attaches one
     * adapter and this click listener to each view. The same tipo value goes to every adapter.
     * Adding the rule items in this order sets the indices that loadConfig and onItemClick depend
     * on.
     */
    public void setupLists(){
        int tipo = 2;

        //Grupos de llamadas
        incomingCallItems.add(new Elementos(
                getString(R.string.permitirentrantes),
                R.drawable.received_call, SettingsStore.getInstance(this).getAllowCallsEnt(PhoneList.SELECTED)));
        incomingCallAdapter = new ElementosAdapter(this, incomingCallItems, tipo);
        incomingCallsView.setOnItemClickListener(this);
        incomingCallsView.setAdapter(incomingCallAdapter);

        outgoingCallItems.add(new Elementos(
                getString(R.string.permitirsalientes),
                R.drawable.dialed_call, SettingsStore.getInstance(this).getAllowCallsSal(PhoneList.SELECTED)));
        outgoingCallAdapter = new ElementosAdapter(this, outgoingCallItems, tipo);
        outgoingCallsView.setOnItemClickListener(this);
        outgoingCallsView.setAdapter(outgoingCallAdapter);

        //Llamadas entrantes
        incomingRuleItems.add(new Elementos(
                getString(R.string.permitirtodoent),
                R.drawable.ic_check_circle_black_24dp, SettingsStore.getInstance(this).getAllowAllEnt(PhoneList.SELECTED)));
        incomingRuleItems.add(new Elementos(
                getString(R.string.bloquewhitelistent),
                R.drawable.white_list, SettingsStore.getInstance(this).getWhitelistBlockEnt(PhoneList.SELECTED)));
        incomingRuleItems.add(new Elementos(
                getString(R.string.bloqueoblacklistent),
                R.drawable.black_list, SettingsStore.getInstance(this).getBlacklistEntKey(PhoneList.SELECTED)));
        incomingRuleAdapter = new ElementosAdapter(this, incomingRuleItems, tipo);
        incomingRulesView.setOnItemClickListener(this);
        // A rule list is made visible only when its master flag is 1; otherwise its visibility is
        // left as the layout sets it.
        if(SettingsStore.getInstance(this).getAllowCallsEnt(PhoneList.SELECTED)==1)
            incomingRulesView.setVisibility(View.VISIBLE);
        incomingRulesView.setAdapter(incomingRuleAdapter);

        //Llamadas salientes
        outgoingRuleItems.add(new Elementos(
                getString(R.string.permitirtodosal),
                R.drawable.ic_check_circle_black_24dp, SettingsStore.getInstance(this).getAllowAllSal(PhoneList.SELECTED)));
        outgoingRuleItems.add(new Elementos(
                getString(R.string.bloquewhitelistsal),
                R.drawable.white_list, SettingsStore.getInstance(this).getWhitelistBlockSal(PhoneList.SELECTED)));
        outgoingRuleItems.add(new Elementos(
                getString(R.string.bloqueoblacklistsal),
                R.drawable.black_list, SettingsStore.getInstance(this).getBlacklistSalKey(PhoneList.SELECTED)));
        outgoingRuleAdapter = new ElementosAdapter(this, outgoingRuleItems, tipo);
        outgoingRulesView.setOnItemClickListener(this);
        // The outgoing rule list follows the same visibility rule, using the outgoing master flag.
        if(SettingsStore.getInstance(this).getAllowCallsSal(PhoneList.SELECTED)==1)
            outgoingRulesView.setVisibility(View.VISIBLE);
        outgoingRulesView.setAdapter(outgoingRuleAdapter);
    }
}
