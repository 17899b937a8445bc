/*
 * Declares an empty final class with no fields or methods.
 */
package com.assaabloy.mobilekeys.api.internal.marker;

public final class Marker {
}
