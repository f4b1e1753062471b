/*
 * Command-line entry point: it prints a version banner, sets popper.BaseDir to the install folder,
 * then builds a SecureMailSession from the settings and sequence file names and calls initiate.
 * Any exception reaches the user only as its message on stderr.
 */
package com.priraria.secure;

import com.priraria.secure.settings.SecureInfo;

public class SecureMailCLI {
	private void collect_secure() throws Exception {
		SecureMailSession sms = new SecureMailSession(SecureInfo.SETTINGS_FILE_NAME, SecureInfo.SEQUENCE_FILE_NAME);
		
		sms.initiate();
	}
	
	public static void main(String[] args) {

		String version = SecureInfo.VERSION + "." + SecureInfo.BUILD;

		// pad short build numbers so the banner border lines up
		if (SecureInfo.BUILD.length()==1)
			version += "  ";
		// For example, build "7" gains two spaces, "42" gains one, and longer builds gain none.
		if (SecureInfo.BUILD.length()==2)
			version += " ";

		System.out.println("########################################################");
		System.out.println("#                                                      #");
		System.out.println("#         Priraria.net SecureMail Client CLI         #");
		System.out.println(String.format("#                    Version: %s                  #", version));
		System.out.println(String.format("#            %s            #", SecureInfo.COPYRIGHT_MSG));

		System.out.println("#                                                      #");
		System.out.println("########################################################");
		System.out.println();
		System.out.println();

		// The install folder, as SecureMailFrame sets it
		String baseDir = System.getProperty("lax.root.install.dir");
		// When the install property is absent, the current directory is used, canonical if
		// possible and absolute if getCanonicalPath throws.
		if (baseDir == null) {
			try {
				baseDir = new java.io.File(".").getCanonicalPath();
			} catch (Exception ex) {
				baseDir = new java.io.File(".").getAbsolutePath();
			}
		}
		// This must be set before collect_secure, because ProxyAuthSettings locates the helper
		// executable through it.
		System.setProperty("popper.BaseDir", baseDir);

		SecureMailCLI smcl = new SecureMailCLI();
		try {
			smcl.collect_secure();
		} catch(Exception e) {
			// Only the message is printed, with no stack trace, and main then returns normally.
			System.err.println(e.getMessage());
		}
	}
}
