// Stand-in for Google Play services' cast API (a device): the receiver application that runs.
package com.google.android.gms.cast;

/**
 * Empty, unlike the cast API's class, which gives the application's name and ID.
 */
public class ApplicationMetadata {
}
