/*
 * Runs playlist work for the LOAD, EXPAND and SAVE actions one intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Every status change
 * goes through setStatus, which stores it in the volatile field and in private SharedPreferences,
 * so the static readStatus and is... helpers can see progress from other components without a
 * service instance. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * later EXPAND and SAVE intents read. CANCEL is intercepted in onStartCommand on the main thread,
 * setting flags that the worker checks around loading and expanding.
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

public class Radio257264_PlaylistManager extends IntentService {
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so the playlist outlives each service instance, which the IntentService stops once
    * its queue is empty.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set only by CANCEL in onStartCommand and never cleared, so it stays true for the rest of this
    * instance.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   public Radio257264_PlaylistManager() {
      super("Radio257264_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
    * falls back to 86400000 ms, which is 24 hours.
    */
   static Intent buildLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.LOAD", null, context, Radio257264_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the playlist is stale, missing or unreadable, or when opening was cancelled
    * or failed. A cancelled open leaves the status as the caller set it; a failed one sets
    * ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // Stored in the field so that onDestroy and CANCEL can mark the load cancelled while it
      // runs.
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         try {
            // Taken before load, so the time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: timestamp 1000, now 5000 and max age 3000 give an age of 4000, which
               // exceeds 3000, so the result is STALE. A timestamp of 6000 gives -1000, which is
               // also STALE.
               long age = now - this.loader.timestamp;
               // A positive max age rejects playlists that are too old or dated in the future.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               } else {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist here, before onHandleIntent makes it
                  // current and sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
                  return playlist;
               }
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when the key is absent. setStatus writes enum names, and valueOf maps them
    * back to constants.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Covers the action and broadcast strings. It does not cover the extra keys, which lack the
    * Radio257264 segment.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name fails at once with ERROR_SAVING. Otherwise the
    * method saves through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED with the
    * file name.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
         return;
      }

      // While the status is SAVING, onDestroy leaves the loader alone, so destroying the service
      // does not cancel a save. A CANCEL intent still marks it cancelled.
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader != null) {
         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
         }
      }

   }

   /**
    * commit writes synchronously, so the persisted status is current as soon as setStatus returns
    * and the static helpers see it right away.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The status extra comes from the field, so callers must set the failure status before calling
    * this.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Like the two helpers below, this reflects the last persisted status, not whether the service
    * is running.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result = false;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      boolean result = false;
      PlaylistStatus status = readStatus(wrapper);
      if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      boolean result = false;
      PlaylistStatus status = readStatus(wrapper);
      if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any onHandleIntent call, and every broadcast path depends on it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A load is cancelled only when it is pending or running and no save is under way. An
      // expander in progress is always cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set first, so isLoadingOrExpanding is true for the whole load, including
            // the invalid-name path.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked before the result, so a playlist loaded just before a
               // cancel is not made current or announced as loaded.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(playlist == null) {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // This can be NOT_FOUND, STALE or ERROR_LOADING.
                  notLoadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
               } else if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  // The playlist is made current before the broadcast, so receivers that call
                  // getCurrentPlaylist see the new one.
                  setCurrentPlaylist(playlist);
                  loadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               }
            } else {
               // A null or empty file name is reported as ERROR_LOADING without trying to load.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist that was set earlier by LOAD, EXPAND or setCurrentPlaylist.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               Playlist expanded = null;
               // Each of the four resource ids defaults to 0. Resources.getStringArray throws for
               // an id it cannot find, so callers must supply all four.
               int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name passes this test, so the flag still enables the save, and
               // savePlaylist then rejects it with ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               // Checked before any resources are read, so a cancel that is already set skips the
               // work.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else {
                  Resources resources;
                  if(source != null && (resources = this.getResources()) != null) {
                     // Stored in the field so that CANCEL or onDestroy can cancel it
                     // mid-expansion. The source's title, description, subtitle and image URL are
                     // copied onto it.
                     this.expander = new Playlist.PlaylistExpander(source.id, source.folder);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.title = source.title;
                        playlistExpander.description = source.description;
                        playlistExpander.subtitle = source.subtitle;
                        playlistExpander.imageUrl = source.imageUrl;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked after expand returns, so a cancel during expansion wins even if a
               // playlist was built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist, not the source one.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     setCurrentPlaylist(expanded);
                     expandedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // The status then moves from EXPANDED to SAVING and ends as SAVED or
                  // ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // No current playlist exists, so the error broadcast carries neither a file name
               // nor a playlist id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or changes it to ERROR_SAVING if its input is
            // rejected.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"));
         } else if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               // The loader state is set directly. The expander is cancelled through its cancel
               // method.
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
