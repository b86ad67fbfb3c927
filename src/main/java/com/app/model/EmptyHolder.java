/*
 * A final class with no fields, constructors or methods declared.
 */
package com.app.model;

public final class EmptyHolder {
}
