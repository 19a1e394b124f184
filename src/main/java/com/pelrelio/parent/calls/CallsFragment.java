/*
 * Shows the phone numbers of one of four lists, chosen by listType, and lets the user mark rows
 * for removal or add numbers, either typed in or picked from contacts. A NumberList loaded for
 * listType yields the DataCall list shown through CallHistoryAdapter. Row clicks flip each call's
 * action between 6 and 5, and updateMenuState derives from those marks whether the delete or add
 * menu item is visible. Additions and removals go through PrimaryListSync for lists 0 and 1 and
 * through SecondaryListSync for lists 2 and 3, passing the current loader. onCreateView must set
 * listView before reloadList can attach an adapter, and the host must be an ActivityConfCall,
 * which is told which fragment is current while this one is resumed.
 */
package com.pelrelio.parent.calls;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.PrimaryListSync;
import com.pelrelio.sync.SecondaryListSync;

import java.util.ArrayList;

public class CallsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Whether the add menu item may appear at all; it survives re-creation through the saved
     * instance state.
     */
    private boolean selectable;
    // 0 = incoming white list, 1 = incoming black list, 2 = outgoing white list, 3 = outgoing black list
    protected int listType = 0;
    private MenuItem addItem;
    private MenuItem deleteItem;
    private MenuItem saveItem;
    private ArrayList<DataCall> calls;
    /**
     * Loader for the list selected by listType; it is rebuilt on each reload and handed to every
     * sync call.
     */
    private NumberList callsLoader;
    private CallHistoryAdapter callsAdapter;
    private ListView listView;
    private Drawable saveIcon;
    /**
     * True when at least one call carries action 5; updateMenuState recomputes it from scratch
     * each time.
     */
    private boolean hasMarkedCalls = false;
    /**
     * Kept in a field so that onDestroy can remove the same listener instance that onCreate
     * registered.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public CallsFragment(boolean selectable) {
        this.selectable = selectable;
    }

    // Used when the FragmentManager re-creates the fragment.
    public CallsFragment() {
        this(true);
    }

    private void sendNumber(String phone) {
        // Lists 0 and 1 go through PrimaryListSync and lists 2 and 3 through SecondaryListSync;
        // any other listType matches no case, and the number is not sent.
        switch (listType) {
            case 0:
            case 1:
                PrimaryListSync.pushItem(PhoneList.SELECTED, callsLoader, phone);
                break;
            case 2:
            case 3:
                SecondaryListSync.pushItem(PhoneList.SELECTED, callsLoader, phone);
                break;
        }
    }

    private void updateMenuState() {
        // Marked means action 5. Example: actions 6, 5, 6 set hasMarkedCalls to true, which shows
        // and enables delete and hides add; if every action is 6 the reverse happens. This method
        // iterates calls, so calls must already have been loaded.
        hasMarkedCalls = false;
        for(DataCall call: calls) {
            if(call.getAccion() == 5) {
                hasMarkedCalls = true;
                break;
            }
        }

        MenuItem deleteItem = getDeleteItem();
        // Menu items stay null until onCreateOptionsMenu stores them, so each one is checked
        // before use.
        if(deleteItem != null) {
            deleteItem.setIcon(R.drawable.ic_dontremove_circle_black_24dp);
            deleteItem.setEnabled(hasMarkedCalls);
            deleteItem.setVisible(hasMarkedCalls);
        }

        MenuItem addItem = getAddItem();
        if(addItem != null) {
            // A non-selectable fragment never shows the add item, whatever the marks are.
            if(selectable) {
                addItem.setEnabled(!hasMarkedCalls);
                addItem.setVisible(!hasMarkedCalls);
            } else {
                addItem.setVisible(false);
            }
        }
    }

    private void sendSelectedCalls() {
        // Any exception from collecting or removing numbers is swallowed, and an empty selection
        // sends nothing.
        try {
            ArrayList<String> markedPhones = collectSelectedNumbers();
            if (markedPhones.size() > 0) {
                switch (listType) {
                    case 0:
                    case 1:
                        PrimaryListSync.removeItems(PhoneList.SELECTED, callsLoader, markedPhones);
                        break;
                    case 2:
                    case 3:
                        SecondaryListSync.removeItems(PhoneList.SELECTED, callsLoader, markedPhones);
                        break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the numbers of calls marked with action 5, in list order, keeping duplicates.
     */
    private ArrayList<String> collectSelectedNumbers() {
        ArrayList<String> phones = new ArrayList<>();
        for(DataCall call: calls) {
            if(call.getAccion() == 5)
                phones.add(call.getNumero());
        }
        return phones;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mnuAdd:
                showAddOptions();
                return true;
            case R.id.mnuDelete: {
                // The confirmation dialog reuses the new-entry layout with its text field hidden;
                // only the OK button removes the marked numbers.
                final Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialogo_nuevoregistro);

                TextView header = dialog.findViewById(R.id.txtTitulo);
                header.setText(R.string.confirm);
                TextView body = dialog.findViewById(R.id.txtMsg);
                body.setText(R.string.areyousurenorm);
                EditText editText = dialog.findViewById(R.id.nuevoRegistro);
                editText.setVisibility(View.GONE);

                final Button button = dialog.findViewById(R.id.btnOk);
                ButtonSpans.applyOkSpansVariant2(requireContext(), button);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendSelectedCalls();
                        dialog.dismiss();
                    }
                });

                Button btnCancel = dialog.findViewById(R.id.btnCancel);
                ButtonSpans.applyBackSpansVariant(requireContext(), btnCancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                return true;
            }
            case R.id.mnuCargar:
                // Consumed without any action; this item is hidden in onCreateOptionsMenu.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Clears the host's current fragment while this one is paused; the cast here and in
        // onResume requires the host to be an ActivityConfCall.
        super.onPause();
        ((ActivityConfCall) getActivity()).setCurrentFragment(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActivityConfCall) getActivity()).setCurrentFragment(this);
        // Re-reads the list each time the fragment resumes.
        refreshOnUiThread();
    }

    public void showAddOptions() {
        showAddDialog();
    }

    public void reloadList() {

        // Builds a fresh loader for listType, with unknown values falling back to list 0, then
        // replaces calls and the adapter and recomputes the menu. If listView is still null, the
        // exception is swallowed after calls has already been replaced.
        try {
            switch (listType) {
                case 1:
                    callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 1);
                    break;
                case 2:
                    callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 2);
                    break;
                case 3:
                    callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 3);
                    break;
                default:
                    callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 0);
            }
            calls = callsLoader.toDataCalls();
            callsAdapter = new CallHistoryAdapter(getActivity(), calls, 6);
            // Multiple-choice mode, with this fragment as the click listener, is what routes row
            // clicks to onItemClick for toggling marks.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(this);
            listView.setAdapter(callsAdapter);
            updateMenuState();
        } catch (Exception ignored) {
        }
    }

    public void showAddDialog() {

        final Dialog dialog = new Dialog(requireContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_geo_list);

        // Position 0 adds a typed number and position 1 picks a number from contacts; the click
        // handler below relies on this order.
        ArrayList<Elementos> listItems = new ArrayList<>();
        listItems.add(new Elementos(requireContext().getString(R.string.agregarnewtlfno), R.drawable.ic_person_add_black_24dp, 2));
        listItems.add(new Elementos(requireContext().getString(R.string.tlfnoagenda), R.drawable.ic_contact_phone_black_24dp, 2));

        ListView listDialog = dialog.findViewById(R.id.lv);
        ArrayAdapter<Elementos> adapter = new MenuItemAdapter(getActivity(), listItems);
        listDialog.setAdapter(adapter);

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);

        // Without READ_CONTACTS the contacts entry is shown disabled, and the click handler checks
        // the permission again before opening the picker.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Type 11 shows the entry as disabled
            listItems.get(1).setType(11);
            adapter.notifyDataSetChanged();
        }

        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                switch (position) {
                    case 0:
                        dialog.dismiss();

                        final Dialog phoneDialog = new Dialog(getActivity());
                        phoneDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        phoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        phoneDialog.setCancelable(true);
                        phoneDialog.setContentView(R.layout.dialogo_nuevotlfno);

                        TextView header = phoneDialog.findViewById(R.id.txtTitulo);
                        header.setVisibility(View.GONE);
                        TextView body = phoneDialog.findViewById(R.id.txtMsg);
                        body.setText(R.string.nuevotlfno);
                        final EditText text = phoneDialog.findViewById(R.id.nuevoRegistro);
                        Button button = phoneDialog.findViewById(R.id.btnOk);

                        ButtonSpans.applyOkSpansVariant(requireContext(), button);

                        button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String newPhone = text.getText().toString().trim();
                                // The input is trimmed first. A blank entry closes this dialog and
                                // reopens the add options instead of sending anything.
                                if (newPhone.length() > 0) {
                                    sendNumber(newPhone);
                                    phoneDialog.dismiss();
                                } else {
                                    phoneDialog.dismiss();

                                    showAddDialog();
                                }
                            }
                        });
                        Button btnCancel = phoneDialog.findViewById(R.id.btnCancel);
                        ButtonSpans.applyBackSpans(requireContext(), btnCancel);
                        btnCancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                phoneDialog.dismiss();
                            }
                        });
                        phoneDialog.show();
                        break;
                    case 1:
                        // Without the permission, a click on the disabled entry does nothing and
                        // the options dialog stays open.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            dialog.dismiss();

                            Intent allContacts = new Intent(Intent.ACTION_PICK);
                            allContacts.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            // Request code 1 is the only one that onActivityResult accepts.
                            startActivityForResult(allContacts, 1);
                        }
                        break;
                }
            }
        });

        dialog.show();
    }

    public MenuItem getAddItem() {
        return addItem;
    }

    public MenuItem getDeleteItem() {
        return deleteItem;
    }

    public void setAddItem(MenuItem addItem) {
        this.addItem = addItem;
    }

    public void setDeleteItem(MenuItem deleteItem) {
        this.deleteItem = deleteItem;
    }

    public MenuItem getSaveItem() {
        return saveItem;
    }

    public Drawable getSaveIcon() {
        return saveIcon;
    }

    public void setSaveItem(MenuItem saveItem) {
        this.saveItem = saveItem;
    }

    public void setSaveIcon(Drawable saveIcon) {
        this.saveIcon = saveIcon;
    }

    // Reloads the list on the UI thread
    public void refreshOnUiThread() {
        // getActivity returns null once the fragment is detached; the resulting exception is
        // swallowed and no reload happens.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadList();
                }
            });
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Any action other than 6 becomes 6, so an unexpected value is cleared rather than marked.
        // The adapter and menu are then refreshed to show the new state.
        try {
            // 5 marks a call as selected, 6 as not selected
            if (calls.get(position).getAccion() == 6) {
                calls.get(position).setAccion(5);
            } else {
                calls.get(position).setAccion(6);
            }
            callsAdapter.notifyDataSetChanged();
            updateMenuState();
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Handles only the contact picker started with request code 1, and only when it returned a
        // result.
        if (resultCode == Activity.RESULT_OK && reqCode == 1) {
            Cursor numbers = null;
            String number = "";
            ArrayList<String> phones = new ArrayList<>();
            try {
                Uri contactData = data.getData();

                // The last path segment of the picked contact URI is used as the CONTACT_ID for
                // querying all of that contact's phone numbers.
                String lastPathSegment = contactData.getLastPathSegment();

                numbers = getActivity().getContentResolver().query
                        (
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                new String[]{lastPathSegment},
                                null
                        );
                //We will have a cursor of numbers.  If there's more than one iterate through them and add to a list and display this in a dialog
                if (numbers != null) {
                    int columnIndex = numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    if (numbers.moveToFirst()) {
                        // After this loop, number holds the last number read, which is what the
                        // single-number branch below sends.
                        while (numbers.isAfterLast() == false) {
                            number = numbers.getString(columnIndex);
                            phones.add(number);
                            numbers.moveToNext();
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The choice runs in finally, so it happens even if the query threw, using
                // whatever numbers were read before the failure.
                if (numbers != null)
                    numbers.close();

                final Dialog dialog;
                final CharSequence[] phonesArray = phones.toArray(new String[phones.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.choosenumber));
                builder.setItems(phonesArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dashes are removed before sending; for example, 555-0100 becomes
                        // 5550100.
                        String number = phonesArray[which].toString().replace("-", "");
                        sendNumber(number);
                    }
                });
                dialog = builder.create();
                // With more than one number the chooser opens, and with exactly one the number is
                // sent directly. With none, number stays empty and the nonumber toast is shown.
                if (phones.size() > 1) {
                    dialog.show();

                } else {
                    if (!number.isEmpty())
                        sendNumber(number.replace("-", ""));
                    else
                        Toast.makeText(getActivity(), getString(R.string.nonumber), Toast.LENGTH_SHORT).show();
                }
                number.length();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putBoolean("selectable", selectable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores selectable after re-creation; the no-argument constructor had set it to
            // true, which stays as the default if the key is absent.
            selectable = savedInstanceState.getBoolean("selectable", selectable);
        }
        setHasOptionsMenu(true);

        // Closes the host activity once the back stack becomes empty; any exception raised while
        // checking is swallowed.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                try {
                    if (requireFragmentManager().getBackStackEntryCount() == 0) {
                        getActivity().finish();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        requireFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroy() {
        // Removes the listener that onCreate added, so the FragmentManager stops calling back into
        // a destroyed fragment.
        requireFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_filtros, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Every item starts hidden here. The save item stays hidden even when the settings flag
        // below sets its icon and enables it.
        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuState).setVisible(false);
        menu.findItem(R.id.mnuMarked).setVisible(false);
        setSaveItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
        setAddItem(menu.findItem(R.id.mnuAdd));
        getAddItem().setVisible(false);
        setDeleteItem(menu.findItem(R.id.mnuDelete).setVisible(false));
        if(SettingsStore.getInstance(getActivity()).isDisqueteCallsEnt()) {
            getSaveItem().setIcon(getSaveIcon());
            getSaveItem().setEnabled(true);
        }
        // updateMenuState at the end recomputes delete and add visibility from the current marks,
        // so the hiding done here lasts only until that call.
        if(SettingsStore.getInstance(getActivity()).getWhiteCallsEnt() == 8) {
            getDeleteItem().setIcon(R.drawable.ic_dontremove_circle_black_24dp);
            getDeleteItem().setEnabled(false);
            getDeleteItem().setVisible(false);
        }
        updateMenuState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView;

        // White lists 0 and 2 use listaBlancaLlamadas, and black lists 1 and 3 use
        // listaNegraLlamadas; unknown values fall back to the incoming white list layout.
        switch (listType) {
            case 0:
                rootView = inflater.inflate(R.layout.entrantes_blancas, container, false);
                listView = rootView.findViewById(R.id.listaBlancaLlamadas);
                callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 0);
                break;
            case 2:
                rootView = inflater.inflate(R.layout.salientes_blancas, container, false);
                listView = rootView.findViewById(R.id.listaBlancaLlamadas);
                callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 2);
                break;
            case 1:
                rootView = inflater.inflate(R.layout.entrantes_negras, container, false);
                listView = rootView.findViewById(R.id.listaNegraLlamadas);
                callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 1);
                break;
            case 3:
                rootView = inflater.inflate(R.layout.salientes_negras, container, false);
                listView = rootView.findViewById(R.id.listaNegraLlamadas);
                callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 3);
                break;
            default:
                rootView = inflater.inflate(R.layout.entrantes_blancas, container, false);
                listView = rootView.findViewById(R.id.listaBlancaLlamadas);
                callsLoader = new NumberList(requireContext(), PhoneList.SELECTED, 0);
                break;
        }

        calls = callsLoader.toDataCalls();
        updateMenuState();
        // The save icon is stored for onCreateOptionsMenu. reloadList then builds another loader
        // and adapter for the same list and attaches them to listView, which is now set.
        setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        reloadList();
        return rootView;
    }

}
