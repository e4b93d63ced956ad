/*
 * Downloads the zip archives named in the starting intent and extracts each into a numbered sounds
 * directory, trying servers in random order and showing a foreground notification with a progress
 * bar. onStartCommand runs on the main thread and reads an action code: no code queues a download
 * for the worker, the cancel code sets a flag that the worker polls between read chunks, and the
 * problem codes show a toast, hide the notification and stop. On the worker, onHandleIntent
 * fetches the server list, builds the notification, sums the declared sizes and runs
 * downloadResources. The result then either hides the notification or switches it to an error
 * text. The archive map, the byte counters and the notification are fields that these steps share.
 */
package com.mobile.bizo.fiszki;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mobile.bizo.fiszki.data.Translation;
import com.mobile.bizo.fiszki.es.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class DownloadService extends IntentService {

    private static final int NOTIFICATION_ID = 1289432;

    /**
     * Extras holding two arrays that are paired by index: archive file names and their expected
     * byte sizes.
     */
    public static final String ZIP_NAMES_ARRAY = "zip_names_array";
    public static final String ZIP_SIZES_ARRAY = "zip_sizes_array";

    /**
     * Extra holding a DownloadStatus ordinal. When it is missing, the code reads it as NONE, which
     * means start a download.
     */
    private static final String ACTION_TYPE_NAME = "action_type";

    /**
     * Keys of Translation parcelable extras, which the notification and toasts read for their
     * localized texts.
     */
    public static final String DOWNLOAD_TITLE_TRANSLATION = "download_title_translation";
    public static final String DOWNLOAD_TICKER_TRANSLATION = "download_ticker_translation";
    public static final String DOWNLOAD_PROBLEM_TICKER_TRANSLATION = "download_problem_ticker_translation";
    public static final String CONNECTION_PROBLEM_TRANSLATION = "connection_problem_translation";
    public static final String WRITE_PROBLEM_TRANSLATION = "write_problem_translation";

    private static final String NOTIFICATION_CHANNEL_ID = "Resources";

    /**
     * Volatile because onStartCommand writes it on the main thread while the worker thread reads
     * it inside the download loops.
     */
    private volatile boolean cancelled;

    /**
     * The ordinals travel inside intents and pending intents, so reordering the constants changes
     * what an already issued intent asks for.
     */
    private enum DownloadStatus {
        SUCCESS, CANCELLED, CONNECTION_PROBLEM, WRITE_PROBLEM, NONE
    }

    /**
     * A LinkedHashMap keeps the order of the intent arrays, so archives are downloaded in that
     * order.
     */
    private Map<String, Integer> zipSizes;

    private Notification notification;
    private NotificationManager notificationManager;

    /**
     * Bytes read so far in this run, summed over every archive and every server attempt.
     */
    private int downloadProgress;
    /**
     * Value of downloadProgress at the last progress-bar redraw. It is used to throttle redraws.
     */
    private int downloadProgressOnLastUpdate;
    private int allResourcesSize;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Pending intents from setPendingIntent copy all the original extras, so cancel and
        // problem intents also carry these arrays.
        recreateZipSizesFromIntent(intent);
        int action = intent.getIntExtra(ACTION_TYPE_NAME, DownloadStatus.NONE.ordinal());
        if (action == DownloadStatus.NONE.ordinal()) {
            // Cleared before queueing so that a cancel from an earlier run does not stop the new
            // download at once.
            cancelled = false;
            super.onStartCommand(intent, flags, startId);
        } else if (action == DownloadStatus.CANCELLED.ordinal()) {
            // The cancel intent is still queued. A running download sees the flag at its next read
            // chunk, and the queued intent then returns at once in onHandleIntent.
            cancelled = true;
            super.onStartCommand(intent, flags, startId);
        } else {
            if (action == DownloadStatus.CONNECTION_PROBLEM.ordinal()) {
                Toast.makeText(this, getTranslatedString(CONNECTION_PROBLEM_TRANSLATION, intent), Toast.LENGTH_LONG).show();
                hideNotification();
            } else if (action == DownloadStatus.WRITE_PROBLEM.ordinal()) {
                Toast.makeText(this, getTranslatedString(WRITE_PROBLEM_TRANSLATION, intent), Toast.LENGTH_LONG).show();
                hideNotification();
            }
            stopSelf();
        }
        // The system will not restart the service after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d("DownloadService", "onHandleIntent");
        // Catches intents that were queued behind a cancel.
        if (cancelled)
            return;
        final List<String> serversList = getServersList();
        // null: cancelled while the server list was being asked for.
        if (serversList == null)
            return;
        // The notification must exist before startForeground, which needs it.
        prepareNotification(intent);
        startForeground(NOTIFICATION_ID, notification);
        // The total comes from the sizes declared in the intent, not from the servers. It only
        // scales the progress bar.
        allResourcesSize = getAllResourcesSize(serversList);
        DownloadStatus status = downloadResources(serversList);
        // Passing false keeps the notification on screen so the problem branches can rewrite it.
        // The success and cancel branches remove it explicitly.
        stopForeground(false);
        if (status == DownloadStatus.SUCCESS) {
            successNotification();
        } else if (status == DownloadStatus.CANCELLED) {
            cancelNotification();
        } else if (status == DownloadStatus.WRITE_PROBLEM) {
            writeProblemNotification(getTranslatedString(DOWNLOAD_PROBLEM_TICKER_TRANSLATION, intent));
            // Tapping the problem notification now sends the problem code back to onStartCommand,
            // which shows a toast, hides the notification and stops the service.
            setPendingIntent(DownloadStatus.WRITE_PROBLEM.ordinal(), intent);
        } else if (status == DownloadStatus.CONNECTION_PROBLEM) {
            connectionProblemNotification(getTranslatedString(DOWNLOAD_PROBLEM_TICKER_TRANSLATION, intent));
            setPendingIntent(DownloadStatus.CONNECTION_PROBLEM.ordinal(), intent);
        }


    }

    /**
     * Pairs names and sizes by index and ignores the tail of the longer array. For example, names
     * [a.zip, b.zip] and sizes [100] give only a.zip=100. A repeated name keeps its first position
     * and its last size.
     */
    private void recreateZipSizesFromIntent(Intent intent) {
        String[] names = intent.getStringArrayExtra(ZIP_NAMES_ARRAY);
        int[] sizes = intent.getIntArrayExtra(ZIP_SIZES_ARRAY);

        zipSizes = new LinkedHashMap<>();
        for (int i = 0; i < Math.min(names.length, sizes.length); i++) {
            zipSizes.put(names[i], sizes[i]);
        }
    }

    private String getTranslatedString(String name, Intent intent) {
        Translation translation = intent.getParcelableExtra(name);
        // The device language code is upper-cased, so "en" looks up "EN".
        return translation.getTranslation(Locale.getDefault().getLanguage().toUpperCase());
    }

    /**
     * For each archive, tries the servers in list order. A success extracts the archive and moves
     * to the next one. A connection problem tries the next server. A cancel or a write problem
     * ends the whole run at once.
     */
    private DownloadStatus downloadResources(List<String> servers) {
        downloadProgress = 0;
        downloadProgressOnLastUpdate = 0;
        DownloadStatus downloadStatus;
        for (String zipName : zipSizes.keySet()) {
            downloadStatus = DownloadStatus.NONE;
            for (String server : servers) {
                // Joins the parts with exactly one slash: server "a/b" or "a/b/" with "12.zip"
                // both give "a/b/12.zip".
                final String resourceURL = server + (server.endsWith("/") ? "" : "/") + zipName;
                downloadStatus = downloadZip(resourceURL, zipName);
                if (downloadStatus == DownloadStatus.SUCCESS) {
                    final File tempZipFile = getFileStreamPath(zipName);
                    // The archive name without its extension must parse as an int, e.g. "12.zip"
                    // gives 12, which picks the target directory. Any other name throws
                    // NumberFormatException.
                    File unzipFile = WordsSoundManager.getZippedSoundsDir(getBaseContext(), Integer.parseInt(getNameWithoutExtension(zipName)));
                    if (!unzipResource(tempZipFile, unzipFile)) {
                        // A failed extraction removes whatever was written to the directory, and
                        // the run reports it as a write problem.
                        deleteDirectoryWithContent(unzipFile);
                        return DownloadStatus.WRITE_PROBLEM;
                    }

                    deleteFile(zipName);
                    break;
                } else {
                    // Removes the partial file before the next server is tried or the run returns.
                    deleteFile(zipName);
                    if (downloadStatus == DownloadStatus.CONNECTION_PROBLEM)
                        continue;
                    if (downloadStatus == DownloadStatus.CANCELLED) {
                        return downloadStatus;
                    }

                    if (downloadStatus == DownloadStatus.WRITE_PROBLEM) {
                        return downloadStatus;
                    }
                }
            }
            // Success breaks out of the server loop, so reaching here with CONNECTION_PROBLEM
            // means every server failed for this archive.
            if (downloadStatus == DownloadStatus.CONNECTION_PROBLEM) {
                return downloadStatus;
            }
        }
        return DownloadStatus.SUCCESS;
    }

    private String getNameWithoutExtension(String fileName) {
        // Cuts at the last dot, so "a.b.zip" gives "a.b". A name without a dot is returned
        // unchanged.
        int i = fileName.lastIndexOf(".");
        if (i == -1) {
            return fileName;
        }
        return fileName.substring(0, i);
    }

    private int getAllResourcesSize(List<String> servers) {
        int allResourcesSize = 0;
        for (Integer zipSize : zipSizes.values()) {
            allResourcesSize += zipSize;
        }
        return allResourcesSize;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private NotificationManager getNotificationManager() {
        // The manager is looked up lazily and cached for later calls.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private void prepareNotification(Intent intent) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.download_notification);
        remoteViews.setTextViewText(R.id.title, getTranslatedString(DOWNLOAD_TITLE_TRANSLATION, intent));
        remoteViews.setTextViewText(R.id.text, getTranslatedString(DOWNLOAD_TICKER_TRANSLATION, intent));
        remoteViews.setImageViewResource(R.id.icon, R.drawable.icon);
        // Max and progress start at 0 until updateNotificationProgress sets real values.
        remoteViews.setProgressBar(R.id.progress, 0, 0, false);

        // A placeholder tap action, which setPendingIntent replaces at the end of this method.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        // Before Lollipop the app icon is the small icon. Later versions use a separate
        // notification icon plus the app icon as the large icon.
        boolean oldStyleNotification = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getTranslatedString(DOWNLOAD_TITLE_TRANSLATION, intent))
                .setContentText(" ")
                .setSmallIcon(oldStyleNotification ? R.drawable.icon : R.drawable.notification_icon)
                .setWhen(System.currentTimeMillis())
                .setContent(remoteViews)
                .setContentIntent(contentIntent);
        if (!oldStyleNotification) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 a notification must name an existing channel. Creating a channel that
        // already exists with the same ID does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(channel);
        }

        notification = builder.build();
        updateNotification();
        // While the download runs, tapping the notification sends the cancel code.
        setPendingIntent(DownloadStatus.CANCELLED.ordinal(), intent);
    }

    /**
     * Builds a service intent that carries the original extras plus an action code, and makes it
     * the notification's tap action. Request code 1 with FLAG_UPDATE_CURRENT reuses the same
     * PendingIntent and replaces its extras, so the cancel action is overwritten when a problem
     * action is set.
     */
    private void setPendingIntent(int action, Intent intent) {
        Intent buttonIntent = new Intent(this, DownloadService.class);
        buttonIntent.putExtras(intent.getExtras());
        buttonIntent.putExtra(ACTION_TYPE_NAME, action);
        buttonIntent.setAction(getPackageName() + ".ds_action");
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        updateNotification();
    }

    private void successNotification() {
        hideNotification();
    }

    private void cancelNotification() {
        hideNotification();
    }

    private void hideNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    private void problemNotification(String text) {
        // Assumes prepareNotification already built the notification. It hides the bar and puts
        // the problem text in its place.
        notification.contentView.setViewVisibility(R.id.progress, View.GONE);
        notification.contentView.setTextViewText(R.id.text, text);
        updateNotification();
    }

    private void connectionProblemNotification(String text) {
        problemNotification(text);
    }

    private void writeProblemNotification(String text) {
        problemNotification(text);
    }

    /**
     * Uses the first list address that returns a non-empty list. The cancel flag is checked only
     * after a failed attempt. If no address gives servers, the built-in defaults are used.
     * Shuffling spreads downloads across servers, and it works on the fixed-size Arrays.asList
     * list because it only swaps elements.
     */
    private List<String> getServersList() {
        List<String> serversList = null;
        for (String address : Configuration.RESOURCES_SERVERS_LIST_ADDRESSES) {
            serversList = downloadServersList(address);
            if (serversList != null && serversList.size() > 0) {
                break;
            }
            if (isCancelled()) {
                return null;
            }
        }
        if (serversList == null || serversList.size() == 0) {
            serversList = Arrays.asList(Configuration.DEFAULT_RESOURCES_SERVERS);
        }
        Collections.shuffle(serversList);
        return serversList;
    }

    /**
     * Reads one server per non-empty line, with connect and read timeouts of 5000 ms each. It
     * returns null on any IOException and an empty list when the response has no usable lines.
     */
    private List<String> downloadServersList(String address) {
        List<String> serversList = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0)
                    serversList.add(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
        return serversList;
    }

    /**
     * Streams the URL into an app-private file that has the archive's name. It returns CANCELLED,
     * WRITE_PROBLEM for write, flush or close failures, and CONNECTION_PROBLEM for any other
     * IOException, including a failure to open the local file.
     */
    private DownloadStatus downloadZip(String fileURL, String fileName) {
        InputStream input = null;
        OutputStream output = null;
        DownloadStatus downloadStatus = DownloadStatus.SUCCESS;
        try {
            URL url = new URL(fileURL);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            input = new BufferedInputStream(connection.getInputStream());
            output = getBaseContext().openFileOutput(fileName, MODE_PRIVATE);
            final byte data[] = new byte[10240];
            int length;
            while ((length = input.read(data)) != -1) {
                // The flag is checked after a read and before the write, so that chunk is dropped
                // and the partial file is deleted by the caller.
                if (isCancelled()) {
                    downloadStatus = DownloadStatus.CANCELLED;
                    break;
                }
                // Progress counts bytes received, before the write is known to succeed.
                downloadProgress += length;
                updateNotificationProgress();
                try {
                    output.write(data, 0, length);
                } catch (IOException ex) {
                    Logger.i("DownloadService", "" + ex);
                    downloadStatus = DownloadStatus.WRITE_PROBLEM;
                    break;
                }
            }
            try {
                output.flush();
                output.close();
            } catch (IOException ex) {
                Logger.i("DownloadService", "" + ex);
                downloadStatus = DownloadStatus.WRITE_PROBLEM;
            }
            input.close();
        } catch (IOException e) {
            Logger.i("DownloadService", "" + e);
            downloadStatus = DownloadStatus.CONNECTION_PROBLEM;
        } finally {
            // Closes again for the paths that left early through an exception. Closing an already
            // closed stream here is harmless.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                }
            }

            if (output != null)
                try {
                    output.close();
                } catch (IOException ex) {
                }
        }
        return downloadStatus;
    }

    /**
     * Checks every entry name before extracting anything, so one bad entry aborts the archive with
     * nothing written. For example, an entry "../x" resolves to the parent of out and fails the
     * check. A null header list skips the check and extracts.
     */
    private boolean unzipResource(File zip, File out) {
        try {
            ZipFile zipFile = new ZipFile(zip);
            List<?> headers = zipFile.getFileHeaders();
            if (headers != null) {
                for (Object header : headers) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideDirectory(out, entryName)) {
                        Logger.i("DownloadService", "unzipResource invalid entry: " + entryName);
                        return false;
                    }
                }
            }
            zipFile.extractAll(out.getAbsolutePath());
            return true;
        } catch (ZipException e) {
            Logger.i("DownloadService", "unzipResource exception: " + e);
            return false;
        } catch (IOException e) {
            Logger.i("DownloadService", "unzipResource exception: " + e);
            return false;
        }
    }

    private boolean isInsideDirectory(File dir, String entryName) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, entryName).getCanonicalPath();
        // Canonical paths resolve ".." and symlinks. The separator suffix stops a sibling such as
        // "dir/sounds12" from matching the base "dir/sounds1".
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Deletes depth-first because File.delete fails on a directory that still has children.
     */
    private void deleteDirectoryWithContent(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteDirectoryWithContent(child);
            }
        }
        file.delete();
    }

    private void updateNotificationProgress() {
        // Redraws only after more than 1% of the total has arrived since the last redraw. With a
        // total of 2,000,000 the threshold is 20,000 bytes, so with full 10240-byte chunks the bar
        // redraws about every second chunk. A total under 100 gives a threshold of 0, so every
        // chunk with data redraws.
        if (downloadProgress - downloadProgressOnLastUpdate > allResourcesSize / 100) {
            notification.contentView.setProgressBar(R.id.progress, allResourcesSize, downloadProgress, false);
            updateNotification();
            downloadProgressOnLastUpdate = downloadProgress;
        }
    }

    private void updateNotification() {
        try {
            // Failures while posting are logged and swallowed, so a notification error never
            // aborts the download.
            getNotificationManager().notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Logger.w("DownloadService", "updateNotification exception: " + e);
        }
    }
}
