/*
 * Builds and runs a full-screen dialog that edits one planner slot across three tabs: a
 * single-choice access grid (tab 0), a main mode cell plus eight category options (tab 1), and a
 * grid of visible apps (tab 2). The constructor seeds every grid from a list of PlannerData,
 * reading getDays() as the access index, getHour() as a mode code and getPackageName() as app
 * names. Clicks change element states in the shared lists, using state 10 for selected and 9 for
 * unselected, and app order 5 for chosen and 6 for not chosen. saveSelection later turns those
 * states into path/value entries in a caller-supplied map. Confirming, deleting or cancelling all
 * reach the listener before the dismiss listener clears every state.
 */
package com.pelrelio.parent.planner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.apps.AppItemStore;
import com.pelrelio.parent.component.SpanButton;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.sync.DataSync;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.IconCache;
import com.pelrelio.sync.PhoneList;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class PlannerModeDialog extends Dialog {

    /**
     * Supplies strings, resources and the app loader context; every label and path lookup in the
     * dialog goes through it.
     */
    private AppCompatActivity activity;
    private PlannerResultListener listener;

    /**
     * Eight category options in a fixed order (recent, ebook, camera, media, study, featured,
     * social, games) whose codes are 0, 4, 6, 5, 2, 1, 7, 3; click handlers replace entries by
     * position, so that order must stay in step with the switch statements below.
     */
    private ArrayList<Elementos> optionElements;
    /**
     * Eleven single-choice access entries; the list index, not an id field, is what saveSelection
     * stores for the selected one.
     */
    private ArrayList<Elementos> accessElements;
    /**
     * Always holds exactly one element, whose code is 0 (default), 8 (full) or 9 (all limited);
     * the rest of the dialog reads mainElements.get(0).code to decide how options and apps behave.
     */
    private ArrayList<Elementos> mainElements;

    /**
     * Apps shown in tab 2; getOrder() of 5 marks an app as chosen for saving and 6 as not chosen.
     */
    private ArrayList<AppItem> apps = new ArrayList<>();
    private PlannerAdapter appAdapter;
    private AppItemStore appLoader = null;

    private View deleteButton;

    /**
     * Names of chosen apps. It is seeded from PlannerData package names, while clicks and
     * updateAppState match it against getDisplayName().
     */
    private ArrayList<String> selectedPackages = new ArrayList<>();

    private TabLayout tabs;
    private GridPlannerApps appsGrid;
    private GridView optionGrid;
    private GridView accessGrid;
    private GridView mainGrid;
    private ElementosAdapter accessAdapter;
    private ElementosAdapter optionAdapter;
    private ElementosAdapter mainAdapter;

    public void setHeaderIcon(Drawable d){
    }


    @Override
    public void dismiss() {
        super.dismiss();

        // Unregisters the listener that show() added, so icon path changes stop refreshing this
        // dialog's adapter once it is gone.
        IconCache.removeListener(iconListener);
    }

    IconCache.PathListener iconListener=new IconCache.PathListener() {
        @Override
        public void onPathChanged(String pathName) {
            try{
                // Only redraws the app grid so newly cached icons appear; any exception from the
                // adapter is swallowed.
                if(appAdapter!=null) appAdapter.notifyDataSetChanged();
            }catch(Exception e){}
        }
    };

    /**
     * Does nothing until setupAppList has created appAdapter, so it is only useful after
     * construction.
     */
    public void reloadApps(){
        try{
            if(appAdapter!=null){
                appLoader = new AppItemStore(activity, PhoneList.SELECTED);
                if(apps==null){
                    apps=appLoader.getVisibleItems();
                }else{
                    // Carries the pinned flag and order of each current app over to the freshly
                    // loaded item with the same display name, compared case-insensitively, so
                    // chosen apps stay chosen after a reload; on duplicate names only the first
                    // match in the new list is updated.
                    ArrayList<AppItem> list=appLoader.getVisibleItems();
                    for(AppItem ai1:apps){
                        for(AppItem ai2:list){
                            if(ai2.getDisplayName().equalsIgnoreCase(ai1.getDisplayName())){
                                ai2.setPinned(ai1.isPinned());
                                ai2.setOrder(ai1.getOrder());
                                break;
                            }
                        }
                    }
                    // Refills the existing list in place instead of assigning a new one, so
                    // anything holding this list reference sees the reloaded items.
                    apps.clear();
                    for(AppItem ai2:list){
                        apps.add(ai2);
                    }
                }
                appAdapter.notifyDataSetChanged();
            }
        }catch(Exception e){}
    }


    @Override
    public void show() {
        super.show();
        // Stretches the dialog window to full screen; this is done after super.show() so it
        // applies to the window that is now showing.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Paired with the removal in dismiss(); calling show() again without a dismiss would
        // register the same listener a second time.
        IconCache.addListener(iconListener);
    }

    public PlannerModeDialog(final AppCompatActivity act, ArrayList<PlannerData> pdlist, PlannerGrid po, final PlannerResultListener listener) {
        super(act);
        // Every setup step runs inside one try block whose exception is swallowed, so a failure
        // part-way leaves the dialog only partly wired.
        try {
            this.activity=act;
            this.listener=listener;

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(true);
            setContentView(R.layout.dialog_scheduler_elegir);

            tabs = findViewById(R.id.tabsPlannerDialog);
            for (int i = 0; i < tabs.getTabCount(); i++) {

                // Tab views live inside the TabLayout's first child (the tab strip), so each one
                // is reached through getChildAt(0) to adjust its side margins.
                View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                // setMargins takes pixels, so this is 15 raw pixels.
                int marginPx=15;
                p.setMargins(marginPx, 0, marginPx, 0);
                tab.requestLayout();

            }

            LinearLayout lay = findViewById(R.id.linlay);

            deleteButton = findViewById(R.id.imgDelete);


            mainGrid = findViewById(R.id.listaMain);
            mainElements = new ArrayList<>();

            setHeaderIcon(act.getResources().getDrawable(R.drawable.ic_save_black_24dp));

            optionGrid = findViewById(R.id.listaOpc);
            accessGrid = findViewById(R.id.listaAcc);
            appsGrid = findViewById(R.id.listaAppsPlanner);
            optionElements = new ArrayList<>();
            accessElements = new ArrayList<>();



            // Order matters here: setupAppList fills selectedPackages and creates appAdapter, and
            // setupMainAndOptions fills mainElements, and updateAppChecks needs both before it can
            // mark apps.
            boolean isAccessUsed=setupAccessElements(pdlist);
            appLoader = new AppItemStore(activity, PhoneList.SELECTED);
            apps = appLoader.getVisibleItems();

            boolean isOptUsed=setupMainAndOptions(pdlist);
            boolean isAppUsed=setupAppList(apps , pdlist);

            updateAppChecks();


            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab 0 shows only the access grid and tab 1 the main cell with its options;
                    // every other position is treated as the apps tab.
                    switch (tab.getPosition()) {
                        case 0:
                            mainGrid.setVisibility(View.GONE);
                            optionGrid.setVisibility(View.GONE);
                            accessGrid.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            optionGrid.setVisibility(View.VISIBLE);
                            mainGrid.setVisibility(View.VISIBLE);
                            accessGrid.setVisibility(View.GONE);
                            break;
                        default:
                            mainGrid.setVisibility(View.GONE);
                            optionGrid.setVisibility(View.GONE);
                            accessGrid.setVisibility(View.GONE);
                            appsGrid.setVisibility(View.VISIBLE);
                            // Recomputes the app marks from the current mode and options each time
                            // the apps tab opens, then returns early so the apps grid is not
                            // hidden by the line after the switch.
                            updateAppChecks();
                            appAdapter.notifyDataSetInvalidated();
                            return;
                    }
                    appsGrid.setVisibility(View.GONE);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });


            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs for every dismiss path (cancel, ok, delete, back), so the listener is
                    // always told the dialog closed and all selections are reset afterwards.
                    listener.onClosed();
                    resetSelections();
                }
            });

            Button btnCancel=findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(act,btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button btnOk=findViewById(R.id.btnOk);
            ButtonSpans.applyOkPressedSpans(act,btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onConfirm runs before dismiss, so the listener still sees the chosen states
                    // at that point, for example to call saveSelection; the dismiss listener
                    // resets them only afterwards.
                    listener.onConfirm(false);
                    dismiss();
                }
            });

            // Opens on a later tab only when no access item was preselected: options win over
            // apps. For example, entries with mode code 4 and no day open tab 1, and entries with
            // only a package name open tab 2.
            if(!isAccessUsed && isOptUsed || !isAccessUsed && isAppUsed){
                TabLayout.Tab tab=null;
                if(isOptUsed){
                    tab = tabs.getTabAt(1);
                }else {
                    tab = tabs.getTabAt(2);
                }
                tabs.selectTab(tab);
            }

            // The delete control appears only when the slot already holds something; its click
            // reports onConfirm(true) and then closes.
            if ((isOptUsed || isAppUsed || isAccessUsed) && deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onConfirm(true);
                        dismiss();
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            if(deleteButton instanceof SpanButton){
                ButtonSpans.applyTrashSpans(act,(SpanButton) deleteButton);
            }

        }catch(Exception e){}
    }

    /**
     * Marks every app from the current main mode: 8 pins all apps, 9 unpins all, and otherwise an
     * app is pinned when its category maps to a selected option code. In each case updateAppState
     * then sets the order from selectedPackages, so the order reflects chosen names and not the
     * pinned flag.
     */
    private void updateAppChecks(){
        try{
            int opt=mainElements.get(0).code;
            switch (opt) {
                case 8:
                    for (AppItem it : apps) {
                        it.setPinned(true);
                        updateAppState(it);
                    }
                    break;
                case 9:
                    for (AppItem it : apps) {
                        it.setPinned(false);
                        updateAppState(it);
                    }
                    break;
                default:
                    // With no option selected every app is unpinned; otherwise, for example,
                    // selected codes [0, 3] pin apps whose primary category is 0 or 4, because
                    // mapCategoryIndex maps 4 to 3.
                    ArrayList<Integer> mainCategories=getSelectedOptionIds();
                    if(mainCategories.size()==0){
                        for(AppItem it:apps){
                            it.setPinned(false);
                            updateAppState(it);
                        }
                    }else {
                        for (AppItem it : apps) {
                            int cat=mapCategoryIndex(it.getPrimaryCategory());
                            it.setPinned(mainCategories.indexOf(cat)>=0);
                            updateAppState(it);
                        }
                    }
            }
        }catch (Exception e){}
    }

    /**
     * Returns the codes, not the positions, of options in state 10, sorted ascending; for example,
     * selected ebook (4) and recent (0) give [0, 4], which keeps the joined string in
     * saveSelection in a stable order.
     */
    private ArrayList<Integer> getSelectedOptionIds(){
        ArrayList<Integer> ret=new ArrayList<>();
        for(int i=0 ; i<optionElements.size() ; i++){
            Elementos el=optionElements.get(i);
            if(el.getState()==10)ret.add(el.code);
        }
        Collections.sort(ret);
        return ret;
    }

    /**
     * Any entry with a non-empty package name marks the apps tab as used; the app list is sorted
     * by AppItem's natural order before the adapter is built, so grid positions match the sorted
     * list that the click handler indexes.
     */
    private boolean setupAppList(ArrayList<AppItem> appItems , ArrayList<PlannerData> pd){
        boolean isAppUsed=false;
        try {

            for (PlannerData pdv : pd) {
                String packageName = pdv.getPackageName();
                if(!packageName.equals("")) {
                    selectedPackages.add(packageName);
                    isAppUsed=true;
                }
            }

            Collections.sort(appItems);
            appAdapter = new PlannerAdapter(activity, appItems);
            appsGrid.setOnItemClickListener(appItemClickListener);
            appsGrid.setAdapter(appAdapter);

        }catch(Exception e){}
        return isAppUsed;
    }

    private boolean setupAccessElements(ArrayList<PlannerData> pdlist){
        boolean isAccessUsed=false;
        int selectedDay=-1;
        // If several entries carry a day of 0 or more, the last one wins; a negative day means no
        // access choice for that entry.
        for(PlannerData pdv:pdlist) {
            int accessId = pdv.getDays();
            if (accessId >=0 ){
                selectedDay=pdv.getDays();
                isAccessUsed=true;
            }
        }
        // The selected entry gets state 10 and its first drawable, and every other entry gets
        // state 9 and its second drawable; with selectedDay -1 all eleven start unselected.
        accessElements.add(new Elementos(activity.getString(R.string.acomer), (selectedDay==0)?R.drawable.acenar:R.drawable.acenar2, (selectedDay==0)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.adormir), (selectedDay==1)?R.drawable.adormir:R.drawable.adormir2, (selectedDay==1)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.aestudiar), (selectedDay==2)?R.drawable.aestudiar:R.drawable.aestudiar2, (selectedDay==2)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.alavarselosdientes), (selectedDay==3)?R.drawable.lavardientes:R.drawable.lavardientes2, (selectedDay==3)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.vamonos), (selectedDay==4)?R.drawable.vamonos:R.drawable.vamonos2, (selectedDay==4)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.aducharse), (selectedDay==5)?R.drawable.aducharse:R.drawable.aducharse2, (selectedDay==5)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.hablemos), (selectedDay==6)?R.drawable.hablar:R.drawable.hablar2, (selectedDay==6)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.ajugar), (selectedDay==7)?R.drawable.deporte:R.drawable.deporte2, (selectedDay==7)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.pausar), (selectedDay==8)?R.drawable.prayer:R.drawable.prayer2, (selectedDay==8)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.contestame), (selectedDay==9)?R.drawable.contestame:R.drawable.contestame2, (selectedDay==9)?10:9));
        accessElements.add(new Elementos(activity.getString(R.string.apagar), (selectedDay==10)?R.drawable.apagar:R.drawable.apagar2, (selectedDay==10)?10:9));
        accessAdapter = new ElementosAdapter(activity, accessElements, 3);
        accessGrid.setOnItemClickListener(accessItemClickListener);
        accessGrid.setAdapter(accessAdapter);
        if(selectedDay<0) isAccessUsed=false;
        return isAccessUsed;
    }

    private boolean setupMainAndOptions(ArrayList<PlannerData> pdlist){
        // -1: no entry yet, 1: every entry so far has the mode, 0: some entry has another value
        int fullMode=-1;
        int allLimitedMode=-1;
        String catUsed="";
        mainElements.clear();


        // Each entry with a non-negative hour is one mode code; codes are also joined with "_"
        // into catUsed, so [4, 2] gives "4_2".
        for(PlannerData pd:pdlist){
            int modeCode = pd.getHour();
            if(modeCode>=0){
                // Once either flag reaches 0 it stays 0. For example, codes [8, 8] leave fullMode
                // at 1, while [8, 4] and [4, 8] both end at 0.
                fullMode=(modeCode==8 && fullMode!=0)?1:0;
                allLimitedMode=(modeCode==9 && allLimitedMode!=0)?1:0;

                if(catUsed.equalsIgnoreCase(""))catUsed=String.valueOf(modeCode);
                else catUsed=catUsed+"_"+modeCode;
            }
        }

        TabLayout.Tab tab=tabs.getTabAt(2);

        Elementos el=null;
        // Full mode wins over all limited; when neither flag is 1, the main cell starts as the
        // unselected default with code 0.
        if(fullMode==1){
            el=createFullMode(true);
            tab.view.setEnabled(true);
            mainElements.add(el);
        }else {
            tab.view.setEnabled(true);
            if(allLimitedMode==1)el=createAllLimitedMode(true);
            else el=createDefaultMode(false);
            mainElements.add(el);
        }

        mainAdapter = new ElementosAdapter(activity, mainElements, 5);
        mainGrid.setOnItemClickListener(mainItemClickListener);
        mainGrid.setAdapter(mainAdapter);

        optionElements.clear();

        // Each option starts selected when its code is found in catUsed through containsCategory;
        // for example, catUsed "0_4" preselects recent and ebook, and "8" preselects all eight.
        el = createRecentMode(containsCategory(catUsed, 0));
        optionElements.add(el);

        el = createEbookMode(containsCategory(catUsed, 4));
        optionElements.add(el);

        el = createCameraMode(containsCategory(catUsed, 6));
        optionElements.add(el);

        el = createMediaMode(containsCategory(catUsed, 5));
        optionElements.add(el);

        el = createStudyMode(containsCategory(catUsed, 2));
        optionElements.add(el);

        el = createFeaturedMode(containsCategory(catUsed, 1));
        optionElements.add(el);

        el = createSocialMode(containsCategory(catUsed, 7));
        optionElements.add(el);

        el = createGamesMode(containsCategory(catUsed, 3));
        optionElements.add(el);

        optionAdapter = new ElementosAdapter(activity, optionElements, 4);
        optionGrid.setOnItemClickListener(optionItemClickListener);
        optionGrid.setAdapter(optionAdapter);

        // Reports whether any entry carried a mode code, which drives the initial tab and the
        // delete control.
        return !catUsed.equals("");
    }

    // maps an app category to the option code used by the planner
    private int mapCategoryIndex(int category){
        // Category 2 and any value not listed fall through to -1, which never equals a selected
        // option code, so such apps are never pinned by option selection.
        switch(category){
            case 0: return 0;
            case 1: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            case 6: return 5;
            case 7: return 6;
            case 8: return 7;
        }
        return -1;
    }

    private AdapterView.OnItemClickListener accessItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Keeps at most one access item selected: clicking an unselected item clears every
            // state-10 item and selects the clicked one, while clicking the selected item clears
            // all of them.
            if(!view.isActivated()){

                for(int i=0; i<accessElements.size(); i++  ){
                    if(accessElements.get(i).getState()==10){
                        accessElements.get(i).setState(9);
                        getItemView(i, accessGrid).setActivated(false);
                    }
                }
                view.setActivated(true);
                accessElements.get(position).setState(10);
                // Rebuilds all eleven elements so that their state and drawable match the choice;
                // -1 rebuilds them all as unselected.
                selectAccessItem(position);
            }
            else {
                view.setActivated(false);
                accessElements.get(position).setState(9);
                selectAccessItem(-1);
            }

            accessAdapter.notifyDataSetChanged();
        }
    };

    private AdapterView.OnItemClickListener mainItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Only the single main cell reacts; each click steps the mode from default (0, or -1)
            // to full (8), then to all limited (9), then back to default, with options all
            // selected for full and all cleared otherwise.
            if(position==0) {
                try{
                    TabLayout.Tab tab2=tabs.getTabAt(2);
                    View relTab=tab2.view;
                    Elementos el = null;
                    // mode codes: 0 normal, 8 full, 9 all limited
                    switch (mainElements.get(0).code) {
                        case 0:
                        case -1:
                            el = createFullMode(true);
                            mainElements.set(0, el);
                            applyModeSelection(true);
                            view.setActivated(true);
                            mainAdapter.notifyDataSetChanged();
                            optionAdapter.notifyDataSetChanged();
                            break;
                        case 8:
                            el = createAllLimitedMode(true);
                            mainElements.set(0, el);
                            applyModeSelection(false);
                            view.setActivated(true);
                            mainAdapter.notifyDataSetChanged();
                            optionAdapter.notifyDataSetChanged();
                            break;
                        case 9:
                            el = createDefaultMode(false);
                            mainElements.set(0, el);
                            applyModeSelection(false);
                            view.setActivated(false);
                            mainElements.get(position).setState(9);
                            mainAdapter.notifyDataSetChanged();
                            optionAdapter.notifyDataSetChanged();
                            break;
                        default:
                            // An unexpected code leaves everything unchanged and skips enabling
                            // the apps tab.
                            return;
                    }

                    relTab.setEnabled(true);

                }catch(Exception e){}
            }

        }
    };

    private AdapterView.OnItemClickListener optionItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
            try{
                TabLayout.Tab tab2=tabs.getTabAt(2);
                View relTab=tab2.view;
                // Selecting an option while seven are already selected makes all eight selected,
                // so the main cell switches to full mode; any other change drops the main cell
                // back to the unselected default.
                if(!view.isActivated()){
                    int count=0;
                    for(int i=0; i<optionElements.size(); i++  ){
                        if(optionElements.get(i).getState()==10)count++;
                    }
                    if(count==7){
                        getItemView(0, mainGrid).setActivated(true);
                        mainElements.get(0).setState(10);
                        Elementos el = createFullMode(true);
                        mainElements.set(0, el);
                        view.setActivated(true);
                    }else {
                        view.setActivated(true);
                        Elementos el = createDefaultMode(false);
                        mainElements.set(0, el);
                    }

                    relTab.setEnabled(true);


                    Elementos el1=null;
                    // The old element is replaced by a newly built one for the same position, so
                    // the switch must use the same position order as setupMainAndOptions.
                    optionElements.get(position).setState(10);
                    switch(position){
                        case 0:el1 = createRecentMode(true); optionElements.set(position, el1);break;
                        case 1:el1 = createEbookMode(true); optionElements.set(position, el1);break;
                        case 2:el1 = createCameraMode(true); optionElements.set(position, el1);break;
                        case 3:el1 = createMediaMode(true); optionElements.set(position, el1);break;
                        case 4:el1 = createStudyMode(true); optionElements.set(position, el1);break;
                        case 5:el1 = createFeaturedMode(true); optionElements.set(position, el1);break;
                        case 6:el1 = createSocialMode(true); optionElements.set(position, el1);break;
                        case 7:el1 = createGamesMode(true); optionElements.set(position, el1);break;
                    }

                    mainAdapter.notifyDataSetChanged();
                }else {
                    getItemView(0, mainGrid).setActivated(false);
                    // Sets the code to 0 at once, though the element is replaced by a new default
                    // element further down in this branch.
                    mainElements.get(0).code=0;
                    mainElements.get(0).setState(9);
                    view.setActivated(false);

                    relTab.setEnabled(true);

                    Elementos el1=null;
                    optionElements.get(position).setState(9);
                    switch(position){

                        case 0:el1 = createRecentMode(false); optionElements.set(position, el1);break;
                        case 1:el1 = createEbookMode(false); optionElements.set(position, el1);break;
                        case 2:el1 = createCameraMode(false); optionElements.set(position, el1);break;
                        case 3:el1 = createMediaMode(false); optionElements.set(position, el1);break;
                        case 4:el1 = createStudyMode(false); optionElements.set(position, el1);break;
                        case 5:el1 = createFeaturedMode(false); optionElements.set(position, el1);break;
                        case 6:el1 = createSocialMode(false); optionElements.set(position, el1);break;
                        case 7:el1 = createGamesMode(false); optionElements.set(position, el1);break;

                    }
                    Elementos el = createDefaultMode(false);
                    mainElements.set(0, el);
                    mainAdapter.notifyDataSetChanged();
                }

                optionAdapter.notifyDataSetChanged();
            }catch(Exception e){}
        }
    };

    private AdapterView.OnItemClickListener appItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try{
                // Position indexes the sorted apps list that the adapter was built from; choosing
                // sets order 5 and adds the display name once, and clearing sets order 6 and
                // removes it.
                AppItem ai=apps.get(position);
                String packageName=ai.getDisplayName();
                int index=selectedPackages.indexOf(packageName);
                if(!view.isActivated()){
                    ai.setOrder(5);
                    getItemView(position, appsGrid).setActivated(true);
                    view.setActivated(true);
                    if(index<0)selectedPackages.add(packageName);
                }else{
                    ai.setOrder(6);
                    getItemView(position, appsGrid).setActivated(false);
                    view.setActivated(false);
                    if(index>=0)selectedPackages.remove(index);
                }
                appAdapter.notifyDataSetChanged();
            }catch (Exception e){}
        }
    };

    /**
     * Returns the on-screen child view when the position is visible; otherwise it asks the adapter
     * for a new view that is not attached to the grid, so activation set on it does not show until
     * the adapter redraws.
     */
    private View getItemView(int position, GridView gridView) {
        int firstListItemPosition = gridView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + gridView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return gridView.getAdapter().getView(position, null, gridView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return gridView.getChildAt(childIndex);
        }
    }

    /**
     * Main cell element for full mode (code 8); result picks state 10 or 9, while the icon stays
     * the same either way.
     */
    private Elementos createFullMode(boolean result) {
        int av=(result)?10:9;
        Elementos el=new Elementos(getLabel(R.string.modefull), R.drawable.completo, av);
        el.code = 8;
        return el;
    }

    private Elementos createAllLimitedMode(boolean result) {
        int av=(result)?10:9;
        Elementos el=new Elementos(getLabel(R.string.mode_alllimited), R.drawable.completo_disabled, av);
        el.code = 9;
        return el;
    }

    /**
     * The default cell reuses the full-mode label with the disabled icon; code 0 is what later
     * tells saveSelection to store individual categories.
     */
    private Elementos createDefaultMode(boolean result) {
        int av=(result)?10:9;
        Elementos el=new Elementos(getLabel(R.string.modefull), R.drawable.completo_disabled, av);
        el.code = 0;
        return el;
    }

    /**
     * Each option builder picks the normal icon and state 10 when result is true, or the disabled
     * icon and state 9 otherwise, and fixes the option's code; recent uses code 0.
     */
    private Elementos createRecentMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.recieninstall:R.drawable.recieninstall_disabled;
        Elementos el=new Elementos(getLabel(R.string.modorecentylyinstalled), drawable, av);
        el.code = 0;
        return el;
    }

    private Elementos createEbookMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.ebook:R.drawable.ebook_disabled;
        Elementos el=new Elementos(getLabel(R.string.modeebook), drawable, av);
        el.code = 4;
        return el;
    }

    private Elementos createCameraMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.camara:R.drawable.camara_disabled;
        Elementos el=new Elementos(getLabel(R.string.modecamera), drawable, av);
        el.code = 6;
        return el;
    }

    private Elementos createMediaMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.musica:R.drawable.musica_disabled;
        Elementos el=new Elementos(getLabel(R.string.modemedialplayer), drawable, av);
        el.code = 5;
        return el;
    }

    private Elementos createStudyMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.estudio:R.drawable.estudio_disabled;
        Elementos el=new Elementos(getLabel(R.string.modoestudio), drawable, av);
        el.code = 2;
        return el;
    }

    private Elementos createFeaturedMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.destacadas:R.drawable.destacadas_disabled;
        Elementos el=new Elementos(getLabel(R.string.modefeatured), drawable, av);
        el.code = 1;
        return el;
    }

    private Elementos createSocialMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.snapchat:R.drawable.snapchat_disabled;
        Elementos el=new Elementos(getLabel(R.string.modesocialnetworks), drawable, av);
        el.code = 7;
        return el;
    }

    private Elementos createGamesMode(boolean result) {
        int av=(result)?10:9;
        int drawable= (result)?R.drawable.juegoonline:R.drawable.juegoonline_disabled;
        Elementos el=new Elementos(getLabel(R.string.modegames), drawable, av);
        el.code = 3;
        return el;
    }

    private String getLabel(int id) {
        return activity.getString(id);
    }

    /**
     * Rebuilds all eight options with the same state, used when the main mode jumps to full (true)
     * or away from it (false); visible views are marked activated either way, and the adapter
     * redraw that follows shows the new states.
     */
    private void applyModeSelection(boolean result) {

        Elementos el=null;
        for(int i=0; i<optionElements.size(); i++  ){
            View view= getItemView(i, optionGrid);
            view.setActivated(true);
            switch(i){
                case 0: el=createRecentMode(result);    optionElements.set(0, el); break;
                case 1: el=createEbookMode(result);     optionElements.set(1, el); break;
                case 2: el=createCameraMode(result);    optionElements.set(2, el); break;
                case 3: el=createMediaMode(result);     optionElements.set(3, el); break;
                case 4: el=createStudyMode(result);     optionElements.set(4, el); break;
                case 5: el=createFeaturedMode(result);  optionElements.set(5, el); break;
                case 6: el=createSocialMode(result);    optionElements.set(6, el); break;
                case 7: el=createGamesMode(result);     optionElements.set(7, el); break;
            }
        }
    }

    /**
     * Order 5 marks an app as chosen whenever its display name is in selectedPackages, whatever
     * its pinned flag, and 6 otherwise.
     */
    private void updateAppState(AppItem appItem) {
        appItem.setOrder((selectedPackages.indexOf(appItem.getDisplayName())>=0)? 5 : 6);
    }


    /**
     * Called from the dismiss listener so the shared element and app objects go back to
     * unselected; the list contents themselves are kept.
     */
    private void resetSelections() {
        for (int i = 0; i < optionElements.size(); i++) {
            optionElements.get(i).setState(9);
        }
        for (int i = 0; i < accessElements.size(); i++) {
            accessElements.get(i).setState(9);
        }

        mainElements.get(0).setState(9);

        for (int i = 0; i < apps.size(); i++) {
            apps.get(i).setOrder(6);
        }

    }

    /**
     * Expects accessElements to already hold eleven entries, since it uses set at indexes 0 to 10;
     * which 0 to 10 selects one entry and any other value selects none.
     */
    private void selectAccessItem(int which){
        accessElements.set(0, new Elementos(activity.getString(R.string.acomer), (which==0)?R.drawable.acenar:R.drawable.acenar2, (which==0)?10:9));
        accessElements.set(1, new Elementos(activity.getString(R.string.adormir), (which==1)?R.drawable.adormir:R.drawable.adormir2, (which==1)?10:9));
        accessElements.set(2, new Elementos(activity.getString(R.string.aestudiar), (which==2)?R.drawable.aestudiar:R.drawable.aestudiar2, (which==2)?10:9));
        accessElements.set(3, new Elementos(activity.getString(R.string.alavarselosdientes), (which==3)?R.drawable.lavardientes:R.drawable.lavardientes2, (which==3)?10:9));
        accessElements.set(4, new Elementos(activity.getString(R.string.vamonos), (which==4)?R.drawable.vamonos:R.drawable.vamonos2, (which==4)?10:9));
        accessElements.set(5, new Elementos(activity.getString(R.string.aducharse), (which==5)?R.drawable.aducharse:R.drawable.aducharse2, (which==5)?10:9));
        accessElements.set(6, new Elementos(activity.getString(R.string.hablemos), (which==6)?R.drawable.hablar:R.drawable.hablar2, (which==6)?10:9));
        accessElements.set(7, new Elementos(activity.getString(R.string.ajugar), (which==7)?R.drawable.deporte:R.drawable.deporte2, (which==7)?10:9));
        accessElements.set(8, new Elementos(activity.getString(R.string.pausar), (which==8)?R.drawable.prayer:R.drawable.prayer2, (which==8)?10:9));
        accessElements.set(9, new Elementos(activity.getString(R.string.contestame), (which==9)?R.drawable.contestame:R.drawable.contestame2, (which==9)?10:9));
        accessElements.set(10, new Elementos(activity.getString(R.string.apagar), (which==10)?R.drawable.apagar:R.drawable.apagar2, (which==10)?10:9));
    }

    private boolean containsCategory(String catUsed, int category){
        return matchesCategory(catUsed, category+"");
    }

    /**
     * A bare "8" (full) matches every category, and a bare "9" or an empty string matches none;
     * otherwise it is a plain substring test, so "4_2" matches category 2 and 4.
     */
    private boolean matchesCategory(String catUsed, String category){
        if(catUsed.equalsIgnoreCase("8")) return true;
        else if(catUsed.equalsIgnoreCase("9") ||
                catUsed.equalsIgnoreCase("")) return false;
        else if(catUsed.contains(category))return true;
        else return false;
    }
    
    
    
    /**
     * Writes this slot's state into dat as path/value pairs, each key prefixed with the selected
     * phone's scPath; a null value is written whenever a part is empty, and an exception part-way
     * is swallowed after the earlier puts.
     */
    public void saveSelection(int dayOfWeek, int turnOfDay, Map<String, Object> dat, String separator){

        try{
            
            String separatorPath = DataSync.getSeparatorPath();

            // A "_" separator is stored as null; any other separator is stored as given and is
            // also used below to join app names.
            if (separator.equals("_")) {
                dat.put(DatabasePaths.scPath(PhoneList.SELECTED) + separatorPath, null);
            } else {
                dat.put(DatabasePaths.scPath(PhoneList.SELECTED) + separatorPath, separator);
            }

            boolean isAccessOK=false;

            String pathAccess= DataSync.getAccessPath( dayOfWeek,  turnOfDay);
            // Stores the index of the first access item in state 10 as a string, for example "3",
            // or null when none is selected.
            for(int i=0 ; i<accessElements.size() ;i++){
                if(accessElements.get(i).getState()==10){

                    dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathAccess, String.valueOf(i));
                    isAccessOK=true;
                    break;
                }
            }

            if(!isAccessOK){

                dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathAccess, null);
            }


            int mainMode=mainElements.get(0).code;
            String pathOption=DataSync.getOptionPath( dayOfWeek,  turnOfDay);
            // Full and all-limited modes are saved as their single code, and the per-category
            // states are not written.
            if(mainMode==9){
                dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathOption, String.valueOf(9));
            }
            else if(mainMode==8){
                dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathOption, String.valueOf(8));
            }
            else {
                ArrayList<Integer> mainCategories=getSelectedOptionIds();
                String categoryList="";
                // Codes come sorted from getSelectedOptionIds and are joined with "_"; for
                // example, selected study (2) and ebook (4) give "2_4".
                for(Integer ctr:mainCategories){
                    if(ctr!=-1 && ctr!=9 && ctr!=8){
                        if(categoryList.isEmpty())
                            categoryList=String.valueOf(ctr);
                        else
                            categoryList=String.format("%s%s%d", categoryList,"_",ctr);

                    }
                }
                if(categoryList.equalsIgnoreCase("")){
                    dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathOption, null);
                }else if(categoryList.equalsIgnoreCase("0_1_2_3_4_5_6_7")){
                    // every category selected is stored as the full mode
                    dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathOption, "8");

                }else {
                    dat.put(DatabasePaths.scPath(PhoneList.SELECTED) + pathOption, categoryList);
                }
            }


            // The local list shadows the field of the same name, which is why the field is read
            // through this.apps.
            ArrayList<String> apps=new ArrayList<String>();

            for(int i=0 ; i<this.apps.size() ; i++  ){
                // Saves only apps with order 5, sorted by display name and joined with the given
                // separator; for example, "B" and "A" with separator "," give "A,B".
                if(this.apps.get(i).getOrder()==5){
                    String rawPackageName=this.apps.get(i).getDisplayName();
                    apps.add(rawPackageName);
                }
            }

            Collections.sort(apps);
            String appsString="";
            for(String pk:apps){
                if(appsString.equals(""))appsString=pk;
                else appsString=appsString+separator+pk;
            }

            String pathApps=DataSync.getAppsPath(dayOfWeek, turnOfDay);
            if(!appsString.equals("")){

                dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathApps, appsString);
            }
            else {
                dat.put(DatabasePaths.scPath(PhoneList.SELECTED)+pathApps, null);
            }

            
        }catch(Exception e){}

    }


}
