/*
 * Tracks network connectivity and pushes a connected or disconnected flag to a static list of
 * listeners. From Android N, register installs a default-network callback; below N it registers
 * this class as a CONNECTIVITY_ACTION broadcast receiver. Both paths end in notifyListeners, which
 * re-reads the state. All state is static: there is one registration and one listener list per
 * process, and unregister releases whichever hook is active. Adding a listener does not notify it
 * unless it was already present.
 */
package com.pelrelio.parent.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Enumeration;
import java.util.Vector;

public class NetworkMonitor extends BroadcastReceiver {

    private static ConnectivityManager.NetworkCallback networkCallback = null;
    private static NetworkMonitor receiver = null;
    private static Vector <NetworkStateListener> listeners = new Vector<NetworkStateListener>();
    /**
     * Context from the last register call. addListener needs it to re-notify, so before register a
     * duplicate add does nothing.
     */
    private static Context appContext = null;

    /**
     * True only when an active network exists and reports connected; any failure, such as a null
     * context, counts as disconnected.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
        }
        return false;
    }

    public static void addListener(NetworkStateListener listener) {
        try {
            synchronized (listeners) {
                // A duplicate add keeps one entry but notifies every listener, not only this one.
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                else if (appContext != null) {
                    notifyListeners(appContext);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void notifyListeners(Context context) {
        try {
            // Read once before the loop, so every listener in one round sees the same value;
            // callbacks run while the list's lock is held.
            boolean connected = isNetworkConnected(context);
            synchronized (listeners) {
                Enumeration <NetworkStateListener> it = listeners.elements();
                while (it.hasMoreElements()) {
                    NetworkStateListener listener = it.nextElement();
                    listener.onNetworkStateChanged(connected);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void register(final Context context) {
        try {
            appContext = context;
            // Cấu hình lắng nghe thay đổi trạng thái mạng
            IntentFilter filter = new IntentFilter();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // An existing callback is removed first, which nulls the field, so the block below
                // creates a fresh one bound to the new context.
                if (networkCallback != null) {
                    unregister(context);
                }

                if (networkCallback == null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        public void onAvailable(Network network) {
                            try {
                                // The Network argument is ignored; listeners get the state re-read
                                // through isNetworkConnected.
                                notifyListeners(context.getApplicationContext());
                            } catch (Exception e) {
                            }
                        }

                        public void onLost(Network network) {
                            try {
                                notifyListeners(context.getApplicationContext());
                            } catch (Exception e) {
                            }
                        }
                    };

                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.registerDefaultNetworkCallback(networkCallback);
                }
            }
            else {
                // Below N the receiver is registered once; later register calls only update
                // appContext.
                if (receiver == null) {
                    receiver = new NetworkMonitor();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.getApplicationContext().registerReceiver(receiver, filter);
                }
            }

        } catch (Exception e) {
        }
    }

    public static void removeListener(NetworkStateListener listener) {
        try {
            synchronized (listeners) {
                if (listeners.contains(listener)) {
                    listeners.removeElement(listener);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void unregister(Context context) {
        try {
            if (networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }

            // Each hook is released and nulled on its own, so register can run again afterwards.
            if (receiver != null) {
                context.getApplicationContext().unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            notifyListeners(context);
        } catch (Exception e) {
        }
    }
}
