/*
 * Keeps one persisted list of strings, chosen by a storage key and a list type from 0 to 4, which
 * the constructor loads from SettingsStore as a JSON array. add, remove, update and clear change
 * only the list in memory, so callers must call save afterwards to write it back. An entry may
 * carry a leading "|" that marks it, and update switches that prefix on or off. If loading fails
 * or finds no data, the store holds an empty list instead of throwing.
 */
package com.pelrelio.parent.navigator;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

// Se encarga de las modificaciones en la lista. Filtros persistentes.
public class FilterStore {
	private ArrayList<String> items = new ArrayList<String>();
	private Context context;
	private String storageKey;
	private int listType;
	public FilterStore(Context context, String storageKey, int listType){
		this.context = context;
		this.storageKey = storageKey;
		this.listType = listType;
		try {
			SettingsStore settings = SettingsStore.getInstance(context);
	        final GsonBuilder builder = new GsonBuilder();
	        builder.disableHtmlEscaping();
	        Gson gson = builder.create();
	        String json = "";
	        switch (listType){
	        	case 0: // Lista blanca
	        		json = settings.getWhitelistArray(storageKey);
	        		break;
	        	case 1: // Lista negra
	        		json = settings.getBlacklistArray(storageKey);
	        		break;
	        	case 2: // Palabras
	        		json = settings.getWordListArray(storageKey);
	        		break;
	        	case 3: // Direcciones
	        		json = settings.getUrlListArray(storageKey);
	        		break;
	        	case 4: // Categorías
	        		json = settings.getCategoriesArray(storageKey);
	        		break;
	        }
	        // Gson gives null for an empty string, which the next check turns into an empty list;
	        // malformed JSON throws and ends in the catch.
	        items = gson.fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
	        if (items == null){
	        	items = new ArrayList<String>();
	        }
		} catch (Exception e){
			items = new ArrayList<String>();
		}
	}
	public boolean add(String item){
		try {
			// Duplicates are refused: adding "a" twice returns true, then false.
			if (items.indexOf(item)<0){
				items.add(item);
				return true;
			}
		} catch (Exception e){
			
		}
		return false;
	}
	public void clear(){
		try {
			items.clear();
		} catch (Exception e){
			items = new ArrayList<String>();
		}
	}
	public boolean contains(String item){
		try {
			if (items.indexOf(item)>=0){
				return true;
			}
		} catch (Exception e){
			
		}
		return false;
	}
	public String typeCode(){
		// Types 1 and 4 share "lo", and any type outside 0 to 4 gets "wp".
		String tb = "wp";
		switch (listType){
			case 0:
				tb = "sh";
				break;
			case 1:
				tb = "lo";
				break;
			case 2:
				tb = "wo";
				break;
			case 3:
				tb = "wp";
				break;
			case 4:
				tb = "lo";
				break;
		 }
		return tb;
	}
	/**
	 * @return the items
	 */
	public ArrayList<String> getItems() {
		// Returns the live list, so edits made through it are what save writes.
		return items;
	}
	/**
	 * Builds a new list with this store's items first, then the argument's, without removing
	 * duplicates; a null argument adds nothing.
	 */
	public List merge(ArrayList<String> items){
		ArrayList<String> merged = new ArrayList<String>();
		for (String item:this.items){
			merged.add(item);
		}
		if (items!=null){
			for (String item:items){
				merged.add(item);
			}
		}
		return merged; 
	}
	/**
	 * Se actualiza, tratando de buscar en el mismo campo o en el campo anterior
	 */
	public void update(String item, boolean selected){
		try {
			String result = item;
			if (selected){
				result = "|"+item;
			}
			// The exact text is tried first, then its marked form. For example, update("x", true)
			// turns "x" or "|x" into "|x", and update("x", false) turns "|x" into "x"; if neither
			// form is present, nothing changes.
			int index = items.indexOf(item);
			if (index>=0){
				items.set(index, result);
			} else {
				// No lo ha encontrado, probamos con el marcado
				index = items.indexOf("|"+item);
				if (index>=0){
					items.set(index, result);
				}
			}
		} catch (Exception e){
			
		}
	}
	public boolean remove(String item){
		try {
			int i = items.indexOf(item);
			if (i>=0){
				items.remove(i);
				return true;
			}
		} catch (Exception e){
			
		}
		return false;
	}
	/**
	 * Se guarda directamente en la cadena de configuración
	 */
	public void save(){
		try {
			SettingsStore settings = SettingsStore.getInstance(context);
	        final GsonBuilder builder = new GsonBuilder();
	        builder.disableHtmlEscaping();
	        String json = builder.create().toJson(items);
	        // A list type outside 0 to 4 writes nothing.
	        switch (listType){
	        	case 0:
	        		settings.setWhitelistArray(storageKey, json);
	        		break;
	        	case 1:
	        		settings.setBlacklistArray(storageKey, json);
	        		break;
	        	case 2:
	        		settings.setWordListArray(storageKey, json);
	        		break;
	        	case 3:
	        		settings.setUrlListArray(storageKey, json);
	        		break;
	        	case 4:
	        		settings.setCategoriesArray(storageKey, json);
	        		break;
	        }
		} catch (Exception e){
			
		}
	}
}
