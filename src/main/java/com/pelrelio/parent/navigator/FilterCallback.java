package com.pelrelio.parent.navigator;

import android.app.Dialog;

import java.util.ArrayList;

/**
 * Interfaz de comunicación entre el fragmento y la actividad
 */
public interface FilterCallback {
	/**
	 * Devuelve las opciones sobre una lista o coincidencia sobre un ítem
	 */
	public boolean onFilterSelected(String device, int filterType, FilterStore primaryFilter, FilterStore secondaryFilter, ArrayList<String> items);
	/**
	 * Permite abrir el diálogo para pedir confirmación para añadir a una lista o coincidencia
	 */
	public boolean onFilterDialog(Dialog dialog, String device, int filterType, FilterStore primaryFilter, FilterStore secondaryFilter, ArrayList<String> items);
}
