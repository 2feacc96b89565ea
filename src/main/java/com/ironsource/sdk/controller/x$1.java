package com.ironsource.sdk.controller;

import android.content.Context;

import com.ironsource.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class x$1 extends com.ironsource.sdk.service.Connectivity.b {
    private x b;

    x$1(x controllerActivity, JSONObject connectivityCr, Context context) {
        super(connectivityCr, context);
        this.b = controllerActivity;
    }

    @Override
    public final void a() {
        // Losing the connection is reported as the type "none", and like every callback here it is
        // dropped while F is false.
        if (this.b.F) {
            this.b.d("none");
        }
    }

    @Override
    public final void a(String newConnectionType) {
        if (this.b.F) {
            this.b.d(newConnectionType);
        }
    }

    @Override
    public final void a(String newConnectionType, JSONObject newConnectionInfo) {
        // A null info object is ignored. The type is added into the caller's JSONObject itself, so
        // that object is modified.
        if (newConnectionInfo != null && this.b.F) {
            try {
                newConnectionInfo.put("connectionType", newConnectionType);
                x controllerActivity = this.b;
                Logger.i(controllerActivity.a_4, "device connection info changed: " + newConnectionInfo.toString());
                controllerActivity.b(x.b("connectionInfoChanged", x.a("connectionInfo", newConnectionInfo.toString(), null, null, null, null, null, null, null, false)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
