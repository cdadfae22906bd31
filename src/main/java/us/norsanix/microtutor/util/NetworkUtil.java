/*
 * Shared single instance that reports whether the device has an active network, using a
 * ConnectivityManager obtained from the context given to setContext. setContext must run before
 * hasNetworkConnectivity, or that method throws NullPointerException. toastUserNoConnection shows
 * a fixed warning using the same context.
 */
package us.norsanix.microtutor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Singleton for checking for network connectivity (internet access)
 */
public class NetworkUtil {

    private static final String CONTEXT_REQ_MSG = "Context required to check for connectivity";
    private static final String NO_CXN_TOAST = "Your device is not connected to a network! Cannot proceed!";
    private static NetworkUtil instance = new NetworkUtil();
    private static Object instanceLock = new Object();
    private Context context;
    private ConnectivityManager cm;

    //Private constructor
    private NetworkUtil(){}

    public static NetworkUtil getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        synchronized (instanceLock) {
            this.context = context;
        }
    }
    //Context must be set before connectivity info can be
    //requested
    public boolean hasNetworkConnectivity() {
        if(context == null){
            throw new NullPointerException(CONTEXT_REQ_MSG);
        }
        // The manager comes from whichever context is set at the first check and is kept
        // afterwards; a later setContext does not replace it.
        if(cm == null){
            cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives false, and a network that is still connecting already counts as
        // true.
        if(info != null){
            return info.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Callers include background tasks, so the toast is handed to the main thread.
     */
    public void toastUserNoConnection() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,NO_CXN_TOAST,Toast.LENGTH_SHORT).show();
            }
        });
    }
}
