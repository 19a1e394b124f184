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

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.sync.PhoneList;

import d.h.e.c.f_2;

import f.a.a.n;
import f.a.a.t;
import f.a.a.w.m;
import f.a.a.w.o;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ConfLlamadas extends androidx.appcompat.app.c implements
        AdapterView.OnItemClickListener{
    private ProgressDialog progressDialog;

    private ListView incomingCallsView;
    private ListView outgoingCallsView;
    private ListView incomingRulesView;
    private ListView outgoingRulesView;

    private ArrayList<Elementos> incomingCallItems;
    private ArrayList<Elementos> outgoingCallItems;
    private ArrayList<Elementos> incomingRuleItems;
    private ArrayList<Elementos> outgoingRuleItems;

    private Drawable saveIcon;
    private MenuItem saveMenuItem;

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

        int llamadas_entrantes = SettingsStore.getInstance(this).getIncomingCalls(PhoneList.SELECTED);
        int e_blacklist = SettingsStore.getInstance(this).getIncomingBlacklist(PhoneList.SELECTED);
        int e_whitelist = SettingsStore.getInstance(this).getIncomingWhitelist(PhoneList.SELECTED);
        int e_allow_all = SettingsStore.getInstance(this).getIncomingAllowAll(PhoneList.SELECTED);

        int llamadas_salientes = SettingsStore.getInstance(this).getOutgoingCalls(PhoneList.SELECTED);
        int s_blacklist = SettingsStore.getInstance(this).getOutgoingBlacklist(PhoneList.SELECTED);
        int s_whitelist = SettingsStore.getInstance(this).getOutgoingWhitelist(PhoneList.SELECTED);
        int s_allow_all = SettingsStore.getInstance(this).getOutgoingAllowAll(PhoneList.SELECTED);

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

        n queue = o.a(this);
        String url = String.format("http://parental-service.example/parentalcontrol/set_calls_config.php?sec=SECRET_PLACEHOLDER&snumber="+ PhoneList.SELECTED, option_ent, option_sal);
        m sr = new m(1, url,
                new f.a.a.o.b<String>() {
                    @Override
                    public void a(String response) {
                        incomingCallAdapter.notifyDataSetChanged();
                        outgoingCallAdapter.notifyDataSetChanged();
                        incomingRuleAdapter.notifyDataSetChanged();
                        outgoingRuleAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.mensajeguardar), Toast.LENGTH_SHORT).show();
                        Drawable icon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                        getSaveMenuItem().setIcon(icon);
                        getSaveMenuItem().setEnabled(false);
                        SettingsStore.getInstance(ConfLlamadas.this).setPendingChanges(false);
                        SettingsStore.getInstance(ConfLlamadas.this).setLastSavedSection(7);

                    }
                }, new f.a.a.o.a() {
            @Override
            public void a(t error) {
                Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }){
            @Override
            public f.a.a.m.c A() {
                return f.a.a.m.c.IMMEDIATE;
            };
        };
        queue.a(sr);
    }

    public void loadConfig(){
        //Progress Dialog

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        n queue = o.a(this);
        String url ="http://parental-service.example/parentalcontrol/get_calls_config.php?sec=SECRET_PLACEHOLDER&snumber="+PhoneList.SELECTED;
        m sr = new m(0, url,
                new f.a.a.o.b<String>() {
                    @Override
                    public void a(String response) {
                        ArrayList<String> respuesta = new ArrayList<String>();
                        StringTokenizer st = new StringTokenizer(response, System.getProperty("line.separator"));

                        while(st.hasMoreTokens()) {
                            String item = st.nextToken();
                            respuesta.add(item);
                        }

                        int opcion_ent = Integer.parseInt(respuesta.get(0).trim());

                        switch (opcion_ent){
                            case 0:
                                incomingCallItems.get(0).setEstado(0);
                                incomingRuleItems.get(0).setEstado(0); //Permitir todas las llamadas entrantes
                                incomingRuleItems.get(1).setEstado(0); //Bloquear entrantes, permitir solo contactos
                                incomingRuleItems.get(2).setEstado(0); //Bloquear entrantes de lista negra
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

                        int opcion_sal = Integer.parseInt(respuesta.get(1).trim());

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
                        SettingsStore.getInstance(getApplicationContext()).setIncomingCalls(PhoneList.SELECTED, incomingCallItems.get(0).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setIncomingAllowAll(PhoneList.SELECTED, incomingRuleItems.get(0).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setIncomingWhitelist(PhoneList.SELECTED, incomingRuleItems.get(1).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setIncomingBlacklist(PhoneList.SELECTED, incomingRuleItems.get(2).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setOutgoingCalls(PhoneList.SELECTED, outgoingCallItems.get(0).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setOutgoingAllowAll(PhoneList.SELECTED, outgoingRuleItems.get(0).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setOutgoingWhitelist(PhoneList.SELECTED, outgoingRuleItems.get(1).getEstado());
                        SettingsStore.getInstance(getApplicationContext()).setOutgoingBlacklist(PhoneList.SELECTED, outgoingRuleItems.get(2).getEstado());
                        incomingCallAdapter.notifyDataSetChanged();
                        outgoingCallAdapter.notifyDataSetChanged();
                        incomingRuleAdapter.notifyDataSetChanged();
                        outgoingRuleAdapter.notifyDataSetChanged();
                        Drawable icon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                        getSaveMenuItem().setIcon(icon);
                        getSaveMenuItem().setEnabled(false);
                        SettingsStore.getInstance(getApplicationContext()).setPendingChanges(false);
                        progressDialog.dismiss();
                    }
                }, new f.a.a.o.a() {
            @Override
            public void a(t error) {
                Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }){
            @Override
            public f.a.a.m.c A() {
                return f.a.a.m.c.IMMEDIATE;
            };
        };
        queue.a(sr);
    }

    public void setSaveMenuItem(MenuItem saveMenuItem) {
        this.saveMenuItem = saveMenuItem;
    }

    public void setSaveIcon(Drawable saveIcon) {
        this.saveIcon = saveIcon;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        if(getSaveMenuItem().isEnabled())
            SettingsStore.getInstance(this).setPendingChanges(true);
        else
            SettingsStore.getInstance(this).setPendingChanges(false);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.llamadas_config);

        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            androidx.appcompat.app.a supportActionBar = e0();
            TextView tvOViewName = new TextView(this);
            ViewGroup.MarginLayoutParams layoutParams = new androidx.appcompat.app.a.a_2(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            tvOViewName.setLayoutParams(layoutParams);
            tvOViewName.setText(getString(R.string.confllamadas));
            tvOViewName.setTextColor(getResources().getColor(R.color.colorAccent));
            tvOViewName.setGravity(Gravity.LEFT);
            layoutParams.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            tvOViewName.setLayoutParams(layoutParams);
            tvOViewName.setTextSize(24);
            tvOViewName.setMaxLines(1);
            tvOViewName.setEllipsize(TextUtils.TruncateAt.END);
            tvOViewName.setTypeface(f_2.b(this, R.font.barlow_bold));
            // Show the custom title view in the action bar
            supportActionBar.v(16);
            supportActionBar.s(tvOViewName);
            supportActionBar.u(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back2);
            upArrow.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            supportActionBar.x(upArrow);
        } catch (Exception e) {
            Log.d("Genio",Log.getStackTraceString(e));
        }

        outgoingRulesView = (ListView) findViewById(R.id.listaSal);
        incomingRulesView = (ListView) findViewById(R.id.listaEnt);
        outgoingCallsView = (ListView) findViewById(R.id.listaSalientes);
        incomingCallsView = (ListView) findViewById(R.id.listaEntrantes);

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
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar));
        if(SettingsStore.getInstance(this).hasPendingChanges()){
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);
        }
        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View v, int pos, final long id) {
        try {
            ElementosAdapter adapter = null;
            if (parent == incomingCallsView) {
                if (!incomingCallItems.get(pos).getNombre().equals(getString(R.string.permitirentrantes))) {
                    return;
                }
                if (incomingCallItems.get(pos).getEstado() == 0) {
                    incomingCallItems.get(pos).setEstado(1);
                    getSaveMenuItem().setIcon(getSaveIcon());
                    getSaveMenuItem().setEnabled(true);
                    SettingsStore.getInstance(this).setPendingChanges(true);
                    SettingsStore.getInstance(this).setIncomingCalls(PhoneList.SELECTED, 1);
                    if (incomingRuleItems.get(1).getEstado() != 1 && incomingRuleItems.get(2).getEstado() != 1) {
                        incomingRuleItems.get(0).setEstado(1);
                        SettingsStore.getInstance(this).setIncomingAllowAll(PhoneList.SELECTED, 1);
                    }
                    incomingRulesView.setVisibility(View.VISIBLE);
                    incomingCallAdapter.notifyDataSetChanged();
                    adapter = incomingRuleAdapter;
                } else {
                    incomingCallItems.get(pos).setEstado(0);
                    getSaveMenuItem().setIcon(getSaveIcon());
                    getSaveMenuItem().setEnabled(true);
                    SettingsStore.getInstance(this).setPendingChanges(true);
                    SettingsStore.getInstance(this).setIncomingCalls(PhoneList.SELECTED, 0);
                    incomingRuleItems.get(0).setEstado(0);
                    SettingsStore.getInstance(this).setIncomingAllowAll(PhoneList.SELECTED, 0);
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
                    SettingsStore.getInstance(this).setPendingChanges(true);
                    SettingsStore.getInstance(this).setOutgoingCalls(PhoneList.SELECTED, 1);
                    if (outgoingRuleItems.get(1).getEstado() != 1 && outgoingRuleItems.get(2).getEstado() != 1) {
                        outgoingRuleItems.get(0).setEstado(1);
                        SettingsStore.getInstance(this).setOutgoingAllowAll(PhoneList.SELECTED, 1);
                    }
                    outgoingRulesView.setVisibility(View.VISIBLE);
                    outgoingCallAdapter.notifyDataSetChanged();
                    adapter = outgoingRuleAdapter;
                } else {
                    outgoingCallItems.get(pos).setEstado(0);
                    getSaveMenuItem().setIcon(getSaveIcon());
                    getSaveMenuItem().setEnabled(true);
                    SettingsStore.getInstance(this).setPendingChanges(true);
                    SettingsStore.getInstance(this).setOutgoingCalls(PhoneList.SELECTED, 0);
                    outgoingRuleItems.get(0).setEstado(0);
                    SettingsStore.getInstance(this).setOutgoingAllowAll(PhoneList.SELECTED, 0);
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
                        SettingsStore.getInstance(this).setPendingChanges(true);
                        SettingsStore.getInstance(this).setIncomingBlacklist(PhoneList.SELECTED, 1);
                        if (incomingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.bloquewhitelistent))) {
                            if (incomingRuleItems.get(pos - 1).getEstado() == 1) {
                                incomingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setIncomingWhitelist(PhoneList.SELECTED, 0);
                            }
                        }
                        if (incomingRuleItems.get(pos - 2).getNombre().equals(getString(R.string.permitirtodoent))) {
                            if (incomingRuleItems.get(pos - 2).getEstado() == 1) {
                                incomingRuleItems.get(pos - 2).setEstado(0);
                                SettingsStore.getInstance(this).setIncomingAllowAll(PhoneList.SELECTED, 0);
                            }
                        }
                        incomingRuleAdapter.notifyDataSetChanged();
                    }
                }
                if (incomingRuleItems.get(pos).getNombre().equals(getString(R.string.bloquewhitelistent))) {
                    if (incomingRuleItems.get(pos).getEstado() == 0) {
                        incomingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setPendingChanges(true);
                        SettingsStore.getInstance(this).setIncomingWhitelist(PhoneList.SELECTED, 1);
                        if (incomingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloqueoblacklistent))) {
                            if (incomingRuleItems.get(pos + 1).getEstado() == 1) {
                                incomingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setIncomingBlacklist(PhoneList.SELECTED, 0);
                            }
                        }
                        if (incomingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.permitirtodoent))) {
                            if (incomingRuleItems.get(pos - 1).getEstado() == 1) {
                                incomingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setIncomingAllowAll(PhoneList.SELECTED, 0);
                            }
                        }
                        incomingRuleAdapter.notifyDataSetChanged();
                    }
                }
                if (incomingRuleItems.get(pos).getNombre().equals(getString(R.string.permitirtodoent))) {
                    if (incomingRuleItems.get(pos).getEstado() == 0) {
                        incomingRuleItems.get(pos).setEstado(1);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setPendingChanges(true);
                        SettingsStore.getInstance(this).setIncomingAllowAll(PhoneList.SELECTED, 1);
                        if (incomingRuleItems.get(pos + 2).getNombre().equals(getString(R.string.bloqueoblacklistent))) {
                            if (incomingRuleItems.get(pos + 2).getEstado() == 1) {
                                incomingRuleItems.get(pos + 2).setEstado(0);
                                SettingsStore.getInstance(this).setIncomingBlacklist(PhoneList.SELECTED, 0);
                            }
                        }
                        if (incomingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloquewhitelistent))) {
                            if (incomingRuleItems.get(pos + 1).getEstado() == 1) {
                                incomingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setIncomingWhitelist(PhoneList.SELECTED, 0);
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
                        SettingsStore.getInstance(this).setPendingChanges(true);
                        SettingsStore.getInstance(this).setOutgoingBlacklist(PhoneList.SELECTED, 1);
                        if (outgoingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.bloquewhitelistsal))) {
                            if (outgoingRuleItems.get(pos - 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setOutgoingWhitelist(PhoneList.SELECTED, 0);
                            }
                        }
                        if (outgoingRuleItems.get(pos - 2).getNombre().equals(getString(R.string.permitirtodosal))) {
                            if (outgoingRuleItems.get(pos - 2).getEstado() == 1) {
                                outgoingRuleItems.get(pos - 2).setEstado(0);
                                SettingsStore.getInstance(this).setOutgoingAllowAll(PhoneList.SELECTED, 0);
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
                        SettingsStore.getInstance(this).setPendingChanges(true);
                        SettingsStore.getInstance(this).setOutgoingWhitelist(PhoneList.SELECTED, 1);
                        if (outgoingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloqueoblacklistsal))) {
                            if (outgoingRuleItems.get(pos + 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setOutgoingBlacklist(PhoneList.SELECTED, 0);
                            }
                        }
                        if (outgoingRuleItems.get(pos - 1).getNombre().equals(getString(R.string.permitirtodosal))) {
                            if (outgoingRuleItems.get(pos - 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos - 1).setEstado(0);
                                SettingsStore.getInstance(this).setOutgoingAllowAll(PhoneList.SELECTED, 0);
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
                        SettingsStore.getInstance(this).setPendingChanges(true);
                        SettingsStore.getInstance(this).setOutgoingAllowAll(PhoneList.SELECTED, 1);
                        if (outgoingRuleItems.get(pos + 2).getNombre().equals(getString(R.string.bloqueoblacklistsal))) {
                            if (outgoingRuleItems.get(pos + 2).getEstado() == 1) {
                                outgoingRuleItems.get(pos + 2).setEstado(0);
                                SettingsStore.getInstance(this).setOutgoingBlacklist(PhoneList.SELECTED, 0);
                            }
                        }
                        if (outgoingRuleItems.get(pos + 1).getNombre().equals(getString(R.string.bloquewhitelistsal))) {
                            if (outgoingRuleItems.get(pos + 1).getEstado() == 1) {
                                outgoingRuleItems.get(pos + 1).setEstado(0);
                                SettingsStore.getInstance(this).setOutgoingWhitelist(PhoneList.SELECTED, 0);
                            }
                        }
                        adapter = outgoingRuleAdapter;
                    }
                }
            }


            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e){
            Log.d("Genio",Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        androidx.appcompat.app.b.a dialog;
        CharSequence posButton = ButtonSpans.getOkSpanVariant3(this);
        CharSequence negButton = ButtonSpans.getBackSpanVariant(this);

        switch(id) {
            case R.id.mnuGuardar:
                dialog = new androidx.appcompat.app.b.a(this);
                dialog.q(getString(R.string.confirm));
                dialog.h(getString(R.string.areyousurenorm));
                dialog.n(posButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveConfig();
                                dialog.dismiss();
                            }
                        });
                dialog.j(negButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.a().show();
                return true;
            case R.id.mnuCargar:
                dialog = new androidx.appcompat.app.b.a(this);
                dialog.q(getString(R.string.confirm));
                dialog.h(getString(R.string.areyousurenorm));
                dialog.n(posButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                loadConfig();
                                dialog.dismiss();
                            }
                        });
                dialog.j(negButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.a().show();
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

    public void setupLists(){
        int tipo = 2;

        //Grupos de llamadas
        incomingCallItems.add(new Elementos(
                getString(R.string.permitirentrantes),
                R.drawable.received_call, SettingsStore.getInstance(this).getIncomingCalls(PhoneList.SELECTED)));
        incomingCallAdapter = new ElementosAdapter(this, incomingCallItems, tipo);
        incomingCallsView.setOnItemClickListener(this);
        incomingCallsView.setAdapter(incomingCallAdapter);

        outgoingCallItems.add(new Elementos(
                getString(R.string.permitirsalientes),
                R.drawable.dialed_call, SettingsStore.getInstance(this).getOutgoingCalls(PhoneList.SELECTED)));
        outgoingCallAdapter = new ElementosAdapter(this, outgoingCallItems, tipo);
        outgoingCallsView.setOnItemClickListener(this);
        outgoingCallsView.setAdapter(outgoingCallAdapter);

        //Llamadas entrantes
        incomingRuleItems.add(new Elementos(
                getString(R.string.permitirtodoent),
                R.drawable.ic_check_circle_black_24dp, SettingsStore.getInstance(this).getIncomingAllowAll(PhoneList.SELECTED)));
        incomingRuleItems.add(new Elementos(
                getString(R.string.bloquewhitelistent),
                R.drawable.white_list, SettingsStore.getInstance(this).getIncomingWhitelist(PhoneList.SELECTED)));
        incomingRuleItems.add(new Elementos(
                getString(R.string.bloqueoblacklistent),
                R.drawable.black_list, SettingsStore.getInstance(this).getIncomingBlacklist(PhoneList.SELECTED)));
        incomingRuleAdapter = new ElementosAdapter(this, incomingRuleItems, tipo);
        incomingRulesView.setOnItemClickListener(this);
        if(SettingsStore.getInstance(this).getIncomingCalls(PhoneList.SELECTED)==1)
            incomingRulesView.setVisibility(View.VISIBLE);
        incomingRulesView.setAdapter(incomingRuleAdapter);

        //Llamadas salientes
        outgoingRuleItems.add(new Elementos(
                getString(R.string.permitirtodosal),
                R.drawable.ic_check_circle_black_24dp, SettingsStore.getInstance(this).getOutgoingAllowAll(PhoneList.SELECTED)));
        outgoingRuleItems.add(new Elementos(
                getString(R.string.bloquewhitelistsal),
                R.drawable.white_list, SettingsStore.getInstance(this).getOutgoingWhitelist(PhoneList.SELECTED)));
        outgoingRuleItems.add(new Elementos(
                getString(R.string.bloqueoblacklistsal),
                R.drawable.black_list, SettingsStore.getInstance(this).getOutgoingBlacklist(PhoneList.SELECTED)));
        outgoingRuleAdapter = new ElementosAdapter(this, outgoingRuleItems, tipo);
        outgoingRulesView.setOnItemClickListener(this);
        if(SettingsStore.getInstance(this).getOutgoingCalls(PhoneList.SELECTED)==1)
            outgoingRulesView.setVisibility(View.VISIBLE);
        outgoingRulesView.setAdapter(outgoingRuleAdapter);
    }
}
