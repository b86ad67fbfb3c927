/*
 * Holds an OkHttp Call and a cancelled flag, both volatile so writes are seen across threads.
 */
package com.app.net;

import okhttp3.Call;

public final class CallState {

    private volatile Call call;
    private volatile boolean cancelled;

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final void setCall(Call call) {
        this.call = call;
    }
}
