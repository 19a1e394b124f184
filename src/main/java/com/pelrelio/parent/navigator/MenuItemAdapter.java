package com.pelrelio.parent.navigator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

/**
 * Menu rows are reused through a ViewHolder kept in each row's tag.
 */
public class MenuItemAdapter extends ArrayAdapter<Elementos> {
	public MenuItemAdapter(Context context, ArrayList<Elementos> items) {
		super(context, 0, items);	
	}
	private static class ViewHolder {
        TextView label;
		View row;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Referencia hacia la clase auxiliar
		ViewHolder viewHolder; 
		// Obtener el elemento de datos para esta posición
		Elementos elem = getItem(position);
		// Checked
		SparseBooleanArray checkedItems = new SparseBooleanArray();
		// Comprobar si existe la vista que estamos utilizando
		if (convertView == null) {
			// Si no existe, entonces inflarla
			int lisType = R.layout.listamenu_filter_state;
		    convertView = LayoutInflater.from(getContext()).inflate(lisType, parent, false);
		    // Construir el objeto viewHolder (marco auxiliar)
		    viewHolder = new ViewHolder();
		    viewHolder.row = convertView;
		    // Inicializar las vistas dentro de nuestro objeto
	        viewHolder.label = (TextView) convertView.findViewById(R.id.txtOpc);
	        // Asignar el objeto viewHolder como etiqueta (tag)
	        convertView.setTag(viewHolder);
		} else {
			// A reused row already holds the ViewHolder set in its tag when it was inflated.
			viewHolder = (ViewHolder) convertView.getTag();
		} 
		// Seleccionamos 
	    String title = elem.getTitle();
		viewHolder.label.setText(title);
		ImageView imagen = (ImageView) viewHolder.row.findViewById(R.id.imgLogo3);
		// The drawable is loaded from application resources on every call, including for reused
		// rows.
		Drawable draw = parent.getContext().getApplicationContext().getResources().getDrawable(elem.getIconRes());
		if (checkedItems.get(position)){
			viewHolder.row.setActivated(true);
		} else {
			viewHolder.row.setActivated(false);
		}
		// Activada
		if (elem.getState()==10){
			viewHolder.row.setActivated(true);
		} else {
			if (elem.getState()==9){
				viewHolder.row.setActivated(false);
			}
		}
		imagen.setImageDrawable(draw);
		// Activado o desactivado
		imagen.setEnabled(elem.isEnabled());
		viewHolder.label.setEnabled(elem.isEnabled());
		viewHolder.row.setEnabled(elem.isEnabled());
	    // Devolver la vista completada 
	    return viewHolder.row;
	}
	// El adaptador sabe que si el elemento devuelto por getItemViewType() es constante, la vista es reutilizable
	// y así evita llamar a inflate.
	@Override
	public int getViewTypeCount() {
	    // Hay dos formas de visualizar
	    return 2;
	}
}
