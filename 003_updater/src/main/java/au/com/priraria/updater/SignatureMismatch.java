package au.com.priraria.updater;

/**
 * Checked exception that signals a downloaded file failed PGP signature verification.
 */
class SignatureMismatch extends Exception {

}
