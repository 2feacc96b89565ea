// Stand-in for the ironSource SDK's connectivity service (not served here): a listener that watches the
// device's default network and reports a loss, a new type and the new type with its details.
package com.ironsource.sdk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONException;
import org.json.JSONObject;

public class Connectivity {
    public abstract static class b {
        public b(JSONObject config, Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network network) {
                    a();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    String type = typeOf(capabilities);
                    a(type);
                    JSONObject info = new JSONObject();
                    try {
                        info.put("isMetered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                        info.put("downlinkKbps", capabilities.getLinkDownstreamBandwidthKbps());
                    } catch (JSONException e) {
                        return;
                    }
                    a(type, info);
                }
            });
        }

        /** The type name of a network: wifi, cellular, ethernet or other. */
        public static String typeOf(NetworkCapabilities capabilities) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        }

        public abstract void a();

        public abstract void a(String newConnectionType);

        public abstract void a(String newConnectionType, JSONObject newConnectionInfo);
    }
}
