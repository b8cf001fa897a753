/*
 * Declares no members and is package-private, so only types in this package can implement it.
 */
package com.download.task;

interface Marker {

}
