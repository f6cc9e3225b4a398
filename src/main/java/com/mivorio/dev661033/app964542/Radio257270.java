/*
 * Drives a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, next and previous requests as intents to a bound AudioService.
 * onStart binds the player service and registers local broadcast receivers, which push playback
 * state, position and now-playing text back into the controls; onStop saves the playlist, unbinds
 * and unregisters. Loading, saving and expanding the playlist run in a separate manager service
 * that answers by broadcast, and each answer is reconciled with the service's playlist.
 * Context-menu actions set sounds after permission checks, share tracks, manage the download cache
 * and fetch track details into dialogs.
 */
package com.mivorio.dev661033.app964542;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener. Row taps reach onItemClick and playTrack, and long-press
 * menus are built by onCreateItemContextMenu with group IDs that onContextItemSelected switches
 * on.
 */
public class Radio257270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one instance serves every activity instance; isParentReachable asks it whether
     * the parent screen is reachable under the material theme name.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and shown again in onCreate,
     * and the stop handling compares it with the no_track string to decide whether the title
     * should be blanked.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and both share actions use it to
     * name the app when there is no track text to share.
     */
    int appNameRes = -1;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private Radio257270.AudioServiceReceiver audioServiceReceiver;
    private Radio257270.PlaylistCacheTask cacheTask;
    private CacheLoader pendingTask;
    private Radio257270.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 in both fields means no sound request is waiting. Between a permission prompt and its
     * answer they hold the request code (1 ringtone, 2 notification, 3 alarm, as chosen in the
     * context menu) and, in pendingRingtoneType, the track position from that menu.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private Radio257270.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources must be expanded through the playlist manager. It chooses
     * between manager-driven loading and building the playlist directly in onCreate, and decides
     * whether onStop saves and onRestart reloads; it survives restarts through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; onServiceConnected or
     * refreshPlaylistView then starts the first track once and clear it.
     */
    private boolean autoPlayOnStart;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int currentToolbarColor = -536870913;
    private int currentTextColor = -536870913;
    private LocalBroadcastManager lbm;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives, so onStart does not bind a second time while a bind is still pending; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * refreshMenuItem is non-null only while the options menu keeps the refresh item.
     * showRefreshProgress records a progress request made before the menu existed, and
     * needRefreshAction decides whether the refresh item is kept at all; both are saved across
     * restarts.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    /**
     * Flipped on each blink tick; the time label is visible when it is true and hidden when false,
     * so the label flashes while playback is paused.
     */
    private boolean labelBlinkState = false;
    /**
     * Created together with the activity on the main thread, so runnables posted from metadata
     * task callbacks run on the UI thread where dialogs and toasts may be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * -1 means no request. Taken from the AutoPlayTrack intent extra on a fresh launch and
     * consumed by whichever of onServiceConnected and refreshPlaylistView first has both a
     * playlist and a bound service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * trackInfoView is the inflated content of dialog 2. The trackInfo strings below are filled by
     * showTrackInfo, copied into that view by onPrepareDialog, and carried across restarts with
     * the scroll offset by onSaveInstanceState and onCreate.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * infoItem is the track whose details are being fetched and infoTask the running fetch. Both
     * are cleared when a result arrives, on failure and when the progress dialog is cancelled; a
     * saved non-null infoItem makes onCreate treat track info as being restored.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * isNewHtml rejects a stream URI equal to this value, which sends that live stream straight to
     * the info dialog with empty stream data instead of starting a query. It is saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens dialog 2 until that dialog is confirmed or
     * cancelled; saved across restarts and used by onCreate when choosing the playlist maximum
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Receives the bound AudioService. After refreshing the controls it reconciles playlists: a
     * non-empty service playlist that is the same as ours replaces our copy, so both sides share
     * one object, while an empty or missing one is replaced by ours. Any pending auto-play then
     * runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio257270.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio257270.this.serviceBound = true;
            Radio257270.this.refreshPlaybackUi();
            // A service paused on our playlist restarts the blinking time label, since the Paused
            // broadcast may have arrived before this activity was listening.
            if (Radio257270.this.audioService != null && Radio257270.this.isPlayingCurrentPlaylist() &&
            		Radio257270.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio257270.this.startTimeBlink();
            }

            if(Radio257270.this.playlist != null && Radio257270.this.audioService != null) {
                Playlist servicePlaylist = Radio257270.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                	// Adopting the service's instance keeps the current index and playback state
                	// shown in the list identical to what the service is actually playing.
                	if(Radio257270.this.playlist.isSameAs(servicePlaylist)) {
	                    Radio257270.this.playlist = servicePlaylist;
	                    Radio257270.this.audioService.playerType = 3;
	                    Radio257270.this.audioService.setAutoPlay(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter)Radio257270.this.recyclerView.getAdapter();
	                    if(adapter != null) {
	                        adapter.setPlaylist(servicePlaylist);
	                    }
                	}
                } else {
                    Radio257270.this.audioService.setPlaylist(Radio257270.this.playlist);
                    Radio257270.this.audioService.playerType = 3;
                    Radio257270.this.audioService.setAutoPlay(false);
                }
				// && binds tighter than ||, so auto-play is allowed when the service is stopped,
				// or when it is paused on a different playlist; a paused session of this same
				// playlist is never restarted here.
				boolean canAutoPlay = Radio257270.this.audioService.isStopped() || Radio257270.this.audioService.isPaused() && !Radio257270.this.playlist.isSameAs(Radio257270.this.audioService.getPlaylist());
				// An explicit track index wins over the generic start-from-the-first-track
				// request. Both flags are cleared whether or not playback started, so each request
				// fires at most once.
				if(Radio257270.this.autoPlayTrackIndex >= 0) {
				    if(canAutoPlay) {
				        Radio257270.this.playTrack(Radio257270.this.autoPlayTrackIndex);
				    }
				    Radio257270.this.autoPlayTrackIndex = -1;
				    Radio257270.this.autoPlayOnStart = false;
	            } else if(Radio257270.this.autoPlayOnStart) {
	                if(canAutoPlay) {
	                    Radio257270.this.playTrack(0);
	                }
	                Radio257270.this.autoPlayOnStart = false;
	            }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and serviceBinding
            // stays set, so onStart does not bind again until onStop has reset it.
            Radio257270.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service, points it at the audio_cache.dat store, and prefetches this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio257270.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio257270.this.cacheBound = true;
            Radio257270.this.audioCacheService.switchCache("audio_cache.dat");
            Radio257270.this.audioCacheService.prefetchCache("Radio257270_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio257270.this.cacheBound = false;
            Radio257270.this.pendingTask = null;
        }
    };
    /**
     * Each tick flips the time label's visibility. stopTimeBlink halts the timer and forces the
     * label visible, so the label is never left hidden when playback resumes or stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio257270.this.timeCurrentView != null) {
                Radio257270.this.timeCurrentView.setVisibility(Radio257270.this.labelBlinkState ?View.VISIBLE:View.INVISIBLE);
                Radio257270.this.labelBlinkState = !Radio257270.this.labelBlinkState;
            }

        }
    });
    /**
     * Polls the service position once a second and re-posts itself only while isPlaying() is true,
     * so the loop ends by itself on pause or stop. A position of -1 means none and shows 0:00; the
     * runnable posts through the seek bar when there is one and through the time label otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Radio257270.this.audioService != null) {
                int currentMsecs;
                if(seekBar != null) {
                    currentMsecs = Radio257270.this.audioService.getPosition();
                    if(currentMsecs != -1) {
            			seekBar.setProgress(currentMsecs);
                        // TimeFormatter turns the millisecond position into the label text;
                        // refreshPlaybackUi and the POSITION_CHANGED broadcast use the same
                        // formatter, so all three paths show the same format.
                        Radio257270.this.setTimeText(TimeFormatter.format(currentMsecs));
                    } else {
            			seekBar.setProgress(currentMsecs);
                        Radio257270.this.setTimeText("0:00");
                    }
                    if(Radio257270.this.audioService.isPlaying()) {
                    	seekBar.postDelayed(Radio257270.this.progressRunnable, 1000L);
                    }
                } else {
                    currentMsecs = Radio257270.this.audioService.getPosition();
                    if(currentMsecs != -1) {
                        Radio257270.this.setTimeText(TimeFormatter.format(currentMsecs));
                    } else {
                        Radio257270.this.setTimeText("0:00");
                    }
                    if(Radio257270.this.audioService.isPlaying()) {
                        Radio257270.this.timeCurrentView.postDelayed(Radio257270.this.progressRunnable, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is held.
     * requestCode 1, 2 or 3 becomes sound type 1, 2 or 4 for setRingtoneFromItem, and ringtoneType
     * carries the track position from the context menu. The pair is stored first so the rationale
     * dialog and onRequestPermissionsResult can finish or drop it later.
     */
    private void requestSetSound(int requestCode, int ringtoneType) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        // When the permission is already held, the request completes at once and the pending
        // values are cleared.
        if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // Example: an alarm request for track 5 arrives as code 3 with ringtoneType 5 and
            // becomes setRingtoneFromItem(5, 4).
            switch(requestCode) {
            case 1:
                this.setRingtoneFromItem(ringtoneType, 1);
                break;
            case 2:
                this.setRingtoneFromItem(ringtoneType, 2);
                break;
            case 3:
                this.setRingtoneFromItem(ringtoneType, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The same listener serves both buttons of the confirm dialog.
                    switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio257270.this.pendingRequestCode = -1;
                            Radio257270.this.pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code becomes the permission request code, which
                            // onRequestPermissionsResult maps back to a sound type.
                            ActivityCompat.requestPermissions(Radio257270.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio257270.this.pendingRequestCode);
                            break;
                        default:
                            Radio257270.this.pendingRequestCode = -1;
                            Radio257270.this.pendingRingtoneType = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio257270.this.pendingRequestCode = -1;
                    Radio257270.this.pendingRingtoneType = -1;
                }
            });
        } else {
            // First-time request without explanation; the answer reaches
            // onRequestPermissionsResult with requestCode unchanged.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }

    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult re-enters requestSetSound with the
     * stored pair if access was granted, otherwise drops it.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio257270.this.pendingRequestCode = -1;
                        Radio257270.this.pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        Radio257270.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio257270.this.pendingRequestCode = -1;
                        Radio257270.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio257270.this.pendingRequestCode = -1;
                Radio257270.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with maxAgeMillis as the
     * maximum age: 86400000 ms (one day) on a normal start and restart, and 0 when track info was
     * being restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.LOAD",
				null, this, Radio257270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257270_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Builds share text: the title, then album, artist and year joined by commas inside
     * parentheses, then the URI for downloadable items, all wrapped in the listening_to string.
     * Example: title Song, empty album, artist B, year Y gives Song (B, Y). Without a title the
     * bare URI is used, and without either an empty string is formatted.
     */
    private String describeItem(AudioItem item) {
        String descr = "";
        if (item != null && item.title != null  &&  item.title.length() > 0 ) {
        	String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
            	title += " (";
                if(hasAlbum) {
                	title += album;
                    if(hasArtist) {
                    	title += ", " + artist;
                    }
                    if(hasYear) {
                    	title += ", " + year;
                    }
                } else if(hasArtist) {
                    title += artist;
                    if(hasYear) {
                    	title += ", " + year;
                    }
                } else if(hasYear) {
                    title += year;
                }
                title += ")";
            }
            
            // Only downloadable tracks add their URI, after a single space.
            if(item.isDownloadable()){
            	if(title.length()>0 )
            		title+=" ";
            	title+=item.uri;
            }
        	
            descr = title;
        } else if (item != null && item.uri != null  &&  item.uri.length() > 0) {
        	descr = item.uri;
        }

        descr = getString(R.string.listening_to, descr);
		return descr;
    }    

    /**
     * Called from metadata task callbacks. Fetch state is cleared at once, and the dialog work
     * runs in a runnable posted to mainHandler: the progress dialog (id 3) is removed before the
     * info dialog (id 2) is shown, and every trackInfo field is overwritten so onPrepareDialog
     * shows only this track.
     */
    private void showTrackInfo(final AudioItem parsedAd, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.infoItem = null;
        final AudioItem ad=parsedAd;
        final StreamInfo info=streamInfo;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {        	
			        Radio257270.this.removeDialog(3);
			        String shoutcastText;
			        // With stream data, the current song title is added under the station title
			        // after a blank line, and status, listener counts and bitrate fill the
			        // shoutcast section. StreamInfo.empty() means no data and leaves that section
			        // empty, which hides it in the dialog.
			        if(info != null && info != StreamInfo.empty()) {
			            String streamTitle = info.getSongTitle();
			            String lineSeparator = System.getProperty("line.separator");
			            if(streamTitle.length() > 0) {
			            	trackInfoTitle = ad.title + lineSeparator + lineSeparator + streamTitle;
			            } else {
			            	trackInfoTitle = ad.title;
			            }
			            shoutcastText = Radio257270.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator + Radio257270.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Radio257270.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Radio257270.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Radio257270.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
	                } else {
	                	trackInfoTitle = ad.title;
	                	shoutcastText = "";
	                }
	        
	                trackInfoShoutcast = shoutcastText;
	                // Artist, album and year are blanked, so their dialog sections stay hidden for
	                // every track shown through this method.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = ad.description;
	                // The scroll offset is reset so a newly shown description starts at its top.
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                Radio257270.this.showDialog(2);
	                Radio257270.this.isNewHtml(ad.uri);
                }
            });
        }
    }
    
    /**
     * One listener serves both OK and Cancel, so it switches on the button index; the cancel
     * listener covers a dismissal through the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this activity's playlist, so playback started from another playlist leaves
     * play visible here. Each button is looked up on first use if onCreate did not find it.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton=playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        
        if(this.playButton != null) {
            if(showPauseButton) {
            	this.playButton.setVisibility(View.GONE);
            } else {
            	this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
        	this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPauseButton) {
            	this.pauseButton.setVisibility(View.VISIBLE);
            } else {
            	this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether the
     * file exists at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service after carrying over position and state. The service's
     * playlist is left alone when it matches neither our old playlist nor the new one; with no
     * service playlist, newPlaylist is handed over unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list no longer matches ours but is the same list as the new
                // one, the current position is transferred; a service playing an unrelated list
                // ends the method here.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is used only if it still points at the item the
                    // service is playing. Otherwise that item is searched in the new list, first
                    // as an item and then by URI, and -1 means it was not found.
                    int trackIdx = servicePlaylist.getCurrentIndex();
                    if(trackIdx == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIdx), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if(audioItem != null) {
                            trackIdx = newPlaylist.indexOf(audioItem);
                            if(trackIdx == -1) {
                                trackIdx = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIdx = -1;
                        }
                    }

                    // An index that stays -1 or lies outside the new list leaves the new
                    // playlist's current index as it was.
                    if(newPlaylist.isValidIndex(trackIdx)) {
                        newPlaylist.setCurrentIndex(trackIdx);
                    }
                }

                // The new playlist takes the service's playback state before it replaces the
                // service's playlist, so the list shows whether the track is playing or paused.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    /**
     * Lowercases the activity type and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257270_activity_title);
    }

    /**
     * Registers a fresh, not yet expanded playlist as the manager's current playlist, then sends
     * EXPAND with the resource arrays for files, titles, descriptions and types and asks for the
     * result to be saved to the same JSON file that loadPlaylist reads. Refresh progress starts
     * here and ends on PLAYLIST_EXPANDED or an expand error.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio257270_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio257270/radio_playlist_964542_661033_257270";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio257270_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257270_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257270_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257270_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257270_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257270_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }
    
    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, scrolls
     * to the row saved by savePlaybackState, and then runs any pending auto-play once a service is
     * bound.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,this, this, this.playlist, R.layout.audio_list_row_radio257270));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      	if(prefs != null) {	
      		// listIndex defaults to 0, the top row, when nothing has been saved.
      		int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager!=null)
            	layoutManager.scrollToPosition(listIndex);
      	}

        if(this.playlist != null && this.audioService != null) {
            // Same rule as in onServiceConnected: play only when the service is stopped, or paused
            // on another playlist. The index is cleared and control falls through to clear
            // autoPlayOnStart too; with neither request pending the method returns before touching
            // that flag.
            if(this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else if(this.autoPlayOnStart) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.autoPlayOnStart = false;
        }

    }
    
    /**
     * Named preferences file that any activity of the app can open, unlike the per-activity
     * getPreferences store that holds the list position; shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; otherwise the mode of our playlist, then the service's, then
     * SEQUENTIAL. The saved string goes through Enum.valueOf, which throws for a name that is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be the same
     * object, stores it so getPlaylistMode returns it from then on, and toasts message when it is
     * non-empty. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, our playlist gets the field directly, and the
     * mode is stored under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, where -1 (no row
     * fully visible) becomes 0, and with a playlist also its playback state name and current
     * index. Nothing is stored before onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            
            if(prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if(editor != null) {
	                editor.putInt("listIndex", listIndex);
	            	if(this.playlist != null) {
	                    editor.putString("playerState", this.playlist.playbackState.name());
	                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
	                }
	                editor.commit();
	            }
            }
        }
    }

    /**
     * The guard used by the controls and receivers: true only with a bound service whose playlist
     * isSameAs ours, so playback of another playlist does not drive this screen's buttons, blink
     * or broadcasts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Needs the time label as well as the timer; the label is forced visible because the blink may
     * have stopped on its hidden phase.
     */
    private void stopTimeBlink() {
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Looks up the seek bar if it is not cached yet, then puts both the bar and the time label
     * back at the start.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * A negative position means no valid row and is ignored; any other row starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the answer is true; from M on
     * the system setting decides.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when there is no telephony service or when the device reports a phone type other than
     * PHONE_TYPE_NONE; the ringtone option is offered and applied only then.
     */
    private boolean isNotCellPhone() {
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded to show progress; without it the
     * request is kept in showRefreshProgress for onCreateOptionsMenu to apply.
     */
    private void updateRefreshMenu() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.showRefreshProgress = false;
        } else {
            this.showRefreshProgress = true;
        }

    }

    /**
     * Collapses the refresh item if the menu has one, and always drops any pending progress
     * request.
     */
    private void hideRefreshMenu() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
    	
        this.showRefreshProgress = false;
    }

    /**
     * Does nothing unless the service is on our playlist. The title is fetched only while
     * trackTitleView is null, which holds after playTrack or onStop clear it, so routine refreshes
     * leave broadcast-set text alone. While playing it schedules progressRunnable to keep the time
     * label moving.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                if(seekPosition != -1) {
                    this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Publishes our playlist as the manager's current one and asks the manager to save it to the
     * JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.SAVE",
				null, this, Radio257270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257270_playlist.json");
        Radio257270_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Request code 50 comes from the write-settings page opened by requestWriteSettings.
     * resultCode is not used; canWriteSettings decides whether the stored sound request continues
     * or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestSetSound(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts it at the playlist's current index; pause
     * and stop send their actions. Prev and next go to the service only while it plays our
     * playlist, otherwise they just move our current index and redraw. The shuffle and repeat
     * indicators cycle modes and toast the result. Play, pause and stop do nothing without a bound
     * service.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int viewId = view.getId();
        Playlist.RepeatMode newRepeatMode;
        String actionText=null; 
        
        if(viewId == R.id.play) {
        	
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,  this.audioService.getClass());
                // Without a playlist the start index defaults to 0.
                int startTrackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", startTrackIndex);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if(viewId == R.id.pause) {
            if(this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this,  this.audioService.getClass());
                this.startService(intent);
                return;
            }
         } else if(viewId == R.id.stop) {
            if(this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this,  this.audioService.getClass());
                this.startService(intent);
                return;
            }
        } else if (viewId == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,  this.audioService.getClass());
                this.startService(intent);
            	return;
            }
            if(this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
            	Intent intent = new Intent(this.audioService.getNextAction(), null, this,  this.audioService.getClass());
                this.startService(intent);
            	return;
            }
            if(this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
        	// Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode returned by
        	// getPlaylistMode.
        	if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        		actionText = getString(R.string.audio_shuffle_is_on);
        		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, actionText);
        	}
        	else {
        		actionText = getString(R.string.audio_shuffle_is_off);
        		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, actionText);
        	}
        } else if (viewId == R.id.indicator_repeat) {
        	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or a null
        	// mode it starts from OFF, so the first tap selects ONE_TRACK.
        	Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                actionText = getString(R.string.repeating_current_song);
                setRepeatMode(newRepeatMode, actionText);
                break;
            case ONE_TRACK:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                actionText = getString(R.string.repeating_all_songs);
                setRepeatMode(newRepeatMode, actionText);
                break;
            case ALL_TRACKS:
                newRepeatMode = Playlist.RepeatMode.OFF;
                actionText = getString(R.string.repeat_is_off);
                setRepeatMode(newRepeatMode, actionText);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Group IDs carry the action and item IDs the row index, which onContextItemSelected reads
     * back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid
     * index adds nothing, and a null item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNotCellPhone to be true, the same test
            // setRingtoneFromItem applies.
            if(this.ringtoneEnabled && this.isNotCellPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
            	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
            	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item ID is the track position and the group ID the action. Groups 1 to 3 pass
     * write-settings and storage permission steps before setRingtoneFromItem, 4 shares, 6 opens
     * the track-info progress dialog, and 11 to 19 handle downloads, playback and cache for that
     * row. Any group with a case returns true even when nothing was done; only unknown groups
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackPosition = menuItem.getItemId();
        // An item ID of -1 carries no track position, so the item is left to the superclass.
        if(trackPosition == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            Intent service;
            AudioItem track;

            switch(menuItem.getGroupId()) {
            case 1:
                if(this.ringtoneEnabled) {
                    // Write-settings access is checked first; requestSetSound then handles the
                    // storage permission.
                    if(this.canWriteSettings()) {
                        this.requestSetSound(1, trackPosition);
                    } else {
                        this.requestWriteSettings(1, trackPosition);
                    }

                    return true;
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestSetSound(2, trackPosition);
                    } else {
                        this.requestWriteSettings(2, trackPosition);
                    }

                    return true;
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestSetSound(3, trackPosition);
                    } else {
                        this.requestWriteSettings(3, trackPosition);
                    }

                    return true;
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        track = this.playlist.getItem(trackPosition);
                        if(track != null) {
                            // The description falls back to naming the app when it comes out
                            // empty.
                            String textToShare = describeItem(track);
                            if (textToShare.length() == 0)
                                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if(this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    if(track != null) {
                        track.type.isLiveStream();
                        this.infoItem = track;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog sees
                        // infoItem and starts the matching metadata task.
                        this.showDialog(3);
                    }
                }

                return true;
            case 11:
                if(this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    // Downloads the track and then plays it. A PendingIntent to AudioService
                    // carries the track position, player type 3, playlist ID, manager prefix,
                    // title and a second PendingIntent that reloads the saved JSON playlist. Each
                    // PendingIntent gets its own IdGenerator request code, so the system does not
                    // treat it as a match for an earlier one.
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

                        if(playlist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257270_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio257270_PlaylistManager.createLoadIntent(this, "Radio257270_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoPlayIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent that starts
                            // AudioCacheService with the autoplay intent attached.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),  AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    // Plain download without autoplay; live streams and non-downloadable tracks
                    // fall through.
                    if(track != null && track.isDownloadable()) {
                        if(!track.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri);
                            } else {
                                service = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                service.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                this.startService(service);
                            }

                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the case falls through.
                if(this.playlist != null && this.audioCacheService != null) {
                    track = this.playlist.getItem(trackPosition);
                    if(track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only to the row that is current in the playlist the service
                // plays; any other row falls through.
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackPosition)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(service);
                    return true;
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackPosition)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(service);
                    return true;
                }
                break;
            case 18:
                // Resets progress. For the row being played the player position is reset as well;
                // for other rows only the stored cache progress is set to 0, which needs a cache
                // service. The list is redrawn when something changed.
                if(this.audioService != null && this.playlist != null) {
					boolean notifyDataChanged = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackPosition)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackPosition),0);
                        }
                        notifyDataChanged = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(trackPosition),0);
                        notifyDataChanged = true;
                    }

                    if(notifyDataChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        	return true;
                        }
                        
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly through a bound cache service or through a
                // DELETE intent otherwise.
                if(this.playlist != null) {
                    track = this.playlist.getItem(trackPosition);
                    if(track != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(track.uri);
                        } else {
                            service = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            this.startService(service);
                        }

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }
    }

    /**
     * Inflates the radio controls into the music_controls stub, wires the buttons, sets up the
     * list, and restores track-info and refresh state from savedState. If the playlist manager is
     * idle, an expandable playlist is loaded through it and any other playlist is built straight
     * from resource arrays; if the manager is busy, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.lbm = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257270_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the ID from its own layout instead of taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameRes(this);
        }

        // true when a track info dialog was showing or being prepared before the restart
        boolean restoringTrackInfo;
        // Key names must match those written by onSaveInstanceState.
        if(savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.infoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if(this.infoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.showRefreshProgress = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if(intent != null) {
            if(savedState == null) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play only on a fresh launch that did not come from a notification; a restart or a
        // notification tap leaves playback as it is.
        this.autoPlayOnStart = savedState == null && !fromNotification;
        if(!Radio257270_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257270_track_types, R.array.Radio257270_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // One-day maximum age on a normal start; 0 when the info dialog was showing or a
                // fetch was pending.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable resources are turned into a playlist right away, with shuffle
                // mode from getPlaylistMode and repeat off, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio257270/radio_playlist_964542_661033_257270";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio257270_track_files,
                        R.array.Radio257270_track_titles, R.array.Radio257270_track_descriptions,
                        R.array.Radio257270_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedState == null) {
                // Expandability is recomputed only on a fresh launch; a restart keeps the saved
                // flags.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257270_track_types, R.array.Radio257270_track_files);
            }

            // If the manager is in the middle of an expand, refresh progress is shown again.
            if(Radio257270_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Two managed dialogs: 2 is the track info view, filled each time in onPrepareDialog, and 3 is
     * an indeterminate progress dialog shown while details load. Closing dialog 2 clears
     * showingTrackInfo; cancelling dialog 3 stops an active fetch and removes the dialog so it is
     * built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Radio257270.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio257270.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Radio257270.this.infoTask != null) {
                        Radio257270.this.infoTask.cancel(true);
                        Radio257270.this.infoTask = null;
                        Radio257270.this.infoItem = null;
                        Radio257270.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }
    
    /**
     * The refresh item is kept only while needRefreshAction
     * is set, and a progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        // With showShareAction the share item always sits on the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.showRefreshProgress) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished metadata fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.infoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds text from the service's now-playing text plus the URI of a downloadable item,
     * or else from the playlist's current item, and falls back to naming the app. Refresh saves
     * the list position and starts an expand. Shuffle items do not set tookAction, so those clicks
     * also go to the superclass; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean tookAction = false;
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;
        
        switch(menuItem.getItemId()) {
        case R.id.share:
	        String shareText = "";
	        if(this.audioService != null && this.audioService.hasTrack()) {
	            String nowPlayingText = this.audioService.getNowPlayingText();
	            // The no_track placeholder is not treated as a title worth sharing.
	            if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
	            	shareText = this.getString(R.string.listening_to, nowPlayingText);
	            }
	
	            AudioItem currentItem = this.audioService.getCurrentItem();
	            if(currentItem != null && currentItem.isDownloadable()) {
	                if(shareText.length() > 0) {
	                	shareText += " ";
	                }
	
	                shareText += currentItem.uri;
	            }
	        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
	        	shareText = describeItem(this.playlist.getCurrentItem());
	        }
	
	        if(shareText.length() == 0) {
	        	shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
	        }
	
	        Intent shareIntent = new Intent("android.intent.action.SEND");
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
	        this.startActivity(shareIntent);
	
	        tookAction = true;
	        break;
        case R.id.refresh:
            this.savePlaybackState();
            this.startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            
            tookAction = true;
            break;
        case R.id.shuffle_mode_off:
        	newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setPlaylistMode(newShuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
        	newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setPlaylistMode(newShuffleMode, null);
            break;
        case R.id.repeat_mode_off:
        	if(playlist != null) {
        		newRepeatMode = Playlist.RepeatMode.OFF;
            	this.setRepeatMode(newRepeatMode, null);
            	tookAction = true;
        	}
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(newRepeatMode, null);
    			tookAction = true;
    		}
        	break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
	        	newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
	            this.setRepeatMode(newRepeatMode, null);
				tookAction = true;
			}
        	break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            tookAction = true;
            break;
        // Stop is counted as handled even without a bound service.
        case R.id.stop:
            if(this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this,  this.audioService.getClass());
                this.startService(intent);
            }
            tookAction = true;
            break;
        default:
            break;
        }

        if(!tookAction) {
        	if (super.onOptionsItemSelected(menuItem))
        		return true;
        	else
        		return false;
        }
        return true;
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is about to show. For 2 it copies the stored text into the
     * view, hiding each section's heading, line and text when its value is empty; for 3 it starts
     * the fetch whose result later replaces the progress dialog through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // trackInfoView exists only after onCreateDialog(2) has inflated it.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView contentTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(contentTextView != null) {
                    String title = "";
                    // A missing or empty title shows track_has_no_title.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    	title = this.trackInfoTitle;
                    } else {
                    	title = this.getString(R.string.track_has_no_title);
                    }
                    contentTextView.setText(title);
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257270.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A live stream is queried for stream info unless its URI equals lastBadHtml, in which
            // case the dialog opens with empty stream data. Other tracks are read from the app's
            // assets when they are assets and from their remote URI otherwise.
            final AudioItem ad = this.infoItem;
        	if(ad != null) {
                if(ad.type.isLiveStream()) {
	                if(this.isNewHtml(ad.uri)) {
	                	this.infoItem = ad;
	                	TrackInfoTaskListener callback = new TrackInfoTaskListener() {
	                	    @Override
	                	    public final void onTrackInfo(StreamInfo info) {
	                	    	Radio257270.this.infoTask = null;
	                	        Radio257270.this.showTrackInfo(ad, info);
	                	    }
	                	};
	                	StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
	                	this.infoTask = streamInfoTask;
	                    streamInfoTask.execute(new String[]{ad.uri});
	                    return;
	                }
	                showTrackInfo(ad, StreamInfo.empty());
	                return;
                }

                this.infoItem = ad;
                final TrackInfoCallback callback =new TrackInfoCallback() {
                    // The tasks report one TrackInfo, null when the track can't be read.
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // Only whether info arrived matters: the dialog is built from the playlist
                        // item itself, and null leads to the error toast.
                        onParseComplete(info != null ? ad : null);
                    }

                    public final void onParseComplete(AudioItem parsedAd) {
                    	Radio257270.this.infoTask = null;
                        if(parsedAd != null) {
                            Radio257270.this.showTrackInfo(parsedAd, StreamInfo.empty());
                        } else if(mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                	Radio257270.this.infoItem = null;
                                    Radio257270.this.removeDialog(3);
                                    Toast.makeText(Radio257270.this.getApplicationContext(), R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                };
	            if(ad.isAsset()) {
	                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
	                this.infoTask = assetTask;
	                try {
	                	String track = ad.uri;
	                	String folder = playlist != null ? playlist.folder : null;
	            	    // Example: folder f and uri a.mp3 open f/a.mp3; a null or empty folder
	            	    // leaves the uri as the asset path.
	            	    if(folder != null && !"".equals(folder)) {
	            	        track = folder + "/" + track;
	            	    }
						AssetFileDescriptor afd = this.getAssets().openFd(track);
		                assetTask.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						e.printStackTrace();
		                infoTask=null;
		                infoItem=null;
		                if(mainHandler != null) {
		                    mainHandler.post(new Runnable() {
		                        @Override
		                        public final void run() {
		                            Radio257270.this.removeDialog(3);
		                            Toast.makeText(Radio257270.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
		                        }
		                    });
		                }

					}
	                return;
	            }

	            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
	            this.infoTask = remoteTask;
	            remoteTask.execute(new String[]{ad.uri});
            } else if(this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio257270.this.removeDialog(3);
                        Toast.makeText(Radio257270.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound requests from requestSetSound; only the first result is checked
     * since one permission was requested. A denial shows nothing. The pending pair is cleared for
     * every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
        case 2:
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch(requestCode) {
                    case 1:
                        this.setRingtoneFromItem(this.pendingRingtoneType, 1);
                        break;
                    case 2:
                        this.setRingtoneFromItem(this.pendingRingtoneType, 2);
                        break;
                    case 3:
                        this.setRingtoneFromItem(this.pendingRingtoneType, 4);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only for expandable playlists: when the manager reports EXPANDED the list is expanded again,
     * when SAVED it is reloaded with a one-day maximum age, and other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257270_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
            	this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. infoItem is stored only while a fetch is pending, which
     * makes onCreate treat track info as being restored; the dialog's scroll offset is captured
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if(this.infoItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.infoItem);
        }

        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with player type 3 unless it is already bound or a bind is pending,
     * registers the three local receivers, and refreshes the controls. Each receiver is registered
     * only when its field is null, which onStop restores, so repeated starts never register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            this.bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio257270.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.lbm.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio257270.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.lbm.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio257270.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.lbm.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; onServiceConnected refreshes again once it is.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, then unbinds and unregisters what onStart set up. Clearing trackTitleView and
     * seekBar forces fresh lookups, so refreshPlaybackUi fetches the title again on the next
     * start; refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio257270_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.lbm.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.lbm.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.lbm.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // -1 means no background colour, which leaves the controls background unchanged while the
        // accent is still applied.
        if (backgroundColor != -1) {
	        this.toolbarColor = backgroundColor;
	        LinearLayout playerHolder = (LinearLayout)this.findViewById(R.id.music_controls);
	        if(playerHolder != null) {
	            playerHolder.setBackgroundColor(this.toolbarColor);
	        }
        }

        this.applyToolbarColor(accentColor);
    }
    
    /**
     * -1 takes the primary colour of the toolbar theme; any other value is used as given. The text
     * colour comes from the theme's accent with the toolbar colour as fallback, while the play,
     * pause and stop icons and both labels are tinted with the toolbar colour.
     */
    private void applyToolbarColor(int color) {
        int theme;
        
        if (color == -1) {
            theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if(theme != 0) {
	            color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
	            this.currentToolbarColor = color;
            }
        } else
            this.currentToolbarColor = color;
        
        this.currentTextColor = this.currentToolbarColor;

		theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if(theme != 0) {
            this.currentTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), this.currentToolbarColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.currentToolbarColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.currentToolbarColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Moves the playlist to index, then plays only if the adapter has an item there and a service
     * is bound; the service gets our playlist and the play action with the index. trackTitleView
     * is cleared so the next refreshPlaybackUi pulls the new now-playing text, and after a lost
     * connection the play intent is reused to bind again.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if(adapter != null) {
            trackItem = adapter.getItem(index);
        }

        if(trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; 3 and any other
     * value throw IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch(ringtoneType) {
        case 1:
            stringResId = R.string.ringtone;
            break;
        case 2:
            stringResId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case 4:
            stringResId = R.string.alarm_sound;
        }

        return this.getString(stringResId);
    }

    /**
     * index is the track position and ringtoneType 1, 2 or 4. In order it needs mounted external
     * storage, a playlist, a valid index, a track that is not a live stream and, for a ringtone,
     * isNotCellPhone; each failure has its own toast. On success SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED is the string mounted.
        if(!"mounted".equals(storageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem trackItem = null;
            if(this.playlist.isValidIndex(index)) {
                trackItem = this.playlist.getItem(index);
            }

            if(trackItem != null) {
            	if (trackItem.type.isLiveStream()) {
            		 Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                 } else if((this.isNotCellPhone() || ringtoneType != 1)) {
                	 Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", trackItem);
                     intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                     intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     this.startService(intent);
                } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also stores the text in statusText, which is saved so the title can be shown again after a
     * restart.
     */
    private void setTrackTitle(String trackTitle) {
    	statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    private void setTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * One Toast is reused, so a new message replaces the shown text rather than queuing another
     * toast.
     */
    private void showToast(String message) {
        if(message != null  &&  message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Matches the ringtone-set and error broadcasts registered in onStart; neither one changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
            }
		}
    }

    /**
     * Ignores every broadcast while the service is not playing our playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio257270.this.isPlayingCurrentPlaylist()) {
                return;
            }

            // Preparing and Playing show pause, Stopped and Paused show play; only Paused starts
            // the blink and the other three stop it. Preparing and Stopped reset the time to 0:00.
            // Every state change ends with a full list redraw.
            if("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch(playbackState) {
                case Preparing:
                    if(audioService != null) {
                        Radio257270.this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if(seekBar != null) {
	        			seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // The title is blanked on stop unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	Radio257270.this.setTrackTitle("");
                    }
                    break;
                case Playing:
                    Radio257270.this.refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }    

            } else if("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar moves only when it has been
                // looked up.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. With the service stopped, real text is
                // blanked unless the title already shows no_track.
                String msgFromServiceBr = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if(msgFromServiceBr == null || msgFromServiceBr.length() == 0) {
                    msgFromServiceBr = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            msgFromServiceBr = "";
                }

                Radio257270.this.setTrackTitle(msgFromServiceBr);
            } else if("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String msgFromServiceBr = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if(msgFromServiceBr != null) {
                    Radio257270.this.setTrackTitle(msgFromServiceBr);
                }
            }

        }
    }
    
    /**
     * Applies manager results: a loaded or expanded playlist replaces ours, a missing saved
     * playlist triggers an expand, and expand errors stop refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced, because it compares the service's
                // playlist with the old one.
                boolean updateService = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                // Every loaded playlist starts with repeat off and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio257270_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saved back right away, and only loaded playlists get the blink check that
                    // follows.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    refreshPlaybackUi();
                    if(Radio257270.this.audioService != null && Radio257270.this.isPlayingCurrentPlaylist() &&
                    		Radio257270.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio257270.this.startTimeBlink();
                    }
                }
            } else if("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build one by expanding the resources.
                startPlaylistExpand();
            } else if("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio257270_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                	playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update once the playlist has been saved
            } else if("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if(statusName == null) {
                    return;
                }

                // The status extra goes through Enum.valueOf, so it must name a PlaylistStatus
                // constant; only ERROR_EXPANDING changes the screen.
                switch(PlaylistStatus.valueOf(statusName)) {
                case ERROR_EXPANDING:
                    Radio257270.this.hideRefreshMenu();
                    break;
                case ERROR_LOADING:
                case ERROR_SAVING:
                default:
                    break;
                }
            }

        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
 
	/**
	 * Background pass that reconciles each track's cache record with the cache settings, the cache
	 * files on disk and the player. It reads the activity's playlist and services from the worker
	 * thread and returns whether anything changed, so onPostExecute can redraw the list.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Radio257270 activity;

        @Override
		protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
	        boolean update = false;
	        // With no playlist or no cache service the pass changes nothing and returns false.
	        if(currentPlaylist != null && activity.audioCacheService != null) {
	            boolean cachingEnabled = CacheSettings.isCacheEnabled();
	            boolean autoDownload = CacheSettings.isDownloadEnabled();
	            if(activity.audioService != null) {
	                boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                // Off our playlist, AudioItem.empty() is used in place of the current item for
	                // the comparisons below.
	                AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                int trackCount = activity.playlist.size();
	                update = false;
	                // The loop checks isCancelled before each track, so a cancel stops it between
	                // tracks.
	                for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
	                    AudioItem track = activity.playlist.getItem(i);
	                    if(track != null) {
	                        String uri = track.uri;
	                        boolean isCurrentTrack = track.isSameAs(currentItem);
	                        if(activity.audioCacheService.isDownloaded(uri)) {
	                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	                            // A cached flag is cleared when caching is off or the file is
	                            // gone. An uncached DOWNLOADED item gets the flag back if caching
	                            // is on and the file exists, otherwise its state becomes NONE.
	                            if(cacheItem.cached) {
	                                if(!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
	                                    activity.audioCacheService.setFlag(uri, false);
	                                    update = true;
	                                }
	                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                if(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
	                                    activity.audioCacheService.setFlag(uri, true);
	                                } else {
	                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	                                }
	                                update = true;
	                            }

	                            CacheItem.CacheState cacheState = cacheItem.state;
	                            // QUEUED items start downloading when auto-download is on and the
	                            // track is downloadable and not live. A PLAYING or STREAMING mark
	                            // on anything but the service's current track becomes STOPPED.
	                            if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
	                                if(track.isDownloadable() && !track.type.isLiveStream()) {
	                                    activity.audioCacheService.download(track.uri);
	                                }
	                            } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
	                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
	                                update = true;
	                            }
	                        }

	                        // The current track's state follows the player: STREAMING or PLAYING
	                        // while playing, PAUSED while paused.
	                        if(isSamePlaylist && isCurrentTrack) {
	                            CacheItem.CacheState playingState;
	                            if(activity.audioService.isPlaying()) {
	                                if(activity.audioService.isStreaming()) {
	                                    playingState = CacheItem.CacheState.STREAMING;
	                                } else {
	                                    playingState = CacheItem.CacheState.PLAYING;
	                                }
	                            } else {
	                                if(!activity.audioService.isPaused()) {
	                                    // Neither playing nor paused: this track keeps the state
	                                    // set above.
	                                    continue;
	                                }
	                                playingState = CacheItem.CacheState.PAUSED;
	                            }
	                            activity.audioCacheService.setStatus(uri, playingState);
	                            update = true;
	                        }
	                    }
	                }
	            } else {
	                // Without a player only the cached flag and DOWNLOADED state are reconciled,
	                // by the same rules as above.
	                int trackCount = activity.playlist.size();
	                update = false;
	                for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
	                    AudioItem track = activity.playlist.getItem(i);
	                    if(track != null) {
	                        String uri = track.uri;
	                        if(activity.audioCacheService.isDownloaded(uri)) {
	                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	                            if(cacheItem.cached) {
	                                if(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
	                                    continue;
	                                }
	                                activity.audioCacheService.setFlag(uri, false);
	                            } else {
	                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	                                    continue;
	                                }
	                                if(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
	                                    activity.audioCacheService.setFlag(uri, true);
	                                } else {
	                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	                                }
	                            }
	                            update = true;
	                        }
	                    }
	                }
	            }
	        }
	
	        // Boxed because AsyncTask passes the result to onPostExecute as an Object.
	        return new Boolean(update);
	    }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something, was not cancelled, and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            if(!this.isCancelled() && update.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
	}
}
