package com.app.callback;

/**
 * What a model item or a request is linked to; TaggedItem and Request2 only hold it.
 */
public interface Link<T> {
}
