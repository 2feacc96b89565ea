/*
 * Forwards connectivity callbacks to the controller x only while its F flag is true: the
 * no-argument and type-only callbacks go to d, and detailed info changes are wrapped as a
 * connectionInfoChanged message passed to b.
 */
package com.ironsource.sdk.controller;

import android.content.Context;

import com.ironsource.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class x$1 extends com.ironsource.sdk.service.Connectivity.b {
    private x controller;

    x$1(x controller, JSONObject connectivityConfig, Context context) {
        super(connectivityConfig, context);
        this.controller = controller;
    }

    @Override
    public final void a() {
        // Sends the fixed type "none"; nothing is forwarded while F is false.
        if (this.controller.F) {
            this.controller.d("none");
        }
    }

    @Override
    public final void a(String newConnectionType) {
        if (this.controller.F) {
            this.controller.d(newConnectionType);
        }
    }

    @Override
    public final void a(String newConnectionType, JSONObject newConnectionInfo) {
        if (newConnectionInfo != null && this.controller.F) {
            try {
                // Adds the type to the caller's own JSON object before it is serialized.
                newConnectionInfo.put("connectionType", newConnectionType);
                Logger.i(this.controller.a_4, "device connection info changed: " + newConnectionInfo.toString());
                this.controller.b(x.b("connectionInfoChanged", x.a("connectionInfo", newConnectionInfo.toString(), null, null, null, null, null, null, null, false)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
