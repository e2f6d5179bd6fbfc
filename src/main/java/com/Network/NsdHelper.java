/*
 * Watches the local network for HTTP services and, for each one whose name equals the name given
 * at construction, asks the system to resolve its host and port. The resolved service is kept for
 * getChosenServiceInfo(), and the callback is told on the main thread; it is told the same way
 * when discovery stops. Calls must go initializeNsd() and then discoverServices(). stopDiscovery()
 * or tearDown() ends the search, and discoverServices() may be called again to restart it.
 */
package com.Network;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valsaRia.Device.NsdAsyncInterface.NsdAsyncInterface;

/**
 * Finds one device on the local network by network service discovery (DNS-SD): discovers the
 * HTTP services, resolves the one whose service name is the device's name, and tells the
 * NsdAsyncInterface on the main thread once its host is known.
 */
public class NsdHelper {
    private static final String TAG = "NsdHelper";
    /** The devices' web servers advertise themselves as HTTP services. */
    public static final String SERVICE_TYPE = "_http._tcp.";

    private final Context mContext;
    private final String mServiceName;
    private final NsdAsyncInterface mCallback;
    /**
     * NSD listeners are called off the main thread, so both callbacks are posted through this
     * handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * The last resolved matching service. It is written from NSD callbacks and cleared when that
     * service is reported lost.
     */
    private NsdServiceInfo mService;

    /**
     * @param serviceName the service name the device advertises (its device name)
     */
    public NsdHelper(Context context, String serviceName, NsdAsyncInterface callback) {
        mContext = context;
        mServiceName = serviceName;
        mCallback = callback;
    }

    public void initializeNsd() {
        // This must run before discoverServices(), and before stopDiscovery() while a search is
        // active, because both use the manager without a null check.
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    public void discoverServices() {
        // Any earlier search is stopped first, so this helper registers at most one discovery
        // listener at a time.
        stopDiscovery();
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "discovery started for " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "service found: " + service.getServiceName());
                // The match is exact and case-sensitive. Each sighting of the name starts its own
                // resolve with a new listener.
                if (mServiceName.equals(service.getServiceName())) {
                    mNsdManager.resolveService(service, newResolveListener());
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d(TAG, "service lost: " + service.getServiceName());
                // Only the kept service is forgotten, matched by name; losing any other service
                // changes nothing.
                if (mService != null && mService.getServiceName().equals(service.getServiceName())) {
                    mService = null;
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "discovery stopped for " + serviceType);
                mMainHandler.post(mCallback::onNsdServicesDiscoveryStopped);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "discovery failed to start: " + errorCode);
                // Cleared so that stopDiscovery() does not try to stop a search that never
                // started.
                mDiscoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "discovery failed to stop: " + errorCode);
            }
        };
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    private NsdManager.ResolveListener newResolveListener() {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "resolve failed for " + serviceInfo.getServiceName() + ": " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "resolved " + serviceInfo.getServiceName() + " at " + serviceInfo.getHost());
                // A later resolve of the same name replaces the earlier result.
                mService = serviceInfo;
                mMainHandler.post(mCallback::onNsdServiceResolved);
            }
        };
    }

    /** The resolved service (host and port), or null before resolution. */
    public NsdServiceInfo getChosenServiceInfo() {
        return mService;
    }

    public void stopDiscovery() {
        if (mDiscoveryListener != null) {
            // The field is cleared before stopping, so a second call does nothing. The outcome
            // arrives later in that listener's onDiscoveryStopped or onStopDiscoveryFailed.
            NsdManager.DiscoveryListener listener = mDiscoveryListener;
            mDiscoveryListener = null;
            mNsdManager.stopServiceDiscovery(listener);
        }
    }

    public void tearDown() {
        stopDiscovery();
    }
}
