package com.pelrelio.familychat.service;

/** Listener for database data changes and sync completion. */
public abstract interface ChatDataListener {
	/**
	 * Called when a contact subscription is cancelled.
	 */
	void onDataChanged();

	/**
	 * Called after each contact snapshot, even when writing it failed.
	 */
	void onDataRefreshed();
}
