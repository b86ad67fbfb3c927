/*
 * Extends Toggle without adding members, so it has only the inherited enabled flag.
 */
package com.app.model;

public final class ToggleOn extends Toggle {
}
