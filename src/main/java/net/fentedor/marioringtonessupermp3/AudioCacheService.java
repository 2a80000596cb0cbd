/*
 * Runs an in-memory audio cache and hands the slow work to three other services: a file
 * downloader, a cache saver and a cache loader. Each of those reports back by broadcast. The three
 * inner receivers turn those replies into store updates and re-broadcast them under the AudioCache
 * action prefix. Requests arrive as intents in onStartCommand or as direct calls on the bound
 * service. The in-flight file names guard against duplicate save and load requests, and
 * pendingFileName holds a load until the current save ends, so switching cache files always saves
 * the old one first. A finished load replaces the whole store.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each store call to cacheStore. Between onDestroy and a
 * new onCreate, cacheStore is null, so the forwarding methods fall back to neutral values instead
 * of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Location where the cache file will be stored in.
     */
    private String loadedFileName = "";

    /**
     * Cache file queued to load once the save of the current file ends; empty means nothing is
     * queued. requestCache sets it, and it is cleared when that load starts or when a matching
     * file finishes loading.
     */
    private String pendingFileName = "";

    /**
     * The saving and loading flags go true when a request is sent and false on any matching reply
     * or on create and destroy.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file in flight. saveCache and loadCache drop a second request for the same name,
     * and the receivers ignore replies carrying any other name. Empty means idle.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Contents of audio cache.
     */
    private AudioCacheStore cacheStore = new AudioCacheMap();

    /**
     * Outside listener, possibly null. It is called after each status change has been broadcast.
     */
    private CacheStoreListener listener;

    private final Handler handler = new Handler();

    /**
     * A null receiver means it is not registered. onCreate registers only null ones, and onDestroy
     * unregisters them and sets them back to null, so a create after a destroy registers again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing store, or the AudioCacheMap.EMPTY instance, is swapped for a fresh map, so the
        // relay listener below is attached to a store of this service's own.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }
        // Relays each store status change first as a STATUS_CHANGE broadcast and then to the
        // outside listener. A loaded store is a new object, so the loader receiver attaches the
        // same relay again.
        cacheStore.setListener(new CacheStoreListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Listens for the four downloader outcomes: downloading, downloaded, cancelled and error.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // Listens for the saver's saved, cancelled and error replies, and starts the service with
        // no save in flight.
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("net.fentedor.marioringtonessupermp3.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("net.fentedor.marioringtonessupermp3.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("net.fentedor.marioringtonessupermp3.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverIntentFilter);
                saving = false;
                savingFileName = "";
            }
        }

        // Listens for the loader's replies, and starts the service with no load in flight.
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("net.fentedor.marioringtonessupermp3.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("net.fentedor.marioringtonessupermp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("net.fentedor.marioringtonessupermp3.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderIntentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * The RECEIVER_NOT_EXPORTED constant exists only from API 33 (TIRAMISU). With it, only
     * broadcasts from this app reach the receiver. Older releases use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so any reply to the save started below is not handled by
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName means the final save below cannot be skipped as a duplicate
            // of a save still in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cacheStore is nulled, because saveCache returns at once when the store
        // is null. If no file was ever loaded, loadedFileName is empty and nothing is saved.
        saveCache(loadedFileName);
        if (cacheStore != null) {
            cacheStore.setListener(null);
        }
        // From here on, every forwarding method returns its default and every setter does nothing.
        cacheStore = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START and SET_ITEM actions only bring the service up; they do nothing else.
        final String callingAction = intent.getAction();
        if (callingAction.equals("net.fentedor.marioringtonessupermp3.AudioCache.action.START")) {
        } else if (callingAction.equals("net.fentedor.marioringtonessupermp3.AudioCache.action.SAVE_CACHE")) {
            // Load our default cache filename, if we weren't given one when saving the cache file.
            String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the package-named default file. For
            // example, a SAVE_CACHE intent with no extras saves to
            // net.fentedor.marioringtonessupermp3_cache.dat.
            if (filename == null || filename.length() == 0) {
                filename = "net.fentedor.marioringtonessupermp3_cache.dat";
            }
            // Calls saveCache directly rather than requestCache, so loadedFileName and
            // pendingFileName stay as they are.
            saveCache(filename);
        } else if (callingAction.equals("net.fentedor.marioringtonessupermp3.AudioCache.action.LOAD_CACHE")) {
            // Load our default cache filename, if we weren't given one when loading the cache file.
            String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "net.fentedor.marioringtonessupermp3_cache.dat";
            }
            loadCache(filename);
        } else if (callingAction.equals("net.fentedor.marioringtonessupermp3.AudioCache.action.SET_ITEM")) {
        } else if (callingAction.equals("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI");
            // Both flags default to false when the extras are missing.
            boolean overwrite = intent.getBooleanExtra("net.fentedor.marioringtonessupermp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (callingAction.equals("net.fentedor.marioringtonessupermp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means Android will not recreate the service after killing it until a
        // new start intent arrives.
        return START_NOT_STICKY;

    }

    /**
     * Sends the whole store to AudioCacheSaver as a Parcelable extra. The request is dropped when
     * the name is empty, the store is null, or the same name is already being saved. For example,
     * calling saveCache("a.dat") twice before SAVED arrives starts only one save. The cast holds
     * because this class only ever assigns AudioCacheMap instances to cacheStore.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheStore != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            saverIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
            saverIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            AudioCacheService.this.startService(saverIntent);
        }
    }

    /**
     * Uses the same guard as saveCache, but against loadingFileName. loadedFileName is not changed
     * here; the LOADED reply sets it. If this file was the one queued as pending, the queue is
     * cleared because the load is now under way.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheStore != null && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            AudioCacheService.this.startService(loaderIntent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * filename must be non-null, since its length is read first. There are three cases. If nothing
     * is loaded yet, it loads at once. If another file is loaded, for example "a.dat" when "b.dat"
     * is requested, it queues "b.dat" and saves "a.dat", and the saver receiver then loads "b.dat"
     * on any reply. If the same file is loaded, it drops any queued load.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else {
                if (!filename.equals(loadedFileName)) {
                    pendingFileName = filename;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the item was already on disk or a download was started. Returns false for
     * a null store, an empty URI, or no connectivity. Only the caller's overwrite flag decides
     * whether the cache check is skipped. The downloader itself is always sent OVERWRITE false.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheStore.isCached(fromUri)) {
                final String toPath = cacheStore.getItemPath(fromUri);
                // An entry marked cached whose file is gone falls through and is downloaded again.
                if ((new File(toPath)).exists()) {
                    cacheStore.setItemStatus(fromUri, CacheItem.CacheState.READY);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", autoplay);
                    // This reply carries the existing path and the autoplay flag, so the requester
                    // can play the file without a download.
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            if (ConnectivityUtil.isAvailable()) {
                // The item is marked QUEUED before the downloader starts; the DOWNLOADING status
                // arrives later by broadcast.
                cacheStore.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                (new File(cacheStore.getCacheDirectory())).mkdirs();
                // A fresh path is made for every download, even if the entry had one. It is stored
                // first and then read back for the TO_PATH extra.
                String toPath = cacheStore.createItemPath(fromUri);
                cacheStore.setItemPath(fromUri, toPath);
                final Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH", cacheStore.getItemPath(fromUri));
                downloaderIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("net.fentedor.marioringtonessupermp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                AudioCacheService.this.startService(downloaderIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item sends CANCEL to the downloader. A QUEUED item or any other status is
     * left alone here. The item becomes CANCELLED only when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheStore != null) {
            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }
            CacheItem.CacheState status = cacheStore.getItemStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED) {
            } else {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("net.fentedor.marioringtonessupermp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", fromUri);
                    startService(intent);
                    return;
                }
            }
        }
    }

    /**
     * Returns false unless the store exists, the URI is non-empty, connectivity is available and
     * the item is cached. Otherwise it returns true, even when the stored path is empty, so true
     * means the request was accepted, not that the file is gone.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheStore != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtil.isAvailable() && cacheStore.isCached(fromUri)) {
            final String toPath = cacheStore.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                // An existing file is deleted in a background FileDeleteTask, and its outcome is
                // handled in the callback.
                if ((new File(toPath)).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // The callback runs after the background delete completes. The
                                // entry stays in the store, marked not downloaded and READY, so it
                                // can be fetched again. The service's own setters are used, as the
                                // store is gone when the service was destroyed meanwhile.
                                setItemDownloaded(fromUri, false);
                                setItemStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                // On failure the entry is left unchanged. An ERROR broadcast
                                // carries the URI under FILE and the formatted message under
                                // ERROR_MESSAGE.
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, new Object[] {toPath}));
                            }
                        }
                    })).execute(new String[] { toPath });
                } else {
                    // The file is already missing, so the entry is reset at once. The store is
                    // still present on this synchronous path, so it is used directly.
                    cacheStore.setItemDownloaded(fromUri, false);
                    cacheStore.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * This and the forwarding methods below return neutral values when the store is gone: an empty
     * item, false, NONE, or an empty string. The setters then do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheStore != null) {
            return cacheStore.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cacheStore != null) {
            return cacheStore.hasItem(fromUri);
        } else {
            return false;
        }
    }
    @Override
    public final boolean isCached(String fromUri) {
        if (cacheStore != null) {
            return cacheStore.isCached(fromUri);
        } else {
            return false;
        }
    }
    @Override
    public final CacheItem.CacheState getItemStatus(String fromUri) {
        if (cacheStore != null) {
            return cacheStore.getItemStatus(fromUri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }
    @Override
    public final String getCacheDirectory() {
        if (cacheStore != null) {
            return cacheStore.getCacheDirectory();
        } else {
            return "";
        }
    }
    @Override
    public final String getItemPath(String fromUri) {
        if (cacheStore != null) {
            return cacheStore.getItemPath(fromUri);
        } else {
            return "";
        }
    }
    @Override
    public final String getItemName(String fromUri) {
        if (cacheStore != null) {
            return cacheStore.getItemName(fromUri);
        } else {
            return "";
        }
    }
    @Override
    public final String createItemPath(String fromUri) {
        if (cacheStore != null) {
            return cacheStore.createItemPath(fromUri);
        } else {
            return "";
        }
    }
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheStore != null) {
            cacheStore.setItemProgress(fromUri, progress);
        }
    }
    @Override
    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cacheStore != null) {
            cacheStore.setItemProgressAndStatus(fromUri, progress, status);
        }
    }
    @Override
    public final void setItemPath(String fromUri, String toPath) {
        if (cacheStore != null) {
            cacheStore.setItemPath(fromUri, toPath);
        }
    }
    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheStore != null) {
            cacheStore.setItemStatus(fromUri, status);
        }
    }
    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cacheStore != null) {
            cacheStore.setItemDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final void setListener(CacheStoreListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the status as its enum name and the URI under the FILE extra, not FROM_URI.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.STATUS", status.name());
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }
    /**
     * Passes the autoplay flag through from the downloader's reply.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The saver and loader receivers pass a cache file name here, and it goes out under the
     * FILENAME extra.
     */
    final void broadcastCancelled(String fromUri) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME", fromUri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an ERROR with an empty FILE extra. Used for saver and loader errors, and for
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    // The downloader's error message is sent under the file extra.
    private void broadcastError(String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILE", message);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the file and the message in separate extras. Only the delete failure path uses it.
     */
    private void broadcastError(String filename, String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILE", filename);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDeleted(String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Every saver outcome clears the saving state and starts any queued load. Only the broadcast
     * differs: SAVED, CANCELLED or ERROR.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.fentedor.marioringtonessupermp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
                // Replies for a name other than the one in flight are ignored. For example, if
                // "a.dat" is being saved and saveCache("b.dat") is called, a later SAVED for
                // "a.dat" does nothing.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache clears the pending name itself when it starts that load. This
                        // explicit clear also drops the name when loadCache's guard skipped it,
                        // for example because that file was already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.fentedor.marioringtonessupermp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.fentedor.marioringtonessupermp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        private void broadcastSaved(String filename) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Only LOADED changes the cache. On CANCELLED or ERROR, loadedFileName and the current store
     * stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.fentedor.marioringtonessupermp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // The store is replaced wholesale by the map the loader sent back. Entries and
                    // statuses in the previous store are no longer reachable through this service.
                    loadedFileName = filename;
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra("net.fentedor.marioringtonessupermp3.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new store needs the relay listener again. Without it, its status changes
                    // would not be broadcast or passed to the outside listener.
                    cacheStore.setListener(new CacheStoreListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatusChange(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("net.fentedor.marioringtonessupermp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("net.fentedor.marioringtonessupermp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }

        private void broadcastLoaded(String filename) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.fentedor.marioringtonessupermp3.AudioCache.broadcast.LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Updates only URIs present in the current store. A reply for a download started under a store
     * that a later load has replaced is dropped if that store lacks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH");
                        // The store status changes first, then a DOWNLOADING broadcast goes out
                        // with the path the downloader reported.
                        cacheStore.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH");
                        // The downloaded flag is set before the status becomes DOWNLOADED. The
                        // autoplay flag goes from download, through the downloader, to the
                        // DOWNLOADED broadcast.
                        cacheStore.setItemDownloaded(fromUri, true);
                        cacheStore.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        // Only the status is changed here; this branch sends no CANCELLED
                        // broadcast of its own.
                        cacheStore.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        // The status becomes ERROR first. Then a non-empty message is sent through
                        // the one-argument broadcastError, and a missing or empty message falls
                        // back to the empty-FILE error.
                        cacheStore.setItemStatus(fromUri,  CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }


    }
}
