/*
 * Empty interface with no methods; implementing it adds only a type.
 */
package com.app.cache;

public interface Marker {

}
