package com.pelrelio.parent.navigator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class FilterListAdapter extends ArrayAdapter<Elementos> {
	/**
	 * Indexes 0..4 follow the list types. Index 5 is the marked-whitelist icon.
	 */
	private ArrayList<Integer> iconIds = new ArrayList<Integer>();
	public FilterListAdapter(Context context, ArrayList<Elementos> items) {
		super(context, 0, items);	
		iconIds.add(R.drawable.white_list);
		iconIds.add(R.drawable.black_list);
		iconIds.add(R.drawable.word_list);
		iconIds.add(R.drawable.url_list);
		iconIds.add(R.drawable.category_list);
		iconIds.add(R.drawable.white_marked);
	}
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Elementos elem = getItem(position);
		boolean pintar = false;
		// Verificar si se está reutilizando una vista, sino podemos inflar una nueva vista desde un layout con ayuda del inflater.
		if (v == null){
			int listType = R.layout.listamenu_filterlist;
			v = LayoutInflater.from(getContext()).inflate(listType, parent, false);
		} 
		// Buscar cómo recuperar la vista - por su identificador - dentro del layout que ya fue inflado
		ImageView imagen = (ImageView) v.findViewById(R.id.imgIntFilter);
		CheckedTextView descripcion = (CheckedTextView)v.findViewById(R.id.txtOpc2);
		if (elem.getIconRes() < iconIds.size()){
			// Icono según el tipo de lista; se guarda en el tag para distinguirlo luego en el callback
			int iconId = iconIds.get(elem.getIconRes());
			imagen.setImageResource(iconId);
			imagen.setTag(R.id.help_show_item, iconId);
		}
		// Personalizar item con el campo título (el valor como tal es la palabra o la categoría)
		String texto = elem.getTitle();
		// A "#" prefix is stripped for display, and such an item is never shown as marked.
		if (texto.startsWith("#")){
			texto = texto.substring(1);
			descripcion.setText(texto);
			pintar = false;
		} else {
			// Marcado con |
			if (texto.startsWith("|")){
				pintar = true;
				// Elimina la barra |
				texto = texto.substring(1);
			} else {
				// A "|" inside the text is formatted by formatCombined for display.
				if (texto.contains("|")){
					texto = FilterActions.formatCombined(texto);
				}
			}
			descripcion.setText(texto);
		}
		// The check mark mirrors selection state 5 only.
		descripcion.setChecked(elem.getState() == 5);
		if (pintar){
		    imagen.setImageResource(iconIds.get(5));
		    // Cambia help
		    imagen.setTag(R.id.help_show_item, iconIds.get(5));
		}
	    // Devolver la vista completada para dibujarla en pantalla
	    return v;
	}
	@Override
	public int getViewTypeCount() {
	    // All rows share one layout.
	    return 1;
	}
}
