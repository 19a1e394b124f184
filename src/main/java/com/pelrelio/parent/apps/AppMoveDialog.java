/*
 * Shows a two-column grid dialog of target categories for a set of apps and reports the choice
 * through AppMoveListener. The option equal to the current mode is left out, and the disable
 * option (1000) appears only when none of the apps is protected or the selected phone's webcam
 * setting is nonzero. The grid's tag records whether a choice was made: it starts at 1, a click
 * sets it to 0 and reports the value as a string, and a dismissal while it is still 1 reports an
 * empty string.
 */
package com.pelrelio.parent.apps;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;

public class AppMoveDialog {

    /**
     * Reduces the items to their display names, since the dialog works only on names.
     */
    public static void show(final Activity context, final String device, final ArrayList<AppItem> items, final int mode,
                          final AppMoveListener listener) {
        String [] packageNames = new String[items.size()];
        for (int pos=0; pos < items.size(); pos++) {
            packageNames[pos] = items.get(pos).getDisplayName();
        }
        showModePicker(context, device, packageNames, mode, listener);
    }

    public static void showModePicker(final Activity activity, final String device, final String[] packageNames,
                                      int mode, final AppMoveListener listener) {
        // If building the dialog throws, the exception is swallowed, nothing is shown and the
        // listener is never called.
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final ArrayList<Elementos> todos = new ArrayList<Elementos>();
            dialog.setContentView(R.layout.dialog_grid);
            final GridView grid = dialog.findViewById(R.id.listaOpc);
            // Tag 1: closing the dialog without a choice still notifies the listener
            grid.setTag(1);
            TextView title = dialog.findViewById(R.id.titleGrid);
            title.setText(R.string.moveto);
            title.setVisibility(View.VISIBLE);
            boolean webcam = (SettingsStore.getInstance(activity).getWebcam(PhoneList.SELECTED) != 0);
            boolean containsProtected = false;
            for (String packageName: packageNames) {
                if (AppItemStore.isProtectedPackage(packageName)) {
                    containsProtected = true;
                    break;
                }
            }
            Elementos el = null;
            // Each option's value is the mode of the matching fragment subclass; with mode 7 and
            // no protected apps the grid shows seven options, and with mode -1 or 0 it shows all
            // eight.
            if (mode != 1) {
                el = new Elementos(activity.getString(R.string.modefeatured), R.drawable.destacadas, 10);
                el.value = 1;
                todos.add(el);
            }
            if (mode != 5) {
                el = new Elementos(activity.getString(R.string.modeebook), R.drawable.ebook, 10);
                el.value = 5;
                todos.add(el);
            }
            if (mode != 7) {
                el = new Elementos(activity.getString(R.string.modecamera), R.drawable.camara, 10);
                el.value = 7;
                todos.add(el);
            }
            if (mode != 3) {
                el = new Elementos(activity.getString(R.string.modoestudio), R.drawable.estudio, 10);
                el.value = 3;
                todos.add(el);
            }
            if (mode != 8) {
                el = new Elementos(activity.getString(R.string.modesocialnetworks), R.drawable.snapchat, 10);
                el.value = 8;
                todos.add(el);
            }
            if (mode != 6) {
                el = new Elementos(activity.getString(R.string.modemedialplayer), R.drawable.musica, 10);
                el.value = 6;
                todos.add(el);
            }
            if (mode != 4) {
                el = new Elementos(activity.getString(R.string.modegames), R.drawable.juegoonline, 10);
                el.value = 4;
                todos.add(el);
            }
            // Example: with mode 4, a protected app in the selection and a webcam setting of 0,
            // both games and disable are left out and six options remain.
            if ((mode != 1000) && ((! containsProtected) || webcam)) {
                el = new Elementos(activity.getString(R.string.desactivado), R.drawable.mou, 10);
                el.value = 1000;
                todos.add(el);
            }
            final ElementosAdapter adapter = new ElementosAdapter(activity, todos, 14);
            grid.setNumColumns(2);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                        long id) {
                    try {
                        // The click listener is removed and the tag cleared before reporting, so a
                        // second tap cannot report again and the dismiss handler does not report
                        // an empty choice.
                        grid.setOnItemClickListener(null);
                        grid.setTag(0);
                        final Elementos selectedItem = todos.get(pos);
                        // The chosen category is sent as its decimal string, so 1000 becomes
                        // "1000".
                        listener.onAppsMoved(dialog, device, packageNames, "" + selectedItem.value);
                        dialog.dismiss();
                    } catch (Exception e) {}
                }
            });
            grid.setAdapter(adapter);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // Only a dismissal without a click, such as a back press or an outside touch,
                    // reaches here with tag 1.
                    if ((int) grid.getTag() == 1){
                        listener.onAppsMoved(dialog, device, packageNames, "");
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {}
    }
}
