/*
 * Checks an update server for files meant for the configured user, then downloads and installs
 * them and reports the outcome. The constructor reads the username from a settings file and
 * records free disk space. checkForUpdates fills availableUpdateFiles, so applyUpdates must run
 * after it because it acts only on that list. Progress text goes through updateOutput to the log
 * and to each registered subscriber. applyUpdates sets hasFailed, which uploadLog reads when it
 * posts the result together with the update log.
 */
package au.com.priraria.updater;

import au.com.priraria.secure.configuration.SettingsFile;
import au.com.priraria.secure.configuration.UnstoredSettingException;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater {
    SettingsFile sf;
    private static final Logger logger = LogManager.getLogger(Updater.class);
    String user;
    /**
     * Only the connect timeout is set here; read and write timeouts keep OkHttp's defaults.
     */
    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
    ArrayList<UpdateFile> availableUpdateFiles = new ArrayList<>();
    private final ArrayList<IMessageSubscriber> messageSubscriberArrayList = new ArrayList<>();
    /**
     * Byte reserve required per pending file; applyUpdates multiplies it by the number of files in
     * the list.
     */
    static final long MIN_DISK_AVAILABLE_PER_UPDATE = 1268435456L;
    /**
     * Sampled once in the constructor and not refreshed before applyUpdates compares against it.
     */
    private long availableSpace;
    private boolean hasFailed = false;

    public Updater() throws IOException, UnstoredSettingException {
        logger.info("Loading Settings File");
        sf = new SettingsFile("secure.cfg", "AutoUpdater", "AutoUpdater");
        sf.load();
        // checkForUpdates does nothing while this is null.
        user = (String) sf.get("Username");

        logger.info("Found dotnet user: " + user);
        String curDir = Paths.get(".").toAbsolutePath().normalize().toString();
        // Free space of the partition holding the working directory.
        availableSpace = new File(curDir).getFreeSpace();
    }

    public void subscribeToMessage(IMessageSubscriber callback) {
        messageSubscriberArrayList.add(callback);
    }

    public void unSubscribeToMessage(IMessageSubscriber callback) {
        messageSubscriberArrayList.remove(callback);
    }

    /**
     * Subscribers are called synchronously, in registration order, on the calling thread.
     */
    public void updateOutput(String output) {
        logger.info(output);
        for (IMessageSubscriber subscriber : messageSubscriberArrayList) {
            subscriber.HandleMessage(output);
        }
    }

    public void checkForUpdates() throws IOException {
        // With no user no request is made, the list stays empty, and applyUpdates then reports
        // that no update is available.
        if (user == null) {
            return;
        }
        updateOutput("Checking for Updates");
        Request request = new Request.Builder()
                .url(String.format(System.getProperty("updater.ServerURL", "https://mail.updates.example") + "/updates/api/dotnet/%s", user)).build();
        try (Response response = client.newCall(request).execute()) {
            // The HTTP status is not checked; a body that is not JSON ends in the JSONException
            // handler below.
            String jsonPayload = response.body().string();
            try {
                JSONObject jo = new JSONObject(jsonPayload);
                // Any status other than ok adds nothing and logs nothing.
                if (jo.getString("status").equals("ok")) {
                    JSONObject jsnResp = jo.getJSONObject("response");
                    JSONArray updateFiles = jsnResp.getJSONArray("update_files");
                    String updateServer = jsnResp.getString("update_location");
                    Gson gson = new Gson();
                    // Maps the JVM OS name onto the server's labels; for example "Mac OS X"
                    // becomes darwin, and anything that is neither Linux nor Mac is treated as
                    // windows.
                    String operatingSystem = System.getProperty("os.name");
                    if (operatingSystem.toLowerCase().contains("linux")) {
                        operatingSystem = "linux";
                    } else if (operatingSystem.toLowerCase().contains("mac")) {
                        operatingSystem = "darwin";
                    } else {
                        operatingSystem = "windows";
                    }
                    for (int i = 0; i < updateFiles.length(); i++) {
                        JSONObject obj = updateFiles.getJSONObject(i);
                        JSONObject fileInfo = obj.getJSONObject("file_info");

                        String fileType = fileInfo.getString("file_type");

                        String updateWantedOS = fileInfo.getString("operating_system");
                        // Keeps entries targeted at every OS or at this one.
                        if (!(updateWantedOS.equals("all") || updateWantedOS.equals(operatingSystem))) {
                            continue;
                        }
                        // Only lib and bin file types are handled; other types are skipped.
                        if (!(fileType.equals("lib") || fileType.equals("bin"))) {
                            continue;
                        }
                        // Gson fills the remaining fields from the whole entry; the file_info
                        // values are then copied over explicitly.
                        UpdateFile uf = gson.fromJson(obj.toString(), UpdateFile.class);
                        uf.fileType = fileInfo.getString("file_type");
                        uf.operatingSystem = fileInfo.getString("operating_system");
                        uf.filename = fileInfo.getString("filename");
                        uf.requiresReplacement = fileInfo.getBoolean("requires_replacement");
                        uf.updateServer = updateServer;
                        // Only files whose shouldUpdate returns true are queued.
                        if (uf.shouldUpdate()) {
                            availableUpdateFiles.add(uf);
                        }

                    }
                }
            } catch (JSONException ex) {
                logger.error("Error Parsing JSON Object", ex);
            }
        } catch (Exception ex) {
            // An error partway through the loop leaves the files queued so far in the list.
            logger.error("Unknown Error getting update payload", ex);
        }

    }

    public boolean updateAvailable() {
        return !availableUpdateFiles.isEmpty();
    }

    public void applyUpdates() {
        if (updateAvailable()) {
            updateOutput("Update Available!");
            // With three pending files the requirement is 3 × 1268435456 = 3805306368 bytes; if
            // free space is at or below that, nothing is downloaded.
            if ((((availableUpdateFiles.size() * MIN_DISK_AVAILABLE_PER_UPDATE)) >= availableSpace)) {
                updateOutput("Not enough disk space to perform update");
                hasFailed = true;
                uploadLog();
                return;
            }
            hasFailed = false;
            for (UpdateFile update : availableUpdateFiles) {
                updateOutput("Downloading: " + update.filename);
                try {
                    update.downloadUpdate();
                } catch (ChecksumMismatch e) {
                    updateOutput(update.filename + " failed checksum check.");
                    hasFailed = true;
                    // The loop stops at the first failure, so later files are neither downloaded
                    // nor installed.
                    break;
                } catch (Exception e) {
                    updateOutput("Something went wrong downloading " + update.filename);
                    logger.error(e);
                    hasFailed = true;
                    break;
                }
                updateOutput("Updating: " + update.filename);
                if (!update.performUpdate()) {
                    updateOutput("Failed Updating: " + update.filename);
                    hasFailed = true;
                    break;
                }
            }
            if (hasFailed) {
                updateOutput("Update Failed Rolling Back");
                // Rollback and delete run on every queued file, including files the loop never
                // reached.
                for (UpdateFile update : availableUpdateFiles) {
                    update.rollbackUpdate();
                    update.delete();
                }

            } else {
                // Files are marked successful only when every download and install succeeded.
                for (UpdateFile update : availableUpdateFiles) {
                    update.markSuccessful();
                }
                updateOutput("Update successful");
            }
            // The log is uploaded after both success and rollback; the no-update branch uploads
            // nothing.
            uploadLog();
        } else {
            updateOutput("No Update Available");
        }
    }

    private void uploadLog() {
        String logContent = "";
        try {
            // Reads the update log from the working directory; if that fails, a placeholder text
            // is sent instead.
            logContent = new String(Files.readAllBytes(Paths.get("last_update-java.log")));
        } catch (IOException e) {
            logContent = "Failed loading log file";
        }
        JSONObject payload = new JSONObject();
        payload.put("java_updater", true);
        payload.put("successful_update", !hasFailed);
        payload.put("log_data", logContent);
        logger.debug("Uploading Log File");
        RequestBody body = RequestBody.create(payload.toString(), MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url(String.format("http://localhost:5000/api/dotnet/%s/log", user))
                .post(body)
                .build();
        try {
            // The response is closed without checking its status; only IOException is caught.
            client.newCall(request).execute().close();
            logger.debug("Successfully Uploaded Log");
        } catch (IOException ex) {
            logger.error("Error Uploading Log", ex);
        }
    }

    /**
     * Runs one full cycle: load settings, fetch the update list, then apply it.
     */
    public static void main(String[] args) throws IOException, UnstoredSettingException {
        Updater u = new Updater();
        u.checkForUpdates();
        u.applyUpdates();
    }
}
