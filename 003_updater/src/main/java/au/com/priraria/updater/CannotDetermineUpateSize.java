/*
 * Checked exception that signals an update's download size could not be determined.
 */
package au.com.priraria.updater;

class CannotDetermineUpateSize extends Exception {

}
