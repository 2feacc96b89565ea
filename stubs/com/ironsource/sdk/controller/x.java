// Stand-in for the ironSource SDK's web controller (not served here): it creates its connectivity listener
// (x$1) with itself and builds and keeps the messages that the real one would send to its web view.
package com.ironsource.sdk.controller;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class x {
    /** False until the controller is ready; connectivity callbacks are dropped until then. */
    public boolean F;
    public final String a_4 = "WebController";
    /** Every message sent, in order. */
    public final List<String> sent = new ArrayList<>();
    final x$1 connectivityListener;

    public x(Context context, JSONObject connectivityConfig) {
        connectivityListener = new x$1(this, connectivityConfig, context);
    }

    /** The device's connection type changed to [type] ("none" when it is lost). */
    void d(String type) {
        b(b("deviceStatusChanged", a("connectionType", type, null, null, null, null, null, null, null, false)));
    }

    /** Sends a message built by b(String, String). */
    void b(String message) {
        sent.add(message);
    }

    /** A message: the function to run and its parameters. */
    static String b(String functionName, String params) {
        return "{\"functionName\":" + JSONObject.quote(functionName) + ",\"params\":" + params + "}";
    }

    /** The parameters object from up to four key and value pairs, and a flag under flagKey when that is set. */
    static String a(String k1, String v1, String k2, String v2, String k3, String v3, String k4, String v4,
                    String flagKey, boolean flag) {
        JSONObject params = new JSONObject();
        try {
            String[] pairs = {k1, v1, k2, v2, k3, v3, k4, v4};
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i] != null) params.put(pairs[i], pairs[i + 1]);
            }
            if (flagKey != null) params.put(flagKey, flag);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params.toString();
    }
}
