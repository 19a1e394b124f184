/*
 * Holds a weekly schedule as a 7-by-24 grid of cells, one per day and hour, and each cell owns a
 * ListView and an adapter. The constructor reads a child's stored planner entries and delimiter
 * from SettingsStore and passes them to load. load clears every cell and parses each
 * "key@@@@value" entry into a cell's listen id, mode ids or app names. rebuildCells then turns
 * those fields into PlannerData rows, picks each background and refreshes each adapter. Callers
 * read, compare and refresh cells by day and hour, which must be 0–6 and 0–23.
 */
package com.pelrelio.parent.planner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.apps.AppItemStore;
import com.pelrelio.sync.IconCache;

import java.util.ArrayList;
import java.util.Collections;

public class PlannerGrid {
    /**
     * One hour slot. The parsing methods fill the raw fields (listen id, mode ids, app names and
     * their has- flags), and rebuildCells turns them into data rows; selected affects only which
     * background is chosen.
     */
    public class PlannerCell {
        public PlannerCellAdapter adapter;
        public ListView listView;

        public String label;
        private boolean selected;

        public ArrayList<String> apps = new ArrayList<String>();

        public ArrayList<Integer> modeIds = new ArrayList<Integer>();

        public ArrayList<PlannerData> data = new ArrayList<PlannerData>();

        public boolean hasListen = false;
        public boolean hasApps = false;
        public boolean hasModes = false;
        /**
         * Stays -1 when no listen entry was parsed; the grid's hasListen(d, h) treats a negative
         * id as no listen.
         */
        public int listenId = -1;

        PlannerCell(Context c) {
            adapter = new PlannerCellAdapter(c, data, 0);
            listView = new ListView(c);
            // Tagging the ListView with this cell lets code that holds only the view get back to
            // its slot.
            listView.setTag(this);
            selected = false;
            label = "";
        }

        /**
         * Picks one of six drawables, each with a selected and a plain form. No content gives the
         * check shape, and any listen entry gives the listen shape whether or not apps or modes
         * are also set. Apps or modes alone give the mode-of-use shape. Example: hasListen false,
         * hasModes true and selected true give planner_cell_shape_modeofuse_selected.
         */
        private void updateBackground(boolean _hasListen, boolean _hasAppsOrModes) {
            try {
                boolean _hasContent = _hasListen || _hasAppsOrModes;

                int resId = 0;
                if (!_hasContent) {
                    if (selected) {
                        resId = R.drawable.planner_cell_shape_check_selected;
                    } else {
                        resId = R.drawable.planner_cell_shape_check;
                    }
                } else {
                    if (_hasListen && _hasAppsOrModes) {
                        if (selected) {
                            resId = R.drawable.planner_cell_shape_listen_selected;
                        } else {
                            resId = R.drawable.planner_cell_shape_listen;
                        }
                    } else {
                        if (_hasListen) {
                            if (selected) {
                                resId = R.drawable.planner_cell_shape_listen_selected;
                            } else {
                                resId = R.drawable.planner_cell_shape_listen;
                            }
                        } else {
                            if (selected) {
                                resId = R.drawable.planner_cell_shape_modeofuse_selected;
                            } else {
                                resId = R.drawable.planner_cell_shape_modeofuse;
                            }
                        }
                    }

                }
                if (listView != null) {
                    listView.setBackgroundResource(resId);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Two empty cells match. If neither cell has apps or modes, only the listen ids are
         * compared. Otherwise the listen flags, the hasApps flags, the mode lists and the app
         * lists must all match, and list order is ignored.
         */
        public boolean sameAs(PlannerCell cellFrom) {
            boolean _hasContent = hasContent();
            boolean _otherHasContent = cellFrom.hasContent();

            if (!_hasContent && !_otherHasContent)
                return true;

            boolean _hasAppsOrModes = hasAppsOrModes();
            boolean _otherHasAppsOrModes = cellFrom.hasAppsOrModes();

            if (!_hasAppsOrModes && !_otherHasAppsOrModes) {
                // At least one cell has a listen entry here. An empty cell compares with its
                // listenId of -1, so it never matches a cell that has a listen id of 0 or more.
                return (listenId == cellFrom.listenId);
            }

            if (this.isListen() != cellFrom.isListen()) {
                return false;
            }

            if (this.hasApps != cellFrom.hasApps) {
                return false;
            }

            // Sorted clones make the comparison ignore order without reordering either cell's
            // lists: modes [5, 2] and [2, 5] match.
            ArrayList<Integer> copyMode1 = (ArrayList) this.modeIds.clone();
            ArrayList<Integer> copyMode2 = (ArrayList) cellFrom.modeIds.clone();
            Collections.sort(copyMode1);
            Collections.sort(copyMode2);

            ArrayList<String> copyApp1 = (ArrayList) this.apps.clone();
            ArrayList<String> copyApp2 = (ArrayList) cellFrom.apps.clone();
            Collections.sort(copyApp1);
            Collections.sort(copyApp2);

            if (!copyMode1.equals(copyMode2)) {
                return false;
            }
            if (!copyApp1.equals(copyApp2)) {
                return false;
            }
            return true;
        }

        public boolean hasContent() {
            return hasApps || hasModes || hasListen;
        }

        public boolean isListen() {
            return hasListen;
        }

        public boolean hasAppsOrModes() {
            return hasApps || hasModes;
        }

        // Icon of the first entry: listen first, then modes, then apps
        public Drawable getIcon(Context c, AppItemStore store) {
            // Each loop returns on its first element, so only the first mode id or the first app
            // is used. If hasModes is set but modeIds is empty, the search falls through to apps.
            // Any exception gives null.
            try {
                if (hasListen) {
                    return PlannerCellAdapter.getListenIcon(c, listenId);
                }
                if (hasModes) {
                    for (Integer mId : modeIds) {
                        return PlannerCellAdapter.getModeIcon(c, mId);
                    }
                }
                if (hasApps) {
                    for (String app : apps) {
                        AppItem foundItem = store.findItem(app);
                        // A known app's icon is looked up by its display name; an unknown app's
                        // icon is looked up by the stored string.
                        return IconCache.loadIcon(c, foundItem != null ? foundItem.getDisplayName() : app);
                    }
                }

            } catch (Exception e) {
            }

            return null;
        }

        // Label of the first entry: listen first, then modes, then apps
        public String getLabel(Context c, AppItemStore store) {
            try {
                if (hasListen) {
                    return PlannerCellAdapter.getListenLabel(c, listenId);
                }
                if (hasModes) {
                    for (Integer mId : modeIds) {
                        return PlannerCellAdapter.getModeLabel(c, mId);
                    }
                }
                if (hasApps) {
                    for (String app : apps) {
                        AppItem foundItem = store.findItem(app);
                        // Unlike getIcon, this returns the package name of a known app, not its
                        // display name; an unknown app returns the stored string as it is.
                        return foundItem != null ? foundItem.getPackageName() : app;
                    }
                }

            } catch (Exception e) {
            }

            // Returned when no entry matched or when a lookup threw.
            return "";
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Recomputes the background from the current flags and redraws the list. Call it after
         * changing a cell's fields outside load.
         */
        public void refresh() {
            try {
                if (this.listView != null) {
                    updateBackground(this.isListen(), this.hasAppsOrModes());
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
            }
        }

        public void setSelected(boolean _selected) {
            try {
                // An unchanged state is skipped, so repeated calls cause no redraw.
                if (selected != _selected) {
                    selected = _selected;
                    if (this.listView != null) {
                        updateBackground(this.isListen(), this.hasAppsOrModes());
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
            }
        }

    }


    /**
     * Resets every cell's schedule fields and data rows but keeps selection and label. load calls
     * it first, so cells missing from a new entry list end up empty.
     */
    public void clearAll() {
        for (int dx = 0; dx < 7; dx++) {
            for (int hx = 0; hx < 24; hx++) {
                cells[dx][hx].hasListen = false;
                cells[dx][hx].hasApps = false;
                cells[dx][hx].hasModes = false;
                cells[dx][hx].modeIds.clear();
                cells[dx][hx].apps.clear();
                cells[dx][hx].listenId = -1;
                cells[dx][hx].data.clear();
            }
        }
    }

    /**
     * Indexed [day][hour]. Bad indexes throw, except in getApps, hasListen and hasModes, which
     * catch the exception.
     */
    private PlannerCell[][] cells; // 7 days, 24h
    private Context context;
    private String childId;

    public PlannerGrid(Context c, String _childId) {
        context = c;
        childId = _childId;
        SettingsStore store = SettingsStore.getInstance(c);
        cells = new PlannerGrid.PlannerCell[7][24];
        for (int dx = 0; dx < 7; dx++) {
            for (int hx = 0; hx < 24; hx++) {
                cells[dx][hx] = new PlannerGrid.PlannerCell(c);
            }
        }
        // This delimiter is used only to split app lists.
        String delimiter = store.getPlannerDelimiter(_childId);
        load(store.getPlanner(_childId), delimiter);
    }

    /**
     * Changes only which child's AppItemStore the next rebuildCells opens; it does not reload or
     * rebuild any cell.
     */
    public void setChildId(String _childId) {
        childId = _childId;
    }

    public PlannerCellAdapter getAdapter(int day, int hour) {
        return cells[day][hour].adapter;
    }

    /**
     * A bad index gives a fresh empty list instead of throwing. Otherwise the cell's own list is
     * returned, so changes to it change the cell.
     */
    public ArrayList<String> getApps(int day, int hour) {
        try {
            return cells[day][hour].apps;
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }

    public ListView getListView(int day, int hour) {
        return cells[day][hour].listView;
    }

    public boolean isSelected(int day, int hour) {
        return cells[day][hour].isSelected();
    }

    public ArrayList<PlannerData> getData(int day, int hour) {
        return cells[day][hour].data;
    }

    public void refresh(int day, int hour) {
        cells[day][hour].refresh();
    }

    public boolean hasListen(int d, int h) {
        try {
            // True only when a listen entry was parsed and its id is not negative; bad indexes
            // give false.
            return cells[d][h].hasListen && cells[d][h].listenId >= 0;
        } catch (Exception ex) {
        }
        return false;

    }

    public boolean hasModes(int d, int h) {
        try {
            return cells[d][h].hasModes && cells[d][h].modeIds.size() > 0;
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean isScheduled(int d, int h) {
        // Unlike hasListen and hasModes, this checks only the flags and throws on a bad index.
        return cells[d][h].hasContent();
    }

    public void load(ArrayList<String> values, String fDelimiter) {
        // Each item must read "key@@@@value". An item without the separator throws on entry[1] and
        // is skipped, and so is an item whose key or value fails to parse. Example:
        // "mu_2_14@@@@3_5" gives cell [2][14] the modes 3 and 5. A later entry for the same key
        // replaces the earlier one. rebuildCells runs once, after all entries.
        clearAll();
        for (String item : values) {
            try {
                String[] entry = item.split("@@@@");
                applyEntry(entry[0], entry[1], fDelimiter);
            } catch (Exception e) {
            }
        }
        rebuildCells();
    }


    /**
     * Unlike PlannerCell.setSelected, this only notifies the adapter. The background keeps its old
     * look until the next refresh or rebuild.
     */
    public void setSelected(int day, int hour, boolean selected) {
        if (cells[day][hour].selected != selected) {
            cells[day][hour].selected = selected;
            cells[day][hour].adapter.notifyDataSetChanged();
        }

    }

    /**
     * The key reads "type_day_hour": "ap" for apps, "li" for listen, "mu" for modes. Keys with
     * another prefix, or without exactly three parts, are ignored. A non-numeric or out-of-range
     * day or hour throws, and the exception is swallowed here.
     */
    private void applyEntry(String key, String value, String fDelimiter) {
        try {
            int d = -1;
            int h = -1;
            String[] parts = key.split("_");
            if (parts.length == 3) {
                d = Integer.parseInt(parts[1]);
                h = Integer.parseInt(parts[2]);
                if (parts[0].equals("ap")) {
                    applyApps(d, h, value, fDelimiter);
                } else {
                    if (parts[0].equals("li")) {
                        applyListen(d, h, value);
                    } else {
                        if (parts[0].equals("mu")) {
                            applyModes(d, h, value);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void applyApps(int d, int h, String value, String fDelimiter) {
        // String.split treats the delimiter as a regular expression. Pieces are trimmed and blanks
        // dropped: "a,, b" with delimiter "," gives [a, b]. A value made only of delimiters leaves
        // hasApps false.
        String[] split = value.split(fDelimiter);
        cells[d][h].apps.clear();
        boolean b = false;
        for (String s : split) {
            String value2 = s.trim();
            if (!value2.equals("")) {
                cells[d][h].apps.add(value2);
                b = true;
            }
        }
        cells[d][h].hasApps = b;
    }

    private void applyListen(int d, int h, String value) {
        // Parsing comes before the flag is set, so a non-numeric value leaves the cell without a
        // listen entry.
        int listenId = Integer.parseInt(value);
        cells[d][h].hasListen = true;
        cells[d][h].listenId = listenId;
    }

    private void applyModes(int d, int h, String value) {
        // Mode ids are joined by underscores, as in "3_5". The list is cleared first, so a bad id
        // leaves only the ids parsed before it, and hasModes keeps its previous value.
        String[] modes = value.split("_");
        cells[d][h].modeIds.clear();
        for (String m : modes) {
            int mId = Integer.parseInt(m);
            cells[d][h].modeIds.add(mId);
        }
        cells[d][h].hasModes = true;
    }

    /**
     * Opens the AppItemStore once for the whole pass. Each cell's rows are rebuilt in a fixed
     * order: one listen row, then one row per mode id, then one row per app. Both hour fields hold
     * the cell's own hour as a string. The row list is cleared and refilled in place, and the
     * flags given to updateBackground come from the same has- fields.
     */
    private void rebuildCells() {
        AppItemStore store = new AppItemStore(this.context, this.childId);
        for (int dx = 0; dx < 7; dx++) {
            for (int hx = 0; hx < 24; hx++) {
                PlannerGrid.PlannerCell c = cells[dx][hx];
                boolean _hasListen = false;
                boolean _hasApps = false;
                boolean _hasModes = false;
                c.data.clear();
                if (c.hasListen) {
                    _hasListen = true;
                    c.data.add(new PlannerData(c.listenId, -1, "", "", String.valueOf(hx), String.valueOf(hx), 0, 0));
                }

                if (c.hasModes) {
                    _hasModes = true;
                    for (Integer modeId : c.modeIds) {
                        c.data.add(new PlannerData(-1, modeId, "", "", String.valueOf(hx), String.valueOf(hx), 0, 0));

                    }
                }

                if (c.hasApps) {
                    _hasApps = true;
                    for (String app : c.apps) {
                        try {
                            String label = "";
                            String pName = "";
                            Drawable d = null;
                            // An app unknown to the store uses its stored string as both package
                            // and label. A missing cached icon falls back to the launcher icon,
                            // and a failure skips only that app's row.
                            AppItem foundItem = store.findItem(app);
                            pName = foundItem != null ? foundItem.getPackageName() : app;
                            label = foundItem != null ? foundItem.getDisplayName() : app;
                            d = IconCache.loadIcon(context, label);
                            if (d == null) {
                                d = this.context.getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
                            }
                            c.data.add(new PlannerData(-1, -1, app, pName, String.valueOf(hx), String.valueOf(hx), 0, 0, d));
                        } catch (Exception ex) {
                        }
                    }
                }

                c.updateBackground(_hasListen, _hasApps || _hasModes);
                c.adapter.notifyDataSetInvalidated();
            }
        }
    }

}
