/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action. A load
 * goes through loadPlaylist and ends in a success, failure or error broadcast. An expand builds a
 * PlaylistExpander from the static current playlist and string-array resources, and may then call
 * savePlaylist. Every step records a PlaylistStatus through setStatus, which also writes it to
 * shared preferences so the static readStatus helpers can check progress from any context. A
 * CANCEL action is handled in onStartCommand and flags the running loader or expander so the
 * worker stops early.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
An IntentService that runs PlaylistLoader or PlaylistExpander 
on a worker thread, then broadcasts the result.

IntentServices automatically create a worker thread and pass the 
incoming intents to the worker thread's onHandleIntent(), where 
the intents are processed serially. 
*/public class Radio257280_PlaylistManager extends IntentService 
{
/**
 * These four fields are volatile because onStartCommand and onDestroy read them and cancel work
 * from the main thread while onHandleIntent writes them on the worker thread.
 */
private volatile Playlist.PlaylistLoader playlistLoader;
private volatile Playlist.PlaylistExpander playlistExpander;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Set by a CANCEL action and checked by the load branch after loading and by the expand branch
 * before expanding.
 */
private volatile boolean cancelled;
private android.support.v4.content.LocalBroadcastManager broadcastManager;

/**
 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge is
 * above 0.
 */
static Intent buildLoadIntent(Context context, String filename) {
Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257280_PlaylistManager.class);
intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
return intent;
}
/**
 * Returns null when cancelled, failed, stale, missing or unreadable. Cancel leaves the status
 * unchanged, so the caller decides what to report.
 */
private Playlist loadPlaylist( String filename, long maxAge ) {
Playlist playlist = null;
// A new loader is made for each call and kept in the field so a cancel from the main thread can
// reach it.
playlistLoader = new Playlist.PlaylistLoader();
if (playlistLoader != null) {
PlaylistStatus errorStatus;
try {
// The clock is read before loading, so the age is measured from when the load started.
long now = System.currentTimeMillis(); 
playlistLoader.load(this, filename); 
if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) { 
if(playlistLoader.hasFailed()) { 
setStatus(PlaylistStatus.ERROR_LOADING); 
}
return playlist; 
}
long age = now - playlistLoader.timestamp;
// Example with a one-day maxAge of 86,400,000 ms: a file saved 25 hours ago gives an age of
// 90,000,000, which marks it STALE. A timestamp in the future gives a negative age, which is also
// STALE.
if (maxAge > 0 && (age < 0 || age > maxAge ) ) {
setStatus(PlaylistStatus.STALE); 
return null; 
}
playlist = playlistLoader.getPlaylist(this); 
setStatus(PlaylistStatus.FRESH); 
// AudioService is told about the new playlist before onHandleIntent sends the loaded broadcast.
AudioService.onPlaylistLoaded(playlist);
return playlist; 
}
catch(FileNotFoundException fnfe) { 
errorStatus = PlaylistStatus.NOT_FOUND; 
}
catch(IOException ioe) { 
ioe.printStackTrace(); 
errorStatus = PlaylistStatus.ERROR_LOADING; 
}
setStatus(errorStatus); 
}
return playlist; 
}
/**
 * Reads the persisted status, so it works without a running service instance, and returns UNKNOWN
 * when nothing has been stored.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
PlaylistStatus status = PlaylistStatus.UNKNOWN;  
// The prefs name is the action prefix without its trailing dot and must match the name built in
// setStatus.
String prefsName = getActionPrefix().substring( 0, getActionPrefix().length()-1 ); 
final SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE); 
if(sp != null && sp.contains("STATUS") ) { 
String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
// valueOf throws IllegalArgumentException if the stored text is not the name of a PlaylistStatus
// constant.
status = PlaylistStatus.valueOf(statusString); 
}
return status; 
}
public Radio257280_PlaylistManager() {
super("Radio257280_PlaylistManager");
}

public static String getActionPrefix() { return "com.mivorio.dev661033.app964542.Radio257280.PlaylistManager."; } 

/**
 * Static and shared with callers, and replaced only after a successful load or expansion.
 */
private static Playlist currentPlaylist;

static Playlist getCurrentPlaylist() { 
return currentPlaylist; 
}
static void setCurrentPlaylist(Playlist pl) { 
currentPlaylist = pl;
}
static boolean isExpanding(ContextWrapper context) { 
return readStatus(context) == PlaylistStatus.EXPANDING; 
}
static boolean isLoadingOrExpanding(ContextWrapper context) { 
PlaylistStatus status = readStatus(context); 
return 
status == PlaylistStatus.LOADING 
|| status == PlaylistStatus.EXPANDING; 
}
static boolean isSavingOrExpanding(ContextWrapper context) { 
PlaylistStatus status = readStatus(context); 
return 
status == PlaylistStatus.SAVING 
|| status == PlaylistStatus.EXPANDING; 
}
@Override
public void onCreate() {
super.onCreate(); 
// Created before any intent is handled, because every result path sends its broadcast through it.
this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}
@Override
public void onDestroy() {
/* A loader that is saving is left to finish. */ 
if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null) { 
if(this.playlistLoader.isRunning() || this.playlistLoader.isPending() 
) {
// The loader is cancelled by setting its state directly, while the expander has its own cancel
// method.
this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
}
if (this.playlistExpander != null) { 
if(this.playlistExpander.isRunning() || this.playlistExpander.isPending() 
) {
this.playlistExpander.cancel(); 
}
}
super.onDestroy(); 
}
@Override
protected void onHandleIntent(Intent intent) {
if (intent != null) {
final String action = intent.getAction();
if ((getActionPrefix() + "action.LOAD").equals(action)) {
setStatus(PlaylistStatus.LOADING); 
final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
// The one-day default applies only when the extra is absent, and buildLoadIntent always supplies
// 0.
long maxAge = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); 
if(filename == null || "".equals(filename)) { 
setStatus(PlaylistStatus.ERROR_LOADING); 
handleError(filename, null); 
return; 
}
Playlist playlist = loadPlaylist(filename, maxAge); 
// loadPlaylist returns null on cancel without changing the status, so this check turns that case
// into CANCELLED_LOADING.
if(cancelled 
|| (playlistLoader != null && playlistLoader.isCancelled()) 
|| (playlistExpander != null && playlistExpander.isCancelled()) 
) { 
setStatus(PlaylistStatus.CANCELLED_LOADING); 
handleError(filename, null); 
return; 
}
if(playlist != null) {
handlePlaylistSuccess(filename, playlist); 
return; 
}
// The failure broadcast carries whatever status loadPlaylist set: STALE, NOT_FOUND or
// ERROR_LOADING.
handlePlaylistFailure(filename); 
return; 
} 
if ((getActionPrefix() + "action.EXPAND").equals(action)) {
setStatus(PlaylistStatus.EXPANDING); 
Playlist unexpandedPlaylist = getCurrentPlaylist(); 
if(unexpandedPlaylist == null) { 
setStatus(PlaylistStatus.ERROR_EXPANDING); 
handleError(null, null); 
return; 
}
// The id is captured early so the cancel and error broadcasts can name the playlist even when no
// expansion is built.
String unexpandedPlaylistId = unexpandedPlaylist.id; 
Playlist expandedPlaylist = null;
int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0); 
int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0); 
int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"); 
// A null filename passes this test, but savePlaylist later rejects it and reports ERROR_SAVING.
boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
if(cancelled) { 
setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
handleError(null, unexpandedPlaylist.id); 
return; 
} else if(unexpandedPlaylist != null) { 
Resources res = getResources(); 
if (res != null) { 
playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder); 
if (playlistExpander != null) {
String[] files = res.getStringArray(filesResId); 
String[] titles = res.getStringArray(titlesResId); 
String[] descriptions = res.getStringArray(descriptionsResId); 
String[] trackTypes = res.getStringArray(trackTypesResId); 
// The expander copies the index, position, shuffle mode and repeat mode from the unexpanded
// playlist.
playlistExpander.currentIndex = unexpandedPlaylist.getCurrentIndex(); 
playlistExpander.position = unexpandedPlaylist.position; 
playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode; 
playlistExpander.repeatMode = unexpandedPlaylist.repeatMode; 
expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
}
}
}
if(playlistExpander != null && playlistExpander.isCancelled()) { 
setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
handleError(null, unexpandedPlaylistId); 
return; 
}
if(expandedPlaylist != null) {
handlePlaylistExpandSuccess(saveAfterExpanding, filename, unexpandedPlaylist, expandedPlaylist); 
return; 
}
// Reached when resources are null or the expander yields no playlist.
setStatus(PlaylistStatus.ERROR_EXPANDING); 
handleError(null, unexpandedPlaylistId); 
return; 
} 
if((getActionPrefix() + "action.SAVE").equals(action)) { 
// savePlaylist reports ERROR_SAVING itself when there is no current playlist or no filename.
setStatus(PlaylistStatus.SAVING); 
Playlist playlist = getCurrentPlaylist(); 
String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"); 
savePlaylist(playlist, filename); 
} 
} 
} 
@Override 
public int onStartCommand(Intent intent, int flags, int startId) {
if (intent != null) {
final String action = intent.getAction();
// onStartCommand runs on the main thread, so this branch reaches a job already running on the
// worker. The intent is still passed to super and queued, but no branch in onHandleIntent matches
// it.
if ((getActionPrefix() + "action.CANCEL").equals(action)) {
cancelled = true; 
if (this.playlistLoader != null) {
playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
if (this.playlistExpander != null) {
playlistExpander.cancel(); 
}
this.stopSelf(); 
} 
}
return super.onStartCommand(intent, flags, startId); 
}
private void handlePlaylistFailure(String filename) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The status field holds the last value passed to setStatus, here the reason for the failure.
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name() ); 
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename); 
this.broadcastManager.sendBroadcast(broadcastIntent);
}
private void handlePlaylistSuccess( 
String filename, Playlist playlist 
) {
if(playlist != null) { 
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The current playlist is set before the broadcast, so receivers that call getCurrentPlaylist see
// the new playlist.
currentPlaylist = playlist; 
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id); 
this.broadcastManager.sendBroadcast(broadcastIntent);
}
}
private void 
handlePlaylistExpandSuccess( 
boolean saveAfterExpanding, 
String filename, 
Playlist unexpandedPlaylist, 
Playlist expandedPlaylist 
) {
setStatus(PlaylistStatus.EXPANDED); 
AudioService.onPlaylistExpanded(expandedPlaylist); 
if(expandedPlaylist != null) { 
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
currentPlaylist = expandedPlaylist; 
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
this.broadcastManager.sendBroadcast(broadcastIntent);
}
// Saving runs in the same worker call, so the status moves from EXPANDED to SAVING and then to
// SAVED or ERROR_SAVING.
if(saveAfterExpanding) { 
savePlaylist(expandedPlaylist, filename); 
}
}
private void savePlaylist(Playlist playlist, String filename) {
if (playlist != null && filename != null && !"".equals(filename)) {
setStatus(PlaylistStatus.SAVING); 
// The loader is stored in the field so that onDestroy, seeing the SAVING status, leaves the save
// to finish.
playlistLoader = new Playlist.PlaylistLoader(playlist); 
if(this.playlistLoader == null) { 
return; 
}
try { 
playlistLoader.save(this, filename); 
setStatus(PlaylistStatus.SAVED); 
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
this.broadcastManager.sendBroadcast(broadcastIntent);
return; 
}
catch(IOException ioe) { 
ioe.printStackTrace(); 
}
}
// Reached on a null playlist, a null or empty filename, or an IOException.
setStatus(PlaylistStatus.ERROR_SAVING); 
handleError(filename, null); 
}
/**
 * Updates the in-memory field used in broadcast extras and the preference read by readStatus.
 * commit writes synchronously, so readers see the new value once this returns.
 */
private void setStatus(PlaylistStatus status) {
this.status = status; 
String prefsName = getActionPrefix().substring( 0, getActionPrefix().length()-1 ); 
final SharedPreferences sharedPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE); 
if(sharedPrefs != null) { 
final SharedPreferences.Editor editor = sharedPrefs.edit();
if(editor != null) { 
editor.putString("STATUS", status.name() ); 
editor.commit(); 
}
}
}
private void handleError(String filename, String unexpandedPlaylistId) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name() ); 
// The filename and playlist id extras are added only when they are non-null.
if(filename != null) { 
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
}
if(unexpandedPlaylistId != null) { 
broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", unexpandedPlaylistId);
}
this.broadcastManager.sendBroadcast(broadcastIntent);
}
}
