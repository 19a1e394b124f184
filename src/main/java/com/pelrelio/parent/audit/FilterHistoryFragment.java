/*
 * Lists the filter history entries of the selected phone whose filter type is in filterTypes, and
 * offers a context menu on each entry. onCreateView shows an empty list, and data is loaded only
 * while the fragment is active, which onResume sets and onPause clears. onResume also registers
 * this fragment with its ActivityInternetHistory host, registers the context menu and adds a
 * back-stack listener, and onPause undoes each of these. The first value of filterTypes chooses
 * the layout, the context menu group and the adapter type, while the store filter uses every
 * value. Picking a menu item can open the entry's URL in a browser or show why the entry was
 * blocked.
 */
package com.pelrelio.parent.audit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.CallsListener;
import com.pelrelio.parent.adapters.FilterHistoryAdapter;
import com.pelrelio.parent.calls.DataCall;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;

/**
 * Lists filter history entries whose type is in filterTypes, and offers a context menu per entry.
 */
public class FilterHistoryFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CallsListener
{
    /**
     * Subclasses replace this array in their constructor. Only filterTypes[0] picks the layout,
     * menu group and adapter mode, while filterByType matches against every element.
     */
    protected int filterTypes[] = {0};
    private ListView filterHistoryList;
    private ArrayList<DataFilterHistory> itemsHistory;
    private FilterHistoryAdapter adapterHistory;

    /**
     * Set true in onResume and false in onPause, and read by refreshList and refreshIfActive.
     */
    private boolean active = false;
    private MenuItem saveItem;
    private MenuItem deleteItem;
    private MenuItem blockItem;
    private MenuItem addItem;
    /**
     * Holds the listener added in onResume so that onPause removes the same instance; each resume
     * creates a new one.
     */
    private androidx.fragment.app.FragmentManager.OnBackStackChangedListener backStackCallback;


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        active = false;
        unregisterForContextMenu(filterHistoryList);
        getFragmentManager().removeOnBackStackChangedListener(backStackCallback);
        // The host must be an ActivityInternetHistory, or this cast throws. The current fragment
        // is cleared only if it is still this one, so a fragment that has already registered
        // itself stays in place.
        if (((ActivityInternetHistory) getActivity()).currentFragment == this) ((ActivityInternetHistory) getActivity()).setCurrentFragment(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((ActivityInternetHistory) getActivity()).setCurrentFragment(this);
        registerForContextMenu(filterHistoryList);
        active = true;
        // The fragment is active at this point, so this loads the entries from the store and
        // installs a fresh adapter.
        refreshIfActive();

        // Finish the activity once the back stack is empty
        androidx.fragment.app.FragmentManager.OnBackStackChangedListener callback = new androidx.fragment.app.FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if (getFragmentManager().getBackStackEntryCount() == 0)
                {
                    getActivity().finish();
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(callback);
        backStackCallback = callback;
    }

    public void refreshList()
    {
        // While active, this reloads from the store and installs a new adapter. Otherwise it only
        // invalidates the current adapter, which onCreateView creates before its own call here.
        if (active)
        {
            // Loads a fresh store on each refresh, so entries older than seven days are dropped
            // before filtering.
            itemsHistory = new FilterHistoryStore(getContext(), PhoneList.SELECTED).filterByType(filterTypes);
            adapterHistory = new FilterHistoryAdapter(getActivity(), itemsHistory, filterTypes[0]);
            filterHistoryList.setAdapter(adapterHistory);
        } else
        {
            adapterHistory.notifyDataSetInvalidated();
        }
    }

    public MenuItem getBlockItem()
    {
        return blockItem;
    }

    public void setBlockItem(MenuItem blockItem)
    {
        this.blockItem = blockItem;
    }

    public void setAddItem(MenuItem addItem)
    {
        this.addItem = addItem;
    }

    public void setDeleteItem(MenuItem deleteItem)
    {
        this.deleteItem = deleteItem;
    }

    public void setSaveItem(MenuItem saveItem)
    {
        this.saveItem = saveItem;
    }

    public void setActionIcon(Drawable icon)
    {
    }

    /**
     * Any exception from the refresh is caught and ignored, so a failed load leaves the old list
     * on screen.
     */
    public void refreshIfActive()
    {
        {
            try
            {
                if (active)
                    refreshList();
            } catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onCallsUpdated(ArrayList<DataCall> dataCalls)
    {
        // Empties the list from the end, and refreshList then either reloads it from the store or
        // invalidates the adapter.
        if (itemsHistory.size() > 0)
        {
            for (int i = (itemsHistory.size() - 1); i >= 0; i--)
            {
                itemsHistory.remove(i);
            }
        }
        refreshList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The group id is filterTypes[0]. onContextItemSelected handles only items from that group, so each fragment reacts
        // only to entries from its own menu.
        menu.add(filterTypes[0], R.id.mnuAbrir, 0, getString(R.string.abrirennav));
        menu.add(filterTypes[0], R.id.mnuAddToWhiteList, 0, getString(R.string.addtowhitelist));
        menu.add(filterTypes[0], R.id.mnuAddToBlackList, 0, getString(R.string.addtoblacklist));
        setBlockItem(menu.add(filterTypes[0], R.id.mnuVerBloq, 0, getString(R.string.verbloq)));
        // The item for showing the block details is visible only when filterTypes[0] is above zero.
        if (filterTypes[0] > 0)
        {
            getBlockItem().setEnabled(true);
            getBlockItem().setVisible(true);
        } else
        {
            getBlockItem().setEnabled(false);
            getBlockItem().setVisible(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        itemsHistory.get(position).getTipoFiltro();

        try
        {
            // The list was registered for a context menu in onResume, so a plain tap opens the
            // same menu as a long press.
            Activity prnt = getActivity();
            if (prnt != null)
                prnt.openContextMenu(v);
        } catch (Exception ex)
        {
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int index, long arg3)
    {
        try
        {
            Activity prnt = getActivity();
            if (prnt != null)
                prnt.closeContextMenu();
        } catch (Exception ex)
        {
        }
        // Returning false leaves the long press unconsumed, so the list's registered context menu
        // still opens after any open one is closed.
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            // Every fragment of the activity receives this call, so items from another fragment's
            // group fall through and false is returned.
            if (item.getGroupId() == filterTypes[0])
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int type;
                int pos = info.position;
                switch (item.getItemId())
                {
                    case R.id.mnuAbrir:
                        String newUrl = "";
                        Uri result = null;
                        if (itemsHistory.get(pos).getUrl().startsWith("http"))
                        {
                            result = Uri.parse(itemsHistory.get(pos).getUrl());
                        } else
                        {
                            newUrl = String.format("http://%s", itemsHistory.get(pos).getUrl());
                            result = Uri.parse(newUrl);
                        }
                        // Open the URL of this element
                        Intent i = new Intent(Intent.ACTION_VIEW, result);
                        startActivity(i);
                        return true;
                    case R.id.mnuAddToWhiteList:
                        return true;
                    case R.id.mnuAddToBlackList:
                        return true;
                    case R.id.mnuVerBloq:
                        try
                        {
                            // Builds the dialog that shows the block value (getValbloq) under a
                            // title naming the filter list for this entry's type.
                            androidx.appcompat.app.AlertDialog.Builder info2 = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            type = itemsHistory.get(pos).getTipoFiltro();
                            // Only types 1 to 4 set a title and message. Any other type still
                            // shows the dialog, without them.
                            switch (type)
                            {
                                case 1:
                                    info2.setTitle(String.format("%s: %s", getString(R.string.titulodialogfiltro), getString(R.string.blacklist)));
                                    info2.setMessage(itemsHistory.get(pos).getValbloq());
                                    info2.setCancelable(true);
                                    break;
                                case 2:
                                    info2.setTitle(String.format("%s: %s", getString(R.string.titulodialogfiltro), getString(R.string.weblist)));
                                    info2.setMessage(itemsHistory.get(pos).getValbloq());
                                    info2.setCancelable(true);
                                    break;
                                case 3:
                                    info2.setTitle(String.format("%s: %s", getString(R.string.titulodialogfiltro), getString(R.string.urllist)));
                                    info2.setMessage(itemsHistory.get(pos).getValbloq());
                                    info2.setCancelable(true);
                                    break;
                                case 4:
                                    info2.setTitle(String.format("%s: %s", getString(R.string.titulodialogfiltro), getString(R.string.blackcategories)));
                                    info2.setMessage(itemsHistory.get(pos).getValbloq());
                                    info2.setCancelable(true);
                                    break;
                            }
                            info2.create().show();
                        } catch (Exception ex)
                        {
                            // A failure to build or show the dialog is logged, and the item still
                            // counts as handled.
                            Log.d("Genio", ex.toString());
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        } catch (Exception ex)
        {
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        androidx.fragment.app.FragmentManager.OnBackStackChangedListener callback = new androidx.fragment.app.FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if (getFragmentManager().getBackStackEntryCount() == 0)
                {

                } else
                {
                    if (getFragmentManager().getBackStackEntryCount() == 0)
                    {
                        getActivity().finish();
                    }
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(callback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_filtros, menu);
        super.onCreateOptionsMenu(menu, inflater);
        try
        {
            setDeleteItem(menu.findItem(R.id.mnuDelete).setVisible(false));
        } catch (Exception ex)
        {
        }
        try
        {
            setSaveItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
        } catch (Exception ex)
        {
        }
        try
        {
            setAddItem(menu.findItem(R.id.mnuAdd).setVisible(false));
        } catch (Exception ex)
        {
        }
        try
        {
            setAddItem(menu.findItem(R.id.mnuState).setVisible(false));
        } catch (Exception ex)
        {
        }
        try
        {
            setAddItem(menu.findItem(R.id.mnuMarked).setVisible(false));
        } catch (Exception ex)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;

        // Type 0 gets the all-history layout and list; any other first type gets the
        // blocked-entries layout.
        if (filterTypes[0] == 0)
        {
            rootView = inflater.inflate(R.layout.todo_tab, container, false);
            filterHistoryList = rootView.findViewById(R.id.listaHistorial);
        } else
        {
            rootView = inflater.inflate(R.layout.bloqueadas_tab, container, false);
            filterHistoryList = rootView.findViewById(R.id.listaBloqueadas);
        }

        itemsHistory = new ArrayList<DataFilterHistory>();
        // The list starts empty. refreshList recreates the adapter with filterTypes[0] once the fragment
        // is active.
        adapterHistory = new FilterHistoryAdapter(getActivity(), itemsHistory, 2);
        filterHistoryList.setOnItemClickListener(this);
        filterHistoryList.setOnItemLongClickListener(this);
        filterHistoryList.setAdapter(adapterHistory);

        Drawable icon = getResources().getDrawable(R.drawable.ic_save_black_24dp);
        setActionIcon(icon);

        // The fragment is not active yet here, so this only invalidates the empty adapter; the
        // data is loaded in onResume.
        refreshList();

        return rootView;
    }

}
