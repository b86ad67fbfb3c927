/*
 * Extends Counter without adding members, so only the inherited count remains.
 */
package com.app.model;

public final class CounterImpl extends Counter {
}
