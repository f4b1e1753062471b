/*
 * Checked exception that signals a downloaded file's SHA-1 differs from the expected value.
 */
package au.com.priraria.updater;

class ChecksumMismatch extends Exception {

}
