/*
 * Lists the stored call history of the selected phone, filtered by the filter field that
 * subclasses set in their constructors. onResume registers the fragment with ActivityCallHistory
 * and reloads, and onPause unregisters it. refreshCalls builds a new CallStore, copies the
 * filtered calls into the list handed to CallHistoryAdapter, and invalidates the adapter. Tapping
 * a row opens a context menu to dial the number, which may first request CALL_PHONE, or to push it
 * to one of four number lists through PrimaryListSync or SecondaryListSync when connected.
 */
package com.pelrelio.parent.calls;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.CallsListener;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.PrimaryListSync;
import com.pelrelio.sync.SecondaryListSync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;

public class CallsFragment2 extends Fragment implements AdapterView.OnItemClickListener, CallsListener
{




    /**
     * Replaced on every refresh so each load reads the currently stored list.
     */
    private CallStore callData;


    /**
     * Set in onCreateView; refreshCalls dereferences it, so refreshCalls must not run before the
     * view exists.
     */
    private ListView callList;


    /**
     * Created lazily on the first refresh and then kept, built over the calls list below.
     */
    private CallHistoryAdapter adapter=null;
    private FragmentManager.OnBackStackChangedListener backStackListener;


    /**
     * This same list object is passed to the adapter constructor, so refreshCalls clears and
     * refills it in place instead of assigning a new list.
     */
    ArrayList<DataCall> calls = new ArrayList<DataCall>();
    /**
     * True only between onResume and onPause; refreshCalls loads data only while it is set.
     */
    private boolean active = false;


    /**
     * Guards the clear-and-refill of calls in refreshCalls.
     */
    private Object lock = new Object();


    @Override
    public void onCallsUpdated(ArrayList<DataCall> new_calls)
    {





    }


    /**
     * Number waiting on the CALL_PHONE permission answer; onRequestPermissionsResult dials it
     * after a grant.
     */
    private String pendingNumber = "";


    /**
     * Saves the number before checking permission so the result callback can retry it. Any
     * exception, such as no app handling ACTION_CALL, is swallowed and nothing is shown.
     */
    private void callNumber(String number)
    {
        try
        {
            pendingNumber = number;

            if (ContextCompat.checkSelfPermission(getActivity(), permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            {
                // Request code 100 must match the check in onRequestPermissionsResult; asked through
                // the fragment so the answer comes back here.
                requestPermissions(new String[] { permission.CALL_PHONE }, 100);
            }
            else
            {
                Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + number));
                startActivity(callIntent);

            }
        }
        catch (Exception e)
        {

        }
    }





    /**
     * Add and delete are consumed with no action; onCreateOptionsMenu hides both anyway.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.mnuAdd:
            case R.id.mnuDelete:
            {

                return true;
            }

        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * Clearing active stops loads while paused, and setFragment(null) unregisters this fragment
     * from the host; the host must be an ActivityCallHistory or the cast throws.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        active = false;
        ActivityCallHistory activity = (ActivityCallHistory)getActivity();
        activity.setFragment(null);
    }


    /**
     * An empty grantResults, as when the request is cancelled, counts as denied. On a grant
     * callNumber runs again and now passes its permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        if (requestCode == 100)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                callNumber(pendingNumber);
            }
            else
            {
                Toast.makeText(getActivity(), R.string.noLlamar, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * active is set before reloadCalls because refreshCalls loads nothing while it is false.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Registrando el listener cuando la actividad es iniciada

        ActivityCallHistory activity = (ActivityCallHistory)getActivity();
        activity.setFragment(this);
        active = true;
        reloadCalls();
    }


    /**
     * Attaches the adapter even when inactive, so the list is wired up from onCreateView on; then,
     * only while active, it reads the filtered calls and copies them into calls. For example,
     * filter 2 yields only type 2 calls, and any value other than 1 or 2 falls back to all calls.
     */
    public void refreshCalls()
    {
        if (getActivity() == null) return;

        if (adapter==null)
        {
            adapter = new CallHistoryAdapter(getActivity(), calls, 0);
        }
        // Compared by identity so the click listener and adapter are set once rather than on every
        // refresh.
        if (callList.getAdapter() != adapter)
        {
            callList.setOnItemClickListener(this);
            callList.setAdapter(adapter);
        }

        if (!active) return;

        synchronized (lock)
        {
            callData = new CallStore(getContext(), PhoneList.SELECTED);
            ArrayList<DataCall> new_calls;
            switch (filter)
            {
                case 1:
                {
                    new_calls = callData.getNonOutgoingCalls();
                    break;
                }
                case 2:
                {
                    new_calls = callData.getOutgoingCalls();
                    break;
                }
                default:
                {
                    new_calls = callData.getAllCalls();
                    break;
                }
            }

            calls.clear();
            for (DataCall c : new_calls)
            {
                calls.add(c);
            }

            // Invalidated rather than merely changed, telling the list to rebuild all its rows.
            adapter.notifyDataSetInvalidated();

        }
    }


    // 0: all calls, 1: non-outgoing calls, 2: outgoing calls
    protected int filter = 0;


    public void setActionIcon(Drawable icon)
    {

    }





    /**
     * Runs refreshCalls on the UI thread when an activity is attached, so it may be called from
     * other threads; exceptions are swallowed.
     */
    public void reloadCalls()
    {
        try
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshCalls();
                    }
                });

            }
            else
            {
                refreshCalls();
            }
        }
        catch (Exception e)
        {

        }
    }


    /**
     * Disables dialing without CALL_PHONE, and disables each add-to-list item whose list already
     * holds an entry with the same contact display name as this row's number. Matching is by name,
     * so another number of the same contact also disables the item, while a number with no contact
     * name leaves all four enabled. Building the four NumberLists does one contacts lookup per
     * stored number.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        try
        {
            inflater.inflate(R.menu.menu_context_calls, menu);
            if (ContextCompat.checkSelfPermission(getActivity(), permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED)
            {
                menu.findItem(R.id.mnuLlamar).setEnabled(false);
            }


            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            DataCall c = calls.get(info.position);
            String name = CallStore.lookupContactName(getContext(), c.getNumero(), "");
            if (!name.equals(""))
            {
                // List types 0 to 3 map to the incoming white, incoming black, outgoing white and
                // outgoing black add items, in that order.
                NumberList list = new NumberList(getContext(), PhoneList.SELECTED, 0);
                if (list.containsDisplayName(name))
                {
                    menu.findItem(R.id.mnuAddToWhiteListEnt).setEnabled(false);
                }

                list = new NumberList(getContext(), PhoneList.SELECTED, 1);
                if (list.containsDisplayName(name))
                {
                    menu.findItem(R.id.mnuAddToBlackListEnt).setEnabled(false);
                }

                list = new NumberList(getContext(), PhoneList.SELECTED, 2);
                if (list.containsDisplayName(name))
                {
                    menu.findItem(R.id.mnuAddToWhiteListSal).setEnabled(false);
                }

                list = new NumberList(getContext(), PhoneList.SELECTED, 3);
                if (list.containsDisplayName(name))
                {
                    menu.findItem(R.id.mnuAddToBlackListSal).setEnabled(false);
                }
            }
        }
        catch (Exception ex)
        {

        }
    }


    /**
     * A plain tap opens the same context menu as a long press.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        try
        {
            getActivity().openContextMenu(view);
        }
        catch(Exception ex)
        {

        }
    }


    /**
     * Context-menu selections are offered to each fragment until one returns true, so a fragment
     * whose menu is hidden declines and lets the visible one answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (!isMenuVisible())
        {
            return false;
        }


        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position indexes calls, so this relies on the list being unchanged since the menu
        // opened.
        DataCall c = calls.get(info.position);

        // Final so the anonymous callbacks below can capture it.
        final String number = c.getNumero();

        switch(item.getItemId())
        {
            case R.id.mnuLlamar:
            {
                // Checked again because the permission can be revoked after the menu was built.
                if (ContextCompat.checkSelfPermission(getActivity(), permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(getActivity(), "Need call phone permission", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    callNumber(number);

                }
                return true;
            }
            case R.id.mnuAddToWhiteListEnt:
            {
                try
                {
                    // The push runs only through runIfConnected, yet the item is reported handled
                    // either way. Types 0 and 1 go through PrimaryListSync, types 2 and 3 through
                    // SecondaryListSync.
                    SyncUtils.runIfConnected(getContext(), new SyncCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            // The list is loaded inside the callback so the push starts from what
                            // is stored at that moment.
                            NumberList list = new NumberList(getContext(), PhoneList.SELECTED, 0);
                            PrimaryListSync.pushItem(PhoneList.SELECTED, list, number);
                        }

                        @Override
                        public boolean onFailure() { return false; }

                    });
                }
                catch (Exception e)
                {

                }
                return true;
            }
            case R.id.mnuAddToBlackListEnt:
            {
                try
                {
                    SyncUtils.runIfConnected(getContext(), new SyncCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            NumberList list = new NumberList(getContext(), PhoneList.SELECTED, 1);
                            PrimaryListSync.pushItem(PhoneList.SELECTED, list, number);
                        }

                        @Override
                        public boolean onFailure() { return false; }

                    });
                }
                catch (Exception e)
                {

                }
                return true;
            }
            case R.id.mnuAddToWhiteListSal:
            {
                try
                {
                    SyncUtils.runIfConnected(getContext(), new SyncCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            NumberList list = new NumberList(getContext(), PhoneList.SELECTED, 2);
                            SecondaryListSync.pushItem(PhoneList.SELECTED, list, number);
                        }

                        @Override
                        public boolean onFailure() { return false; }

                    });
                }
                catch (Exception e)
                {

                }
                return true;
            }
            case R.id.mnuAddToBlackListSal:
            {
                try
                {
                    SyncUtils.runIfConnected(getContext(), new SyncCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            NumberList list = new NumberList(getContext(), PhoneList.SELECTED, 3);
                            SecondaryListSync.pushItem(PhoneList.SELECTED, list, number);
                        }

                        @Override
                        public boolean onFailure() { return false; }

                    });
                }
                catch (Exception e)
                {

                }
                return true;
            }

        }

        return super.onContextItemSelected(item);
    }




    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Registered once here; finishes the host activity when the parent back stack becomes
        // empty.
        backStackListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {

                if(requireFragmentManager().getBackStackEntryCount() == 0)
                {
                    getActivity().finish();
                }
            }
        };
        requireFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Removes the listener added in onCreate; otherwise it would keep running after this fragment
     * is gone, where getActivity() can be null.
     */
    @Override
    public void onDestroy()
    {
        requireFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }


    /**
     * Reuses the shared filter menu and hides the items this screen does not use; each findItem
     * assumes menu_filtros defines that id, or the following call throws NullPointerException.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_filtros, menu);
        super.onCreateOptionsMenu(menu, inflater);


        MenuItem markedItem = menu.findItem(R.id.mnuMarked);
        markedItem.setVisible(false);

        MenuItem add = menu.findItem(R.id.mnuAdd);
        add.setVisible(false);

        MenuItem delete = menu.findItem(R.id.mnuDelete);
        delete.setVisible(false);

        MenuItem mnuState = menu.findItem(R.id.mnuState);
        mnuState.setVisible(false);
        menu.findItem(R.id.mnuGuardar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);



    }


    /**
     * filter must be set before this runs, as the subclass constructors do, because it picks the
     * layout, and each layout must contain listaLlamadas. On first creation active is still false,
     * so refreshCalls here only attaches the adapter and the data arrives from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        int layout = 0;
        switch (filter)
        {
            case 1: { layout = R.layout.llamadas_entrantes; break; }
            case 2: { layout = R.layout.llamadas_salientes; break; }
            default: { layout = R.layout.todas_llamadas; break; }
        }
        View view = inflater.inflate(layout, container, false);


        callList = (ListView)view.findViewById(R.id.listaLlamadas);
        setActionIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        registerForContextMenu(callList);


        refreshCalls();


        return view;
    }
}
