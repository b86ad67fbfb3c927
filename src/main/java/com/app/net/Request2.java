/*
 * Bundles the OkHttpClient, a model of some Toggle subtype, a raw-typed Link listener and a
 * CallState for one network request. Client and model are fixed by the constructor, the listener
 * stays null until setListener is called, and each instance creates its own CallState.
 */
package com.app.net;

import com.app.callback.Link;

import com.app.model.Toggle;

import okhttp3.OkHttpClient;

/**
 * A data class to handle the data for a network request
 */
public final class Request2<T extends Toggle> {
    private OkHttpClient client;
    private Link listener;
    private T model;
    /**
     * A new CallState per request, so call and cancelled flag are never shared between requests.
     */
    private CallState state = new CallState();

    public Request2(OkHttpClient client, T model) {
        this.client = client;
        this.model = model;
    }

    public final T getModel() {
        return this.model;
    }

    public final OkHttpClient getClient() {
        return this.client;
    }

    public final CallState getState() {
        return this.state;
    }

    public final Link getListener() {
        return this.listener;
    }

    public final void setListener(Link link) {
        this.listener = link;
    }
}
