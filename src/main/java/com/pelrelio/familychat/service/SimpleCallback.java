/*
 * A one-method callback interface: onRefresh takes no arguments and returns nothing.
 */
package com.pelrelio.familychat.service;

public interface SimpleCallback {
    void onRefresh();
}
