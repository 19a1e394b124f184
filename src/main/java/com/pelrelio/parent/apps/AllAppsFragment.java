/*
 * Shows one category of the selected phone's apps in a grid and lets the user pick apps to move to
 * another category. Each reload reads AppItemStore for PhoneList.SELECTED, keeps the stored items
 * that pass the text filter and the mode set by a subclass, and merges clones of them into the
 * list the adapter draws. Tapping a cell toggles an item's order between 6 and 5 (unselected and
 * selected), and each selection change rebuilds the options menu, whose rebuild opens
 * AppMoveDialog. The fragment registers with ActivityApps and the icon-sync listener from onResume
 * to onPause, and reads the store only while resumed.
 */
package com.pelrelio.parent.apps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.blabloo.R;
import com.pelrelio.sync.IconCache;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;
import java.util.Collections;

public class AllAppsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private GridView gridView;

    /**
     * Sorted visible items read from the store on the latest reload; they are replaced under lock
     * and copied into items, never shown directly.
     */
    private ArrayList<AppItem> storedItems = null;
    /**
     * The adapter is built over this same list, so adding, removing or editing its entries changes
     * what the grid shows after the next notify call.
     */
    private ArrayList<AppItem> items = new ArrayList<>();
    private AppItemAdapter adapter;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Case-insensitive substring matched against each item's package name; the empty string lets
     * every item through.
     */
    private String filterText = "";
    private int savedPosition = 0;
    /**
     * Category filter fixed by each subclass constructor: -1 accepts any flagged item, 1000
     * accepts only items without flags, and any other value must equal the item's primary
     * category.
     */
    protected int mode = -1;
    private Object lock = new Object();
    /**
     * True from onResume to onPause; reloadItems reads the store, and onCreateOptionsMenu changes
     * the menu, only while it is set.
     */
    private boolean resumed = false;
    /**
     * Cached result of updateSelectionState, true when some shown item has order 5.
     */
    private boolean hasSelectedItems = false;
    /**
     * Bound to the thread that constructs the fragment; it posts the delayed move-dialog runnable
     * from onCreateOptionsMenu.
     */
    private Handler handler = new Handler();

    /**
     * Recomputes hasSelectedItems and invalidates the activity menu so onCreateOptionsMenu runs
     * again; without an activity the call throws, the exception is swallowed and only the flag is
     * updated.
     */
    private void updateSelectionState() {
        hasSelectedItems = false;
        try {
            for (final AppItem item: items) {
                if (item.getOrder() == 5) {
                    hasSelectedItems = true;
                    break;
                }
            }
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {}
    }

    /**
     * Marks the first shown item whose icon path equals the changed path as flagged and redraws
     * the grid; registered in onResume and removed in onPause.
     */
    IconCache.PathListener syncListener = new IconCache.PathListener() {
        @Override
        public void onPathChanged(String path) {
            try {
                boolean updated = false;
                for (final AppItem item: items) {
                    if (IconCache.iconPath(item.getDisplayName()).equals(path)) {
                        item.setFlagged(true);
                        updated = true;
                        break;
                    }
                }
                if (adapter != null && updated) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {}
        }
    };

    /**
     * Treats underscores as dots on both sides and ignores case, so the storage key "com_x_app"
     * finds the display name "Com.X.App"; returns -1 when no item matches.
     */
    private int indexOfItem(String packageName) {
        packageName = packageName.replace("_", ".");
        for (int pos = 0; pos < items.size(); pos++) {
            if (items.get(pos).getDisplayName().replace("_", ".").equalsIgnoreCase(packageName)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * category is the item's and mode the fragment's. Example: with mode 4, a flagged item of
     * category 4 passes and one of category 3 does not. With mode 1000, category is ignored.
     */
    private boolean matchesMode(int category, boolean hasFlags) {
        if (this.mode == 1000) {
            //Desactivadas
            return (! hasFlags);
        } else {
            // Outside mode 1000 an item without flags never passes, and mode -1 takes every
            // flagged item whatever its category.
            return (hasFlags && (this.mode == -1 || category == this.mode));
        }
    }

    /**
     * The filter is tested against the same text the adapter shows as the cell label.
     */
    private boolean matchesFilter(AppItem item) {
        if (filterText.equals("")) {
            return true;
        } else {
            return item.getPackageName().toLowerCase().contains(filterText.toLowerCase());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            // Load and save entries are consumed without action, and the add entry opens the move
            // dialog for order-5 items; any exception is swallowed and the event is still reported
            // as handled.
            switch (item.getItemId()) {
                case R.id.mnuCargar:
                case R.id.mnuGuardar:
                    break;
                case R.id.mnuAgregar: {
                    final ArrayList<AppItem> selectedItems = new ArrayList<>();
                    for (final AppItem selItem : items) {
                        if (selItem.getOrder() == 5) {
                            selectedItems.add(selItem);
                        }
                    }
                    if (selectedItems.size() > 0) {
                        ActivityApps p = ((ActivityApps) getActivity());
                        // The current mode is passed so the dialog leaves that category out, and
                        // the activity serves as both host and AppMoveListener, so it receives the
                        // chosen category.
                        AppMoveDialog.show(p, PhoneList.SELECTED, selectedItems, mode, p);
                    }
                }
                break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {}
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Clears the activity's reference only if it still points here, so a fragment that already
        // registered itself in its own onResume is not unregistered.
        if (((ActivityApps) getActivity()).appsFragment == this) ((ActivityApps) getActivity()).setAppsFragment(null);
        IconCache.removeListener(syncListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityApps p = (ActivityApps) getActivity();
        p.setAppsFragment(this);
        // Must be set before refreshAsync, because reloadItems loads the store only while resumed.
        resumed = true;
        // Takes the activity's current search text, so a fragment that comes back shows the same
        // filter.
        filterText = p.getBuscarTexto();
        IconCache.addListener(syncListener);
        refreshAsync();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Attaches the adapter on the first call or to a new grid, then, while resumed, rebuilds items
     * from the store. Without an activity it only refreshes the selection state; if the grid is
     * missing, the call throws and the exception is swallowed.
     */
    public void reloadItems() {
        if (getActivity() != null) {
            try {
                if (adapter ==  null) {
                    adapter = new AppItemAdapter(getActivity(), items, this);
                }
                // The grid's adapter differs after onCreateView creates a fresh grid, so listeners
                // and the saved position are applied only when attaching.
                if (gridView.getAdapter() != adapter) {
                    gridView.setOnItemClickListener(this);
                    gridView.setOnItemLongClickListener(this);
                    gridView.setAdapter(adapter);
                    gridView.setSelection(savedPosition);
                }
                if (resumed) {
                    synchronized (lock) {
                        // Each call builds a new store from saved settings, so storedItems holds
                        // fresh objects that can be changed here without touching the shown items.
                        storedItems = (new AppItemStore(getActivity(), PhoneList.SELECTED)).getVisibleItems();
                        Collections.sort(storedItems);
                        int lenItems = items.size();
                        // First fill clones every matching stored item in sorted order; items
                        // added later in the merge branch are appended at the end instead.
                        if (lenItems == 0) {
                            for (int pos = 0; pos < storedItems.size(); pos++) {
                                // Stored items are reset to unselected before cloning, so new
                                // clones never arrive selected.
                                storedItems.get(pos).setOrder(6);
                                if (matchesFilter(storedItems.get(pos)) &&
                                        matchesMode(storedItems.get(pos).getPrimaryCategory(), storedItems.get(pos).hasFlags())) {
                                    AppItem item = storedItems.get(pos).clone();
                                    items.add(item);
                                }
                            }
                            adapter.notifyDataSetInvalidated();
                        } else {
                            // Pinned marks items found again in this pass and flagged marks items
                            // added or changed; both start false so leftovers can be removed
                            // below.
                            for (AppItem item: items) {
                                item.setPinned(false);
                                item.setFlagged(false);
                            }
                            boolean listinvalidated = false;
                            boolean contentchanged = false;
                            for (int pos = 0; pos < storedItems.size(); pos++) {
                                storedItems.get(pos).setOrder(6);
                                AppItem item2 = storedItems.get(pos);
                                int index = indexOfItem(item2.getDisplayName());
                                if (matchesFilter(storedItems.get(pos)) &&
                                        matchesMode(storedItems.get(pos).getPrimaryCategory(), storedItems.get(pos).hasFlags())) {
                                    //Está en la lista y cumple las condiciones de filtrado
                                    if (index < 0) {
                                        AppItem item = storedItems.get(pos).clone();
                                        item.setPinned(true);
                                        item.setFlagged(true);
                                        items.add(item);
                                    } else {
                                        AppItem item = items.get(index);
                                        item.setPinned(true);
                                        // Only a real difference copies the stored data in and
                                        // counts as a content change; an unchanged item keeps its
                                        // object and its selection.
                                        if (item.differsFrom(item2)) {
                                            item.copyFrom(item2);
                                            item.setFlagged(true);
                                            contentchanged = true;
                                        }
                                    }
                                } else {
                                    //Está en la lista pero no cumple las condiciones de filtrado
                                    listinvalidated = (index >= 0);
                                }
                            }
                            //Remove unpinned items
                            int pos = 0;
                            // pos advances only when an item is kept, because remove shifts the
                            // next item into the same index.
                            while (pos < items.size()) {
                                if (items.get(pos).isPinned()) {
                                    pos += 1;
                                } else {
                                    items.remove(pos);
                                    contentchanged = true;
                                    listinvalidated = true;
                                }
                            }
                            // Example: if one stored item is appended and none is changed or
                            // removed, both flags stay false and notifyDataSetChanged is called;
                            // any removal or copied change invalidates the whole grid.
                            if (listinvalidated) {
                                adapter.notifyDataSetInvalidated();
                            } else if (! contentchanged) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyDataSetInvalidated();
                            }
                        } // if (items.size() == 0)
                    }
                }
            }
            catch (Exception e) {}
        }
        updateSelectionState();
    }

    /**
     * Sets every selected item back to order 6, flags it, redraws and schedules a reload; does
     * nothing when nothing is selected.
     */
    public void resetSelection() {
        try {
            if (hasSelectedItems) {
                for (final AppItem item : items) {
                    if (item.getOrder() != 6) {
                        item.setOrder(6);
                        item.setFlagged(true);
                    }
                }
                adapter.notifyDataSetChanged();
                updateSelectionState();
                refreshAsync();
            }
        } catch (Exception e) {}
    }

    /**
     * Returns the flag cached by the last updateSelectionState, not a fresh scan.
     */
    public boolean hasSelection() {
        return hasSelectedItems;
    }

    public void setFilter(String text) {
        // Reloads only when the text actually changes, so repeated calls with the same text cost
        // nothing.
        if (! filterText.equals(text)) {
            filterText = text;
            refreshAsync();
        }
    }

    public void setHeaderIcon(Drawable icon) {
    }

    public void refreshAsync() {
        try {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise; a
            // detached fragment has no activity, so the call throws and the reload is skipped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadItems();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Redraws and rebuilds the menu from the in-memory items without reading the store; the
     * adapter's logo button calls it after toggling an item.
     */
    public void refreshView() {
        try {
            adapter.notifyDataSetChanged();
            updateSelectionState();
        } catch (Exception e) {}
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                            long id) {
        ImageButton button = arg1.findViewById(R.id.imgLogo);
        try {
            AppItem item = items.get(pos);
            // Toggles between 6 (unselected) and 5 (selected); the selection update then rebuilds
            // the menu, which opens the move dialog shortly after.
            if (item.getOrder() == 6) {
                item.setOrder(5);
            } else {
                item.setOrder(6);
            }
            item.setFlagged(true);
            adapter.notifyDataSetChanged();
            updateSelectionState();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        //Presentar información de aplicación seleccionada
        AppItem item = items.get(pos);
        Toast.makeText(getActivity(), item.getDisplayName(), Toast.LENGTH_LONG).show();
        // Returning true consumes the long press, so onItemClick does not also toggle the item.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Finishes the activity once the fragment back stack is empty; onDestroy removes the
        // listener, so a destroyed fragment stops listening.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroy() {
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_apps, menu);
        try {
            // Before onResume the menu is left as inflated.
            if (resumed) {
                menu.findItem(R.id.mnuHorario).setVisible(false);
                menu.findItem(R.id.mnuDelete).setVisible(false);
                hasSelection();
                MenuItem item = menu.findItem(R.id.mnuAgregar);
                item.setVisible(false);
                item.setEnabled(true);
                item.setIcon(R.drawable.ic_swap_horiz_black_24dp);
                // Runs 100 ms after each menu rebuild; because every selection change invalidates
                // the menu, selecting any item opens the move dialog with the currently selected
                // items.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<AppItem> selectedItems = new ArrayList<>();
                        try {
                            for (final AppItem item : items) {
                                if (item.getOrder() == 5) {
                                    selectedItems.add(item);
                                }
                            }
                            if (selectedItems.size() > 0) {
                                ActivityApps p = (ActivityApps) getActivity();
                                AppMoveDialog.show(p, PhoneList.SELECTED, selectedItems, mode, p);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {}
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.todas_apps_tab, container, false);
        gridView = view.findViewById(R.id.lista);
        setHeaderIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        // On first creation the fragment is not yet resumed, so this only attaches the adapter;
        // the refresh from onResume reads the store.
        reloadItems();
        return view;
    }
}
