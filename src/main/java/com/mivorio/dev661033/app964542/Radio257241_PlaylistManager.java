package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Processes LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * takes effect in onStartCommand on the main thread, so it can interrupt work already running.
 */
public class Radio257241_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives this service instance. It is replaced only after a successful load or
   * expand, and SAVE writes whatever it holds.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker. Nothing resets it, so every later LOAD or EXPAND in this instance reports
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager localBroadcaster;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio257241_PlaylistManager()
  {
    super("Radio257241_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.LOAD", null, paramContext, Radio257241_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 turns off the staleness check in loadPlaylist. The 24 hour default in
    // onHandleIntent applies only when this extra is absent.
    localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  public static String getPrefsName()
  {
    return "com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.";
  }
  
  /**
   * Reads the status that setStatus saved, so callers without a reference to the service can poll
   * it. A missing key gives UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // The stored string must be a PlaylistStatus constant name, because valueOf throws
      // IllegalArgumentException otherwise.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    if (getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns null when the loader is cancelled or failed, when the playlist is stale, or when the
   * file is missing or unreadable. Status is set for the failure, stale, fresh and exception cases,
   * so only a cancel leaves it at LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader == null) {
      return localPlaylist;
    }
    try
    {
      long l = System.currentTimeMillis();
      this.loader.load(this, paramString);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      // Age of the saved playlist. For example, with the default maximum of 86400000 ms, a file
      // written 25 hours ago gives 90000000, which is over the maximum, so the result is STALE.
      l -= this.loader.timestamp;
      // a positive maximum age rejects saved playlists that are older, or dated in the future
      if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      localPlaylist = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // The audio service learns of the playlist before onHandleIntent publishes it or broadcasts.
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the most recent status, so receivers can tell which failure or cancellation ended
    // the request.
    localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    localBroadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * A null playlist, or a null or empty file name, skips the write and goes straight to
   * ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", paramString);
        this.localBroadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached on invalid input or an IOException. A successful write returns above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit() writes synchronously, so a getStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every broadcast goes through it.
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A save in progress is not cancelled, so a write is never abandoned halfway by the service
    // stopping.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
        // Defaults to 24 hours (86400000 ms) only when the extra is missing.
        long l = paramIntent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(fileName, l);
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Catches cancellation made through the loader or expander directly, such as in onDestroy,
        // which does not set the cancelled flag.
        if (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The STATUS extra says why: STALE, NOT_FOUND or ERROR_LOADING.
        if (localPlaylist == null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
          this.localBroadcaster.sendBroadcast(localIntent);
          return;
        }
        if (localPlaylist == null) {
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast, so receivers calling getLoadedPlaylist get this playlist.
        loadedPlaylist = localPlaylist;
        localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
        localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.localBroadcaster.sendBroadcast(localIntent);
        return;
      }
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the shared playlist, so a concurrent setLoadedPlaylist cannot change the
        // source partway through expanding.
        Playlist sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str = sourcePlaylist.id;
        // All four ids default to 0 and are passed to getStringArray unchecked. Each must name a
        // string array resource, or Resources.NotFoundException is thrown.
        int k = paramIntent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
        int i = paramIntent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
        // A null file name passes the empty check, so saving is attempted and ends in
        // ERROR_SAVING.
        boolean bool = (!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(k);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(i);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.title = sourcePlaylist.title;
              localExpander.author = sourcePlaylist.author;
              localExpander.description = sourcePlaylist.description;
              localExpander.imageUrl = sourcePlaylist.imageUrl;
              expandedPlaylist = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4)
                .build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Cancelling while the expander builds drops its result and keeps loadedPlaylist
        // unchanged.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service is given the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced before the broadcast, so receivers see the expanded playlist through
            // getLoadedPlaylist.
            loadedPlaylist = expandedPlaylist;
            localIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcaster.sendBroadcast(localIntent);
          }
          if (bool)
          {
            // Status then moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str);
        }
        return;
      }
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds. If it is null, the result is ERROR_SAVING.
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here and not in onHandleIntent, which would only see it after the current intent
    // finishes. super is still called, so the CANCEL intent is also queued, where it does nothing.
    if ((paramIntent != null) && ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
