/*
 * Describes one file of an update, filled from JSON by Gson, and takes it through check, download,
 * verification, install and cleanup. shouldUpdate must run first: it resolves origFile under bin
 * or lib and names the backup after the current file's SHA-1. downloadUpdate fetches the file into
 * the updates directory. It keeps the file only if both its SHA-1 and its detached PGP signature
 * match. performUpdate moves the current file to the backup and moves the download into place.
 * rollbackUpdate restores the backup at most once, and markSuccessful deletes the backup.
 */
package au.com.priraria.updater;

import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

public class UpdateFile {

    private static final Logger logger = LogManager.getLogger(UpdateFile.class);

    /**
     * These relative paths resolve against the process working directory, not the location of the
     * jar.
     */
    static final String libDir = "lib";
    static final String binDir = "bin";
    static final String updateDir = "updates";
    //Max download is 100M
    static final int MAX_DOWNLOAD_SIZE_BYTES = 1024 * 1024 * 100;

    /**
     * Name relative to bin or lib; shouldUpdate refuses names whose canonical path leaves that
     * directory.
     */
    String filename;
    /**
     * Base URL; the download address is this value, then "/", then shaSum.
     */
    String updateServer;

    /**
     * Expected SHA-1 in hex, lowercased before comparison. It also serves as the download path
     * segment and the local file name under updates.
     */
    @SerializedName("sha_sum")
    String shaSum;
    /**
     * Must equal "bin" or "lib" exactly, or shouldUpdate refuses the file.
     */
    @SerializedName("file_type")
    String fileType;
    @SerializedName("operating_system")
    String operatingSystem;
    /**
     * Detached signature text; verifyPgpSignature checks the downloaded bytes against the first
     * signature in it.
     */
    @SerializedName("pgp_signature")
    String pgpSignature;
    /**
     * When false, a file that already exists is kept whatever its content; only missing files get
     * installed.
     */
    @SerializedName("requires_replacement")
    boolean requiresReplacement;

    /**
     * Gson skips transient fields, so these stay null until shouldUpdate and downloadUpdate set
     * them at run time.
     */
    private transient File outputFile;
    private transient File origFile;
    private transient File origFileBackup;


    /**
     * Gson uses this no-arg constructor, so the provider is registered for every parsed entry;
     * Security.addProvider does not add a provider whose name is already installed.
     */
    public UpdateFile() {
        //Add BouncyCastle provider for PGP support
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Makes rollbackUpdate act at most once per instance.
     */
    private boolean hasRolledBack = false;

    /**
     * Returns true when the target file is missing, or when it exists, is flagged for replacement
     * and its SHA-1 differs from shaSum. Example: an existing lib/a.jar hashing to abc, with
     * shaSum ABC, returns false because both sides are lowercase.
     */
    public boolean shouldUpdate() {
        if (fileType.equals(binDir)) {
            origFile = new File(binDir + "/" + filename);
        }
        if (fileType.equals(libDir)) {
            origFile = new File(libDir + "/" + filename);
        }

        // Neither branch above matched, so fileType is not one of the two allowed directories.
        if (origFile == null) {
            logger.error("Only bin or lib files allowed got: " + fileType);
            return false;
        }

        try {
            // Canonical paths resolve ".." and symlinks. For example, filename ../x joined under
            // lib resolves outside lib and is refused here.
            if (!isInsideDirectory(new File(fileType), origFile)) {
                logger.error("File " + filename + " is outside of the " + fileType + " directory");
                return false;
            }
        } catch (IOException exp) {
            logger.error(exp);
            return false;
        }

        logger.debug("Checking if " + origFile + " exists");
        if (!origFile.exists()) {
            logger.debug(origFile + " does not exist");
            // A missing file is installed without a backup, and origFileBackup stays null. Later
            // rollback then has nothing to restore, and markSuccessful has nothing to delete.
            return true;
        }

        if (origFile.exists() && !requiresReplacement) {
            logger.debug(origFile + " exists but update is flagged as not needed to be replaced");
            return false;
        }
        logger.debug(origFile + " exists");
        try {
            String sha = calcSHA1(origFile);
            logger.debug("Current SHA of " + origFile + ": " + sha);
            logger.debug("Wanted SHA: " + shaSum.toLowerCase());
            // The backup name appends the current hash. Example: bin/app hashing to ab12 gets the
            // backup <absolute path>/bin/app.ab12.
            origFileBackup = new File(origFile.getAbsolutePath() + "." + sha);

            if (sha.equals(shaSum.toLowerCase())) {
                logger.debug("Files Identical No Update Needed");
                return false;
            }
            logger.info("Backup File: " + origFileBackup);
        } catch (IOException | NoSuchAlgorithmException exp) {
            // A read or hashing failure skips this file instead of aborting the whole update.
            logger.error(exp);
            return false;
        }
        return true;
    }

    /**
     * The appended separator stops a sibling such as "libs" from passing as inside "lib" by a
     * plain prefix match.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Reads the file in 8 KiB blocks and returns its SHA-1 as 40 lowercase hex digits.
     */
    private static String calcSHA1(File file)
            throws FileNotFoundException, IOException, NoSuchAlgorithmException {

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        try (InputStream input = new FileInputStream(file)) {

            byte[] buffer = new byte[8192];
            int len = input.read(buffer);

            while (len != -1) {
                sha1.update(buffer, 0, len);
                len = input.read(buffer);
            }

            // marshal produces upper-case hex, so the result is lowercased to match the lowercased
            // shaSum.
            return new HexBinaryAdapter().marshal(sha1.digest()).toLowerCase();
        }
    }

    /**
     * Downloads updateServer/shaSum into updates/shaSum and rejects bodies over 100 MiB or of
     * unknown length before writing. After the copy it deletes the file and throws if the SHA-1 or
     * the PGP signature does not match.
     */
    public void downloadUpdate() throws IOException, UpdateToLargeException, ChecksumMismatch, NoSuchAlgorithmException, CannotDetermineUpateSize, SignatureMismatch {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(updateServer + "/" + shaSum)
                .build();

        Response response = client.newCall(request).execute();
        // try-with-resources closes the body and frees the connection on every exit, including the
        // size exceptions.
        try (ResponseBody body = response.body()) {

            // contentLength is -1 when the response declares no length, for example a chunked
            // body.
            long contentLength = body.contentLength();

            // Example: a declared length of 104857601 exceeds 1024*1024*100 = 104857600, so
            // nothing is written.
            if (contentLength > MAX_DOWNLOAD_SIZE_BYTES){
                throw new UpdateToLargeException();
            }
            else if (contentLength == -1) {
                throw new CannotDetermineUpateSize();
            }

            new File(updateDir).mkdirs();
            outputFile = new File(updateDir + "/" + shaSum);
            // shaSum comes from the update data, so a value containing path segments is rejected
            // if it resolves outside updates.
            if (!isInsideDirectory(new File(updateDir), outputFile)) {
                throw new IOException("file: " + shaSum + " is outside of the " + updateDir + " directory");
            }
            if (outputFile.exists()){
                if (!outputFile.delete()){
                    throw new IOException("file: " + shaSum + " already exists and failed to delete");
                }
            }

            // Copies the body to disk in 1 KiB chunks until the end of the stream.
            try (BufferedInputStream input = new BufferedInputStream(body.byteStream());
                 OutputStream output = new FileOutputStream(outputFile)) {
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            }
        }

        logger.debug("Validating SHASUM of file");
        // The hash is taken after both streams have closed, so it covers the fully written file.
        String calcSha = calcSHA1(outputFile);
        logger.debug(outputFile +" SHA: " + calcSha);
        logger.debug("Wanted SHA: " + shaSum);
        if (!calcSha.equals(shaSum.toLowerCase())) {
            logger.error("Downloaded Update does not match SHA aborting");
            outputFile.delete();
            throw new ChecksumMismatch();
        }

        // The signature is checked only after the hash matches, against the same file on disk.
        if (!verifyPgpSignature()) {
            outputFile.delete();
            throw new SignatureMismatch();
        }

    }

    /**
     * Returns false both when nothing has been downloaded yet and when the delete fails.
     */
    public boolean delete(){
        if (outputFile != null){
            return outputFile.delete();
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only if the first signature in pgpSignature verifies over the whole downloaded
     * file with the embedded key. Any parse, cast or I/O exception is logged and yields false.
     */
    boolean verifyPgpSignature() {
        logger.debug("Verifying PGP Signature");
        try (InputStream fileStream = new BufferedInputStream(new FileInputStream(outputFile.getAbsolutePath()))) {

            PGPPublicKey pubKey = PublicKey.publicKey();

            logger.debug("PGP Signature:\n" + pgpSignature);
            InputStream signatureStream = new ByteArrayInputStream(pgpSignature.getBytes());
            signatureStream = PGPUtil.getDecoderStream(signatureStream);
            PGPObjectFactory pgpFact = new PGPObjectFactory(signatureStream);
            PGPSignatureList signatureList;
            Object o = pgpFact.nextObject();

            // The signature may arrive wrapped in a compressed packet, which is unwrapped to reach
            // the signature list.
            if (o instanceof PGPCompressedData) {
                PGPCompressedData compressedData = (PGPCompressedData) o;
                pgpFact = new PGPObjectFactory(compressedData.getDataStream());
                signatureList = (PGPSignatureList) pgpFact.nextObject();
            } else {
                signatureList = (PGPSignatureList) o;
            }

            PGPSignature sig = signatureList.get(0);

            // "BC" names the Bouncy Castle provider that the constructor registered; without it,
            // initVerify cannot find the provider.
            sig.initVerify(pubKey, "BC");

            int ch;
            // Bytes are fed one at a time; the buffered stream keeps disk reads in blocks.
            while ((ch = fileStream.read()) >= 0) {
                sig.update((byte) ch);
            }
            boolean verified = sig.verify();
            if (verified) {
                logger.debug("Signature Verified");
            } else {
                logger.error("Signature FAILED Validation");
            }
            return verified;

        } catch (Exception ex) {
            logger.error("Exception verifying pgp signature", ex);
            ex.printStackTrace();
        }

        // Reached only through the catch block, because the try block always returns.
        logger.error("Signature FAILED Validation");
        return false;
    }


    /**
     * The flag is set before touching any files, so a repeated call does nothing even if the first
     * restore failed.
     */
    public void rollbackUpdate(){
        if (hasRolledBack){
            return;
        }

        //remove current first
        hasRolledBack = true;
        // origFile is deleted only when a backup exists to take its place.
        if (origFileBackup != null && origFileBackup.exists()){
            origFile.delete();
        }
        if (origFileBackup != null) {
            origFileBackup.renameTo(origFile);
        }
    }

    /**
     * Relies on origFile, origFileBackup and outputFile set by shouldUpdate and downloadUpdate.
     * Returns false if either rename fails, and rolls back when the install rename fails.
     */
    public boolean performUpdate(){
        //Backup if necessary
        if (origFile.exists()){
            logger.debug("Moving " + origFile + " to " + origFileBackup);
            if (!origFile.renameTo(origFileBackup)){
                logger.error("Failed to make a backup of the file aborting");
                return false;
            }
        }

        logger.debug("Moving " + outputFile + " to " +origFile);
        if (!outputFile.renameTo(origFile)){
            logger.error("Failed moving update to new location");
            // Puts the backup back so a failed install does not leave the original file missing.
            rollbackUpdate();
            return false;
        }

        return true;
    }

    /**
     * After the backup is deleted, rollbackUpdate has nothing left to restore.
     */
    public void markSuccessful(){
        if ((origFileBackup != null) && origFileBackup.exists()){
            logger.debug("Removing " + origFileBackup);
            if (!origFileBackup.delete()){
                logger.error("Failed to delete " + origFileBackup);
            }
        }
    }

}
