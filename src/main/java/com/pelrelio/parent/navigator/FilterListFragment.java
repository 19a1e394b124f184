package com.pelrelio.parent.navigator;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;

/**
 * One tab of the filter screen. filterType selects the stored list, layout, add action and row
 * icon. The casts in onPause and onResume are outside try blocks.
 */
public class FilterListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	private FilterListAdapter adapter;
	private FragmentManager.OnBackStackChangedListener backStackListener;
	// Control de actividad
	protected boolean active = false;
	// Estado de los elementos: 5 seleccionado, 6 sin seleccionar
	protected ArrayList<Elementos> items = new ArrayList<Elementos>();
	// Filtro
	protected FilterStore primaryFilter = null;
	/**
	 * Set only for types 1 and 4, each using the other's list. It is null for other types.
	 */
	protected FilterStore secondaryFilter = null;
	// Tipo de lista: 0 blanca, 1 negra, 2 palabras, 3 direcciones, 4 categorías
	protected int filterType = 0;

	public FilterListFragment(int filterType){
		this.filterType = filterType;
	}
	/**
	 * Añade los elementos según el tipo de lista
	 */
	private void addItem(){
		try {
			ActivityInternetFilter activity = (ActivityInternetFilter) getActivity();
			switch (filterType){
				case 2:
					FilterActions.addWord(getActivity(), PhoneList.SELECTED, primaryFilter, activity);
					break;
				case 3:
					FilterActions.addUrl(getActivity(), PhoneList.SELECTED, primaryFilter, activity);
					break;
				case 1:
					FilterActions.addBlacklist(getActivity(), PhoneList.SELECTED, primaryFilter, secondaryFilter, activity);
					break;
				case 4:
					FilterActions.addCategory(getActivity(), PhoneList.SELECTED, primaryFilter, secondaryFilter, activity);
					break;
				case 0:
					FilterActions.addWhitelist(getActivity(), PhoneList.SELECTED, primaryFilter, activity);
					break;
			}
		} catch (Exception e){
		}
	}
	/**
	 * Elimina los ítems seleccionados
	 */
	private void deleteSelected(){
		try {
			ActivityInternetFilter activity =(ActivityInternetFilter) getActivity();
			ArrayList<String> selectedList = new ArrayList<String>();
			for (Elementos item:items){
				// State 5 means selected. Titles are passed as stored, with any "|" prefix kept.
				if (item.getState() == 5){
					selectedList.add(item.getTitle());
				}
			}
			FilterActions.deleteItems(getActivity(), PhoneList.SELECTED, filterType, primaryFilter, selectedList, secondaryFilter, activity);
		} catch (Exception e){
			
		}
	}
	/**
	 * Marca los elementos seleccionados
	 */
	private void markSelected(){
		try {
			ActivityInternetFilter activity =(ActivityInternetFilter) getActivity();
			ArrayList<String> selectedList = new ArrayList<String>();
			boolean newStatus = false;
			boolean first = true;
			for (Elementos item:items){
				if (item.getState() == 5){
					String selected = item.getTitle();
					// The first selected item decides for all of them. If it is unmarked, every
					// selected item is marked; otherwise every one is unmarked. Example: ["a",
					// "|b"] gives newStatus true.
					if (first){
						// Primer elemento para tomar la decisión
						if (!selected.startsWith("|")){
							// Marcará todos
							newStatus = true;
						} 
						// Si no, los desmarcará todos.
						first = false;
					}
					selectedList.add(selected);
				}
			}
			// Lanza la selección en la actividad
			activity.markSelection(PhoneList.SELECTED, filterType, primaryFilter, secondaryFilter, selectedList, newStatus);
		} catch (Exception e){
			
		}
	}
	/**
	 * Comprueba que existen categorías disponibles
	 */
	private boolean canAdd(){
		try {
			// Only categories can run out. Adding is hidden when every available category is
			// already in the primary or secondary list.
			if (filterType == 4){
				// Categorías disponibles
				SettingsStore settings = SettingsStore.getInstance(getContext());
				return (FilterActions.getAvailableCategories(settings.getSettingsCategories(), primaryFilter, secondaryFilter).size() > 0);
			} 
			return true;
		} catch (Exception e){
			
		}
		// Errors return false, which hides the add action.
		return false;
	}
	/**
	 * Comprueba si puede marcar
	 */
	private boolean canMark(){
		try {
			// Only the whitelist allows marking.
			if (filterType == 0){
				return true;
			}
		} catch (Exception e){
			
		}
		return false;
	}
	/**
	 * Nos informa si estamos seleccionando
	 */
	private boolean hasSelection(){
		for (Elementos item:items){
			if (item.getState() == 5){
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // El item de menú pulsado
		switch (item.getItemId()){
		case R.id.mnuAdd:
			addItem();
			return true;
		case R.id.mnuDelete:
			deleteSelected();
			return true;
		case R.id.mnuMarked:
			markSelected();
		}
	    return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause(){
		super.onPause();
		// Cleared first, so reload and menu setup do nothing while the fragment is paused.
		active = false;
		ActivityInternetFilter activity = (ActivityInternetFilter) getActivity();
		if (activity.callback == this) activity.setCallback(null);
	}
	@Override
	public void onResume(){
		super.onResume();
		ActivityInternetFilter activity = (ActivityInternetFilter) getActivity();
		activity.setCallback(this);
		// Set before reload, because reload does nothing while inactive.
		active = true;
		reload();
	}
	/**
	 * Método para establecer permanentemente el icono de cabecera
	 */
	public void setHeaderIcon(Drawable icon){
		
	}
	/**
	 * Recarga los items según el filtro
	 */
	public void reload(){
		// The call from onCreateView happens before onResume and does nothing. The list is
		// actually loaded in onResume.
		if (active){
			// A new list and adapter are built every time, so all selections reset to state 6.
			items = new ArrayList<Elementos>();
			adapter = new FilterListAdapter(getActivity(), items);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);
			// Recargar la lista correspondiente y, para listas negras y categorías, la combinada
			primaryFilter = new FilterStore(getContext(), PhoneList.SELECTED, filterType);
			switch (filterType){
				case 1:
					secondaryFilter = new FilterStore(getContext(), PhoneList.SELECTED, 4);
					break;
				case 4:
					secondaryFilter = new FilterStore(getContext(), PhoneList.SELECTED, 1);
					break;
				default:
					secondaryFilter = null;
					break;
			}
			// Recargar en vista
			for (String item:primaryFilter.getItems()){
				// Every row starts unselected (6). The second argument is read back by
				// FilterListAdapter through getIconRes.
				Elementos elem = new Elementos(item, filterType, 6);
				items.add(elem);
			}
			getActivity().invalidateOptionsMenu();
			adapter.notifyDataSetInvalidated();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Evento onItemClick para cualquier elemento de la lista (se testea con la posición del elemento en el adaptador seleccionado)
		try {
			// A tap toggles between 6 and 5. The menu is rebuilt afterwards so delete, mark and
			// add follow the selection.
			if (items.get(position).getState()==6){
				items.get(position).setState(5);
			} else {
				items.get(position).setState(6);
			}
			// Redibujar
			adapter.notifyDataSetInvalidated();
			getActivity().invalidateOptionsMenu();
		} catch (Exception e){
			
		} 
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Listener para el back stack
		backStackListener = new FragmentManager.OnBackStackChangedListener() {
			@Override
		    public void onBackStackChanged() {
		    	if (getFragmentManager().getBackStackEntryCount() == 0){
		        	getActivity().finish();
		        }
		    }
		};
		getFragmentManager().addOnBackStackChangedListener(backStackListener);
	}
	@Override
	public void onDestroy(){
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroy();
	}
	/**
	 * Opciones de menú que pueden seleccionarse
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Infla el menú y después muestra o deshabilita determinados items
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_filtros, menu);
		try {
			// Visibility is adjusted only while active. Otherwise the inflated menu is left as it
			// is.
			if (active){
				// Inicialmente no se ve el estado
				MenuItem estado = menu.findItem(R.id.mnuState);
				estado.setVisible(false);
				boolean selection = hasSelection(); 
				MenuItem delete = menu.findItem(R.id.mnuDelete);
				delete.setVisible(selection);
				boolean canAdd = canAdd();
				MenuItem add = menu.findItem(R.id.mnuAdd);
				// Add and delete never show together. With a selection, only delete is shown, plus
				// mark on the whitelist.
				add.setVisible(!selection && canAdd);
				boolean canMark = canMark();
				MenuItem marked = menu.findItem(R.id.mnuMarked);
				marked.setVisible(selection && canMark);
				// Actualiza el icono de añadir
				ActivityInternetFilter activity = (ActivityInternetFilter) getActivity();
				if (activity!=null){
					Drawable addIcon = null;
					if (canAdd){
						addIcon = activity.getResources().getDrawable(R.drawable.ic_add_circle_black_24dp);
					} else {
						addIcon = activity.getResources().getDrawable(R.drawable.ic_adddisabled_circle_black_24dp);
					}
					add.setIcon(addIcon);
					activity.reloadHelp();
				}
			}
		} catch (Exception e){
			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// La vista se toma según el tipo de lista y se infla en el fragmento
		int layout = R.layout.wordlist_tab;
		switch (filterType){
			case 1:
				layout = R.layout.blacklist_tab;
				break;
			case 4:
				layout = R.layout.categorieslist_tab;
				break;
			case 3:
				layout = R.layout.urllist_tab;
				break;
			case 0:
				layout = R.layout.whitelist_tab;
				break;
		}
		View view = inflater.inflate(layout, container, false);
	    listView = (ListView) view.findViewById(R.id.list);
	    Drawable icon = getResources().getDrawable(R.drawable.ic_save_black_24dp);
	    setHeaderIcon(icon);
	    // Recargar la base de datos y la vista de la lista
	    reload();
	    return view;
	}
}
