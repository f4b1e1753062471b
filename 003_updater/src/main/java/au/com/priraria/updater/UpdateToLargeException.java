/*
 * Checked exception that signals an update's declared size exceeds the download limit.
 */
package au.com.priraria.updater;

class UpdateToLargeException extends Exception {

}
