/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file, EXPAND
 * builds a larger playlist from the loaded one plus four string-array resources, and SAVE writes
 * the loaded playlist to a file. The playlist from the latest successful LOAD or EXPAND is kept in
 * a static field, so later SAVE and EXPAND requests act on it and other components read it through
 * getLoadedPlaylist. Each step records a PlaylistStatus, both in a field and in private
 * SharedPreferences, which the static status helpers read, and reports its outcome with a local
 * broadcast. CANCEL is caught in onStartCommand on the main thread, which flags the instance,
 * cancels the running loader or expander and stops the service.
 */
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

public class Radio257241_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and by static callers. It is set after a successful LOAD or EXPAND
   * and by setLoadedPlaylist, and it is read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set only by a CANCEL in onStartCommand on the main thread and read on the worker thread, hence
   * volatile. Nothing in this class clears it.
   */
  private volatile boolean cancelled;
  /**
   * Written on the worker thread and cancelled from the main thread, so it is volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Reused for both jobs: loadPlaylist sets a loading loader and savePlaylist replaces it with a
   * saving one.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirror of the persisted status. broadcastError and onDestroy read this field, not the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio257241_PlaylistManager()
  {
    super("Radio257241_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
   * loadPlaylist. Without that extra, onHandleIntent would use one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.LOAD", null, context, Radio257241_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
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
   * Reads the status that setStatus persisted, so any component can query it without binding to
   * the service. With no STATUS key it returns UNKNOWN; otherwise valueOf maps the stored enum
   * name() back to its constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns null when the loader is cancelled or failed, when the playlist is stale, or when the
   * file is missing or unreadable. Status is set for the failure, stale, fresh and exception cases,
   * so only a cancel leaves it at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader == null) {
      return playlist;
    }
    try
    {
      // The clock is read before load, so age counts from the start of the load. For example, with
      // maxAge 86400000 and a file stamped 25 hours earlier, age is 90000000 and the result is
      // STALE.
      long age = System.currentTimeMillis();
      this.loader.load(this, filename);
      // A cancelled load sets no status here; onHandleIntent then sees the cancelled loader and
      // records CANCELLED_LOADING.
      if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      age -= this.loader.timestamp;
      // a positive maximum age rejects saved playlists that are older, or dated in the future
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // The audio service is told before onHandleIntent stores the playlist in loadedPlaylist and
      // broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * Sends the current status field as the reason, so callers set the failure status first.
   * Filename and playlist id are added only when non-null, so receivers must allow for either
   * being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcaster.sendBroadcast(intent);
  }
  
  /**
   * Saves only a non-null playlist to a non-empty filename. Every other input, and any IOException
   * from save, ends in ERROR_SAVING plus an error broadcast. Success sends PLAYLIST_SAVED with the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // SAVING is set before the loader is replaced so that onDestroy, which skips cancelling
      // while SAVING, leaves this save alone.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so once this returns the static getStatus helpers already see the
   * new value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any intent is handled, because every broadcast path uses it.
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // While SAVING, the loader is left alone. Otherwise a pending or running load is marked
    // CANCELLED, so onHandleIntent reports it as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one intent at a time in arrival order. The action string selects
   * the LOAD, EXPAND, SAVE or CANCEL branch, and any other action is ignored.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
        // An absent extra means one day. createLoadIntent always passes 0, which disables the age
        // check.
        long maxAge = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // A CANCEL handled in onStartCommand during the load overrides whatever loadPlaylist
        // returned, even a loaded playlist.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The loader may also have been cancelled by onDestroy, which does not set the cancelled
        // flag.
        if (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The STATUS extra says why: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
          this.localBroadcaster.sendBroadcast(broadcast);
          return;
        }
        if (playlist == null) {
          return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The static field is set before the broadcast so receivers can fetch the playlist with
        // getLoadedPlaylist.
        loadedPlaylist = playlist;
        broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.localBroadcaster.sendBroadcast(broadcast);
        return;
      }
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works from the playlist a previous LOAD or EXPAND stored. With none, only an
        // error is broadcast.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        // Each of the four array resource ids defaults to 0 when its extra is absent. The arrays
        // are passed to expand in this order.
        int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
        // Only an explicitly empty filename turns saving off here; otherwise the
        // SAVE_AFTER_EXPANDING extra decides.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander is given the source id and folder, then the source title, author,
            // description and image URL before expand and build run.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.title = sourcePlaylist.title;
              playlistExpander.author = sourcePlaylist.author;
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.imageUrl = sourcePlaylist.imageUrl;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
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
        // A CANCEL that arrives during expansion discards the result before it is published or
        // saved.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service is given the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND uses it.
            loadedPlaylist = expandedPlaylist;
            broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcaster.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            // savePlaylist sends its own PLAYLIST_SAVED or error broadcast after PLAYLIST_EXPANDED
            // has gone out.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the playlist from the last LOAD or EXPAND, not one carried in the intent. A null
        // loadedPlaylist or a missing filename ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Called on the main thread for each start request before the intent is queued, so CANCEL acts
   * at once instead of waiting behind the current job. stopSelf ends the service, which leads to
   * onDestroy. The CANCEL intent is still passed to super, so it reaches the empty branch in
   * onHandleIntent.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // The worker checks this state once load returns and reports CANCELLED_LOADING.
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
