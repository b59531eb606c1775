/*
 * Keeps an in-memory cache map of downloaded audio files for the current cache filename, and
 * starts the services that load, save, download into and update such maps. Commands arrive as
 * onStartCommand actions or as direct calls from bound clients through the AudioCacheListener
 * methods. Results come back as local broadcasts, and four inner receivers turn them into changes
 * to the current map, the pending-key set and the active-download counter, then into AudioCache
 * broadcasts for clients. Maps reach the saver and loader through a static registry keyed by cache
 * filename. loadingFilename and savingFilename mark the load and the save in flight, and a
 * LOAD_CACHE command that arrives during a save is held until the saver receiver reports.
 * downloadFile raises the foreground notification, and it is removed, after saving a changed map,
 * when the last counted download ends.
 */
package com.galvato.tunisie.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The query and setter methods of AudioCacheListener pass straight to currentMap. When currentMap
 * is null they give an empty item, false, an empty string or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Static, so it is shared by every instance and outlives this service. It stays null until the
     * first registerMap call, and until then getCacheMap returns null. startSaver registers the
     * map under the same filename it puts in the saver's intent extra.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    LocalBroadcastManager broadcastManager;
    /**
     * Empty until switchTo runs. SAVE_CACHE and LOAD_CACHE commands that have no filename fall
     * back to it, and FileDownloaderReceiver compares it with AUDIO_CACHE_FILENAME to decide
     * whether a download belongs to currentMap.
     */
    String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private CacheStatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys that have a download in flight. The set is created lazily and set back to null whenever
     * it empties, which is why isPending and every remover check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Each of these holds the filename of the load or save in progress, or an empty string when
     * none runs. They stop a second start for the same file, and the loader and saver receivers
     * ignore broadcasts for any other filename.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * A load requested while a save was running. The saver receiver starts it once the save
     * reports SAVED, CANCELLED or ERROR.
     */
    private String pendingLoadFilename = "";
    /**
     * Goes up on each download that downloadFile starts. It goes down when a counted
     * download ends and is clamped at 0. At 0 the map is saved if changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * hasChangedSinceSave compares these two times. For example, a status change at 1000 ms after
     * a save that finished at 900 ms counts as a change, so saveIfChanged starts the saver.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * Reports the outcome of a delete made by the map. Success becomes a DELETED broadcast with
     * key and path, and failure becomes an ERROR broadcast carrying the formatted
     * unable_to_delete_file message.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean del) {
            if (del)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built with the delete listener only. onCreate or switchTo attaches itemListener, and before
     * that status changes are not broadcast.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps lastActivityTime, so the next saveIfChanged writes the map. It
     * then sends STATUS_CHANGE with the enum name and the key, and forwards the change to the
     * bound client's listener if one is set.
     */
    private CacheStatusListener itemListener =
        new CacheStatusListener() {
            @Override public final void onStatusChanged(String key, CacheItem.Status status) {
                lastActivityTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galvato.tunisie.music.extra.STATUS", status.name());
                intent.putExtra("com.galvato.tunisie.music.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (listener != null)
                    listener.onStatusChanged(key, status);
            }
        };

    /**
     * A null or empty filename is ignored. A null map removes the entry for that filename, so
     * callers unregister by passing null.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes. It returns false for an empty filename or when the
     * flag was never set.
     */
    static boolean isNotFound(Context ctx, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * A save starts only when some status change or load happened after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Skips a null or empty filename, a null map, and a filename whose save is already in flight.
     * The map is registered before the saver starts so that it sits in the static registry under
     * the filename the intent carries.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saveIntent.putExtra("com.galvato.tunisie.music.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * The flag lives in the same preferences file and key scheme that isNotFound reads. apply
     * writes it asynchronously.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the saver receiver's SAVED branch moves lastSaveTime, so a cancelled or failed save
     * leaves the map counted as changed.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * A bound client that sets a listener is told of each item status change; null removes it.
     */
    public void setCacheStatusListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Built once and reused. Later calls change only the content text and progress on the same
     * builder. The channel id matches the one onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set holds each key once, so a key added again by the DOWNLOADING broadcast after
     * downloadFile added it is not duplicated.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, so a client can reach the
        // AudioCacheListener methods and setCacheStatusListener.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // SAVE_CACHE with no filename saves currentFilename. With ONLY_IF_CHANGED set, nothing is
        // saved unless a change came after the last save. For example, activity at 500 ms and a
        // save at 800 ms skips the save.
        if (action.equals("com.galvato.tunisie.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            if (!intent.getBooleanExtra("com.galvato.tunisie.music.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.galvato.tunisie.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // A load that arrives during a save waits for it; the saver receiver starts it.
            if (savingFilename != null && savingFilename.length() > 0)
                pendingLoadFilename = filename;
            else
                loadFile(filename);
        } else if (action.equals("com.galvato.tunisie.music.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD takes the key from FROM_URI and passes the overwrite and autoplay flags,
            // plus an optional pending intent, to downloadFile.
            downloadFile(
                    intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI"),
                    intent.getBooleanExtra("com.galvato.tunisie.music.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.galvato.tunisie.music.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.galvato.tunisie.music.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.galvato.tunisie.music.AudioCache.action.DELETE")) {
            // DELETE also reads its key from FROM_URI.
            delete(intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service with a fresh command
        // after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The low-importance channel stays
        // silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is replaced as well as null, so the map that gets the status listener is always
        // one this service can change.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(mapListener);
        currentMap.statusListener = itemListener;
        // Each receiver is registered once. The null checks keep a second onCreate on the same
        // object from registering duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvato.tunisie.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galvato.tunisie.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galvato.tunisie.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galvato.tunisie.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galvato.tunisie.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvato.tunisie.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galvato.tunisie.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galvato.tunisie.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starting with an empty savingFilename lets startSaver accept the first save.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvato.tunisie.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galvato.tunisie.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galvato.tunisie.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galvato.tunisie.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvato.tunisie.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galvato.tunisie.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galvato.tunisie.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no download, save or load callback touches the map
     * after this point. savingFilename is reset with the saver receiver so the startSaver guard
     * cannot skip the final saveIfChanged. The map stays in the static registry for the saver, so
     * its listeners are detached and it cannot call back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galvato.tunisie.music.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the key or cache filename the message concerns.
     */
    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galvato.tunisie.music.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.galvato.tunisie.music.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load completes or a merge finishes. FILENAME names the file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galvato.tunisie.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galvato.tunisie.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the downloader intents, so clients read key and
     * path the same way.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galvato.tunisie.music.extra.FROM_URI", key);
        intent.putExtra("com.galvato.tunisie.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galvato.tunisie.music.extra.FROM_URI", key);
        intent.putExtra("com.galvato.tunisie.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key or an absent set yields false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Loads run through startService, not as foreground services. A second request for the file
     * already loading is dropped. A request that satisfies the waiting load clears
     * pendingLoadFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.galvato.tunisie.music.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Always saves currentMap, whatever filename is given.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Makes newFilename current. With no registered map, a fresh empty map becomes current and a
     * load starts, and the previous map is not merged. With a registered map, the listeners are
     * moved onto it and, if savePrevious is set, it gets newMap.merge(currentMap) before it
     * replaces currentMap.
     */
    final void switchTo(String newFilename, boolean savePrevious) {
        AudioCacheMap newMap = getCacheMap(newFilename);
        if (newMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            registerMap(newFilename, currentMap);
            // When switchTo is reached from the LOADED handler after loadFile started that load,
            // loadingFilename still equals newFilename, so this call starts nothing.
            loadFile(newFilename);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = itemListener;
            if (savePrevious && currentMap != null && newMap != currentMap) {
                newMap.merge(currentMap);
            }
            currentMap = newMap;
        }
        currentFilename = newFilename;
    }

    /**
     * Downloads the file that the passed key points to and stores it in the
     * cache folder.
     *
     * @param key       the URL from which to download the file
     * @param overwrite if the file is already in the cache, it is downloaded again
     * @param autoPlay  if true, the passed pending intent is sent when the file is downloaded
     * @return true if the download was started, is already pending or the file is
     * already in the cache, false otherwise
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        String path;
        // Checked before the key is validated, because isPending already answers false for null.
        if (isPending(key))
            return true;
        if (currentMap == null || key == null || key.length() <= 0) {
            return false;
        }
        // Downloads when overwrite is set, when the key is not cached, or when the stored path has
        // no file. path is assigned only when the first two tests fail, so it is set for the else
        // branch. For example, with overwrite false, a cached key and an existing file, the result
        // is READY plus ALREADY_IN_CACHE.
        if ((overwrite || !currentMap.isCached(key)) ||
                !(new File(path = currentMap.getPath(key))).exists()) {
            // When the cache storage is not available, nothing is queued and the method returns
            // false.
            if (CacheAccess.isAvailable()) {
                currentMap.setStatus(key, CacheItem.Status.QUEUED);
                (new File(currentMap.getDirectory())).mkdirs();
                path = currentMap.createPath(key);
                currentMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galvato.tunisie.music.extra.FROM_URI", key);
                intent.putExtra("com.galvato.tunisie.music.extra.TO_PATH", currentMap.getPath(key));
                intent.putExtra("com.galvato.tunisie.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galvato.tunisie.music.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.galvato.tunisie.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.galvato.tunisie.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayPendingIntent != null)
                    intent.putExtra("com.galvato.tunisie.music.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                // The downloader always gets OVERWRITE false. The overwrite flag only decides,
                // above, whether a download starts.
                intent.putExtra("com.galvato.tunisie.music.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.galvato.tunisie.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The content text is cleared so a new download does not show the last file's name
                // until progress arrives.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // The counter goes up before startForeground. Each start reuses the same
                // notification id, so several downloads share one notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(key);
                return true;
            }
        } else {
            // The file is present, so the status is set to READY and clients get ALREADY_IN_CACHE
            // with the stored path.
            currentMap.setStatus(key, CacheItem.Status.READY);
            Intent intent = new Intent();
            intent.setAction("com.galvato.tunisie.music.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galvato.tunisie.music.extra.FROM_URI", key);
            intent.putExtra("com.galvato.tunisie.music.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * AudioCacheListener implementation
     * retrieves the specified item
     *
     * @param key the id of the item
     * @return the item specified by the id, or an empty item if no map is loaded
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            // The key is passed unchecked, so null or unknown keys are left to the map.
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * AudioCacheListener implementation
     * sets the status of the specified item
     *
     * @param key    the id of the item
     * @param status the status to set
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            // Changes go through the map, so its status listener fires and the change is broadcast
            // and counted as activity.
            currentMap.setStatus(key, status);
        }
    }

    /**
     * AudioCacheListener implementation
     * sets the download progress of the specified item
     *
     * @param key      the id of the item
     * @param progress the download progress
     */
    public final void setDownloadProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    /**
     * AudioCacheListener implementation
     * sets the pinned status of the specified item
     */
    public final void setPinned(String key, boolean pinned) {
        if (currentMap != null) {
            // The pinned flag is stored as the map's cached flag, the same flag that isCached and
            // delete read.
            currentMap.setCached(key, pinned);
        }
    }

    /**
     * AudioCacheListener implementation
     * checks if the file specified by the id exists in the cache
     *
     * @param id the id of the item to check
     * @return true if the item is in the cache, false if not
     */
    public final boolean isCached(String id) {
        if (currentMap != null) {
            return currentMap.isCached(id);
        } else {
            return false;
        }
    }

    /**
     * AudioCacheListener implementation
     * deletes the file from the cache and updates the relative item info
     *
     * @param key the id of the file to delete
     * @return true in case the id is valid and relative item has been found
     * in the cache, or in any case in which an attempt to delete the cache entry was made
     */
    public final boolean delete(final String key) {
        // Returns true once the key is cached and storage is available, even when no path is
        // stored. The file is deleted in the background, and the entry in the map it was asked on
        // changes only when the callback reports success.
        final String path;
        final AudioCacheMap map = currentMap;
        if (currentMap != null && key != null && key.length() > 0 && CacheAccess.isAvailable() && currentMap.isCached(key)) {
            path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    new DeleteFileTask(
                            new DeleteFileTask.Listener() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        map.setCached(key, false);
                                        map.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    ).execute(path);
                    return true;
                } else {
                    // The file is already gone, so the entry is cleared at once, with no
                    // background task and no DELETED broadcast.
                    currentMap.setCached(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * AudioCacheListener implementation
     * initiates a file download
     *
     * @param key the id of the file to download
     * @return true in case the file is already in the cache, the download was
     * started successfully, or if file is already downloading or in download queue
     */
    public final boolean download(String key) {
        // Never overwrites or autoplays, so a key that is already cached just reports
        // ALREADY_IN_CACHE.
        return downloadFile(key, false, false, null);
    }

    /**
     * AudioCacheListener implementation
     * checks if the file specified by the id has been downloaded
     *
     * @param id the id of the item to check
     * @return true if the item is downloaded, false if not or if no map is loaded
     */
    public final boolean isDownloaded(String id) {
        if (currentMap != null) {
            return currentMap.isDownloaded(id);
        } else {
            return false;
        }
    }

    /**
     * AudioCacheListener implementation
     * gets the path of a cache item
     *
     * @param id the id of the item
     * @return the path, or an empty string if no map is loaded
     */
    public final String getPath(String id) {
        String result = "";
        if (currentMap != null) {
            // The stored value is returned as is. downloadFile replaces it with createPath
            // whenever a download starts.
            result = currentMap.getPath(id);
        }
        return result;
    }

    /**
     * Each branch acts only when the broadcast's AUDIO_CACHE_FILENAME equals currentFilename or
     * currentMap reports the key as downloaded. Broadcasts for other cache files are otherwise
     * ignored, except for DOWNLOADED, which goes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galvato.tunisie.music.extra.AUDIO_CACHE_FILENAME");
            boolean currentFileDownload =
                    filename != null && filename.equals(currentFilename);
            String key, path, errMsg;
            boolean autoStart;
            PendingIntent pi;
            Notification notification;
            long received;
            long total;
            if ("com.galvato.tunisie.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI")) != null &&
                        key.length() > 0 && (currentFileDownload || currentMap.isDownloaded(key))) {
                    path = intent.getStringExtra("com.galvato.tunisie.music.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.galvato.tunisie.music.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.galvato.tunisie.music.extra.FROM_URI",
                            key
                    );
                    broadcast.putExtra(
                            "com.galvato.tunisie.music.extra.TO_PATH",
                            path
                    );
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.galvato.tunisie.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI")) != null &&
                        key.length() > 0 && (currentFileDownload || currentMap.isDownloaded(key))) {
                    path = intent.getStringExtra("com.galvato.tunisie.music.extra.TO_PATH");
                    // The key is marked cached before the status change, so listeners told
                    // DOWNLOADED already see it as cached.
                    currentMap.setCached(key, true);
                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    autoStart = intent.getBooleanExtra("com.galvato.tunisie.music.extra.AUTOPLAY", false);
                    if (autoStart) {
                        pi = intent.getParcelableExtra("com.galvato.tunisie.music.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Read before the key is removed from the pending set, because isPending would
                    // be false afterwards.
                    boolean countedDownload = currentFileDownload || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // Only downloads this service counted may lower the counter. The clamp at 0
                    // absorbs extra end events, and the last one saves and drops the notification.
                    if (countedDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // the download belongs to another cache file: let the updater record it there
                if (!currentFileDownload) {
                    path = intent.getStringExtra("com.galvato.tunisie.music.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent(
                                "com.galvato.tunisie.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.galvato.tunisie.music.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.galvato.tunisie.music.extra.KEY", key);
                        updaterIntent.putExtra("com.galvato.tunisie.music.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.galvato.tunisie.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI")) != null &&
                        key.length() > 0 && (currentFileDownload || currentMap.isDownloaded(key))) {
                    received = intent.getLongExtra("com.galvato.tunisie.music.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.galvato.tunisie.music.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra("com.galvato.tunisie.music.extra.TO_PATH");
                    if (path != null) {
                        // Shows only the file name. For example, "/data/cache/song.mp3" becomes
                        // "song.mp3". Backslashes are tried only when there is no slash.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0)
                            separator = path.lastIndexOf('\\');
                        if (separator >= 0)
                            path = path.substring(separator + 1);
                    } else {
                        path = "";
                    }
                    // The bar is set against the byte totals. For example, total 2000 and received
                    // 500 shows a quarter of the bar filled.
                    notification =
                            getNotificationBuilder()
                                    .setContentText(path)
                                    .setProgress(
                                            (int) total,
                                            (int) received,
                                            false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.galvato.tunisie.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI")) != null &&
                        key.length() > 0 && (currentFileDownload || currentMap.isDownloaded(key))) {
                    // The status is set for every matching key, but the counter drops only for a
                    // download this service counted.
                    currentMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (currentFileDownload || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.galvato.tunisie.music.FileDownloader.broadcast.ERROR".equals(action)) {
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI")) != null &&
                        key.length() > 0 && (currentFileDownload || currentMap.isDownloaded(key))) {
                    // The status is set to ERROR before the broadcast. With a message, FILE names
                    // the key; without one, broadcastError sends an empty FILE.
                    currentMap.setStatus(key, CacheItem.Status.ERROR);
                    errMsg = intent.getStringExtra("com.galvato.tunisie.music.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        broadcastErrorMessage(key, errMsg);
                    } else {
                        broadcastError();
                    }
                    // Same bookkeeping as for a cancel: only a counted download lowers
                    // activeDownloads.
                    if (currentFileDownload || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the save in flight. Each of the three outcomes clears
     * savingFilename and then starts any load that waited for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.galvato.tunisie.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                if ((filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME")) != null &&
                        filename.equals(savingFilename)) {
                    // Only here does lastSaveTime move, so only a confirmed save ends
                    // hasChangedSinceSave.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.galvato.tunisie.music.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.galvato.tunisie.music.extra.FILENAME",
                            filename
                    );
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        // loadFile already clears a matching pendingLoadFilename. This reset also
                        // covers the case where loadFile skipped the request because that file was
                        // loading.
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.galvato.tunisie.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if ((filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME")) != null &&
                        filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.galvato.tunisie.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                if ((filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME")) != null &&
                        filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.galvato.tunisie.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                if ((filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME")) != null &&
                        filename.length() > 0) {
                    // The merge path handles a map loaded for some other file: it is merged with
                    // the current map, takes over as current under currentFilename, and its source
                    // file and registry entry are dropped.
                    if (intent.getBooleanExtra("com.galvato.tunisie.music.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then drop its file
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                // The loaded map receives currentMap's entries, and then it takes
                                // currentMap's place.
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                registerMap(currentFilename, currentMap);
                                // The file is looked up in the app's private files folder.
                                // Deletion runs in the background and its result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(
                                            new DeleteFileTask.Listener() {
                                                @Override public void onDeleted(boolean deleted) { }
                                            }
                                    ).execute(path);
                                }
                                // Marking the source file as not found lets isNotFound report it
                                // as gone.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Stamping activity makes the next saveIfChanged write the merged
                                // map under currentFilename.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain LOADED for any file other than currentFilename is ignored.
                        if (filename.equals(currentFilename)) {
                            switchTo(filename, true);
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only a cancel for the load in flight is reported.
            if ("com.galvato.tunisie.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                if ((filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME")) != null &&
                        filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.galvato.tunisie.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME");
                // In the merge case the file is marked as not found and nothing is broadcast.
                // Otherwise an error is reported only for the load in flight.
                if (intent.getBooleanExtra("com.galvato.tunisie.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null &&
                        filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.galvato.tunisie.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME");
                // Errors from a merge load are ignored.
                if (!intent.getBooleanExtra("com.galvato.tunisie.music.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater for downloads that FileDownloaderReceiver forwarded to
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;
            PendingIntent pi;
            boolean autoStart;
            if ("com.galvato.tunisie.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.KEY")) != null &&
                        key.length() > 0) {
                    path = intent.getStringExtra("com.galvato.tunisie.music.extra.PATH");
                    autoStart = intent.getBooleanExtra("com.galvato.tunisie.music.extra.AUTOPLAY", false);
                    // Autoplay is sent here because the forwarded extras carry AUTOPLAY and
                    // AUTOPLAY_INTENT from the downloader.
                    if (autoStart) {
                        pi = intent.getParcelableExtra("com.galvato.tunisie.music.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // DOWNLOADED goes out either way. Only a key still pending here also leaves
                    // the set and lowers the counter.
                    if (!isPending(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.galvato.tunisie.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only a pending key changes the bookkeeping. Nothing is broadcast to clients for
                // a cancelled update.
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.KEY")) != null &&
                        key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.galvato.tunisie.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Treated like a cancel: a pending key is dropped and the counter lowered, with no
                // broadcast.
                if ((key = intent.getStringExtra("com.galvato.tunisie.music.extra.KEY")) != null &&
                        key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
