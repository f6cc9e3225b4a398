/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, sending
 * commands as startService intents and reading live state through the binder reference. The list
 * is built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio257243_PlaylistManager, which takes the playlist through its static slot and answers with
 * local broadcasts. onStart binds the service and registers receivers, onStop undoes both, and the
 * connection callback reconciles playlists and runs the one-time autoplay. Per-track menu actions
 * show track info fetched by background tasks, share text, manage the cache or set ringtone sounds
 * after permission checks.
 */
package com.mivorio.dev661033.app964542;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import java.lang.ref.WeakReference;

/**
 * Receives row clicks and row context-menu requests from PlaylistAdapter and control-button clicks
 * through onClick; the row position doubles as the playlist index in every handler below.
 */
public class Radio257243 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the analytics event name from the lowercased activity type, giving "radio_event".
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Supplies the base activity with the parent class names listed in the activity_000_classes
     * string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is allowed only when the shared static ParentChecker reports the
     * "material" key reachable for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    /**
     * One private preferences file holds the persisted shuffle and repeat choices as enum names
     * under PLAYLIST_MODE and REPEAT_MODE, so they outlive the activity and getPlaylistMode can
     * read the shuffle choice back when the next playlist is built.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
     * be separate objects, then persists it; a null or empty message keeps the change silent,
     * which is how the options-menu items call it, while the shuffle indicator passes a toast
     * text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the playlist mode
        if (mPlaylist != null)
            mPlaylist.shuffleMode = shuffleMode;

        // Set the service playlist mode
        Playlist servicePlaylist = null;
        // The service may not be bound yet, and a bound service may hold no playlist; either case
        // just skips that update.
        if (mAudioService != null)
            servicePlaylist = mAudioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Save this as a preference.
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored as the enum constant name, for example SHUFFLE, so getPlaylistMode can
                // restore it with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread and returns once the value is
                // stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Mirrors setPlaylistMode for the repeat mode: the service is told through its setRepeatMode
     * method, the local playlist field is set directly, and the enum name is persisted under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (mAudioService != null)
            mAudioService.setRepeatMode(repeatMode);

        if (mPlaylist != null)
            mPlaylist.repeatMode = repeatMode;

        // Save this as a preference.
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast instance is kept and relabelled, so rapid taps on the shuffle or repeat indicators
     * update a single toast instead of queueing a new one per tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Builds the long-press menu for row id, using id as both the playlist index and the menu item
     * id so onContextItemSelected can map the choice back to a track, while the group id names the
     * action. Nothing is added for an index the playlist rejects. With the flag values set at
     * declaration, only track info and share are offered; the ringtone entry also needs a device
     * with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (mPlaylist != null && mPlaylist.isValidIndex(id)) {
            AudioItem item = mPlaylist.getItem(id);
            // A null item still gets a generic header but no track-info entry, since there would
            // be no item to describe.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_VIEWINFO, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (mRingtoneAllowed && isPhoneDevice())
                menu.add(GROUPID_RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (mNotificationAllowed)
                menu.add(GROUPID_NOTIFICATION, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (mAlarmAllowed)
                menu.add(GROUPID_ALARM, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (mShareAllowed)
                menu.add(GROUPID_SHARE, id, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the menu group id, treating the item id as the track index; an id of -1 and
     * unknown groups go to the base class, and any group handled here returns true even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            case GROUPID_VIEWINFO: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // mPendingItem must be set before showDialog, because onPrepareDialog for
                        // the wait dialog reads it to choose and start the metadata or stream-info
                        // task.
                        mPendingItem = audioItem;
                        showDialog(DIALOG_GETTINGTRACKINFO);
                    }
                }
            } break;

            // The three sound groups share one flow: with settings already writable the copy goes
            // ahead at once, otherwise requestWriteSettingsPermission stores the group and index
            // so onActivityResult can resume after the system settings screen returns.
            case GROUPID_RINGTONE: {
                if (mRingtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUPID_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(GROUPID_RINGTONE, id);
                    }
                }
            } break;

            case GROUPID_NOTIFICATION: {
                if (mNotificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUPID_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(GROUPID_NOTIFICATION, id);
                    }
                }
            } break;

            case GROUPID_ALARM: {
                if (mAlarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUPID_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(GROUPID_ALARM, id);
                    }
                }
            } break;

            case GROUPID_SHARE: {

                Intent i = null;

                // Sharing sends a plain-text ACTION_SEND intent with the now-playing text of the
                // chosen row, falling back to the app-name text when that text is empty; a missing
                // playlist or item shows an error toast and nothing is started.
                if (mShareAllowed) {

                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            String subject = buildNowPlayingText(audioItem);
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, subject);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (i != null)
                        startActivity(i);
                }
            } break;

            // Downloads a non-live track and starts playback when it is ready, by handing the
            // cache service a PendingIntent that wraps a play command carrying the index, player
            // type, playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // saved playlist.
            case GROUPID_STREAM: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // the system reuses a PendingIntent whose intent compares equal, extras
                        // ignored, and whose request code matches, which would let one track's
                        // play request replace another's.
                        int pendingId = IdGenerator.next();

                        // Local copies keep the playlist and title fixed while the intents are
                        // assembled.
                        Playlist playlist = mPlaylist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA, id);
                        playIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_RADIO);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257243_PlaylistManager.getPrefsName());

                        // A null or empty title is left out, so the receiving service sees no
                        // TITLE extra rather than a blank one.
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);

                        Intent loadPlaylistIntent = Radio257243_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // Create the pending intent that starts playback once the download is ready.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                        // A null PendingIntent aborts with a toast; the menu event still counts as
                        // handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is queued directly; otherwise
                        // an explicit intent starts AudioCacheService with autoplay on and the
                        // same play PendingIntent, so both paths carry the same play request.
                        if (mCacheService != null)
                            mCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                        else {
                            Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            downloadIntent.putExtra(AUTOPLAY_EXTRA, true);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            } break;

            // Same as the stream group without a play request: the track is only downloaded, with
            // autoplay off in the intent fallback. Live streams and items that are not
            // downloadable are ignored.
            case GROUPID_CACHE: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (mCacheService != null)
                            mCacheService.download(audioItem.uri);
                        else {
                            Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            downloadIntent.putExtra(AUTOPLAY_EXTRA, false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;

            // Cancelling needs the bound cache service; there is no intent fallback, so with the
            // service unbound the choice does nothing.
            case GROUPID_CANCEL: {
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null)
                        mCacheService.cancelDownload(audioItem.uri);
                }
            } break;

            // Play and resume share one path, so resuming goes through playTrack with that index
            // exactly like a fresh play.
            case GROUPID_PLAY:
            case GROUPID_RESUME: {
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;

            case GROUPID_PAUSE: {
                if (mAudioService != null && mPlaylist != null) {
                    // The command is sent only when the service holds this same playlist and the
                    // chosen row is its current track, so pausing some other row cannot pause
                    // unrelated audio.
                    boolean isOkay = mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(id);
                    if (isOkay) {
                        // Player type and autoplay are set on the service object before the intent
                        // is sent, since the pause intent carries no extras of its own.
                        mAudioService.playerType = PLAYER_TYPE_RADIO;
                        mAudioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                        startService(pauseIntent);
                    }
                }
            } break;

            // Stop follows the pause rule: same playlist and current row, otherwise nothing is
            // sent.
            case GROUPID_STOP: {
                if (mAudioService != null && mPlaylist != null) {
                    boolean isOkay = mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(id);
                    if (isOkay) {
                        mAudioService.playerType = PLAYER_TYPE_RADIO;
                        mAudioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(stopIntent);
                    }
                }
            } break;

            // Resets the saved position of a row: for the track the service is on, the service
            // position is reset as well as the cached progress; for any other row only the cached
            // progress is zeroed, and only when the cache service is bound. The adapter redraws
            // only if one of these happened.
            case GROUPID_RESET: {
                boolean refresh = false;
                if (mAudioService != null && mPlaylist != null) {
                    boolean isOkay = mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(id);
                    if (isOkay) {
                        mAudioService.playerType = PLAYER_TYPE_RADIO;
                        mAudioService.setAutoPlay(false);
                        mAudioService.resetPosition();
                        if (mCacheService != null)
                            mCacheService.setProgress(mPlaylist.getUri(id), 0);
                        refresh = true;
                    } else if (mCacheService != null) {
                        mCacheService.setProgress(mPlaylist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter wrapped = mRecyclerView.getAdapter();
                        if (wrapped != null)
                            wrapped.notifyDataSetChanged();
                    }
                }
            } break;

            // Deletes the cached copy of the row's track, directly through the bound cache service
            // or with an explicit delete intent when it is not bound.
            case GROUPID_DELETE: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null) {
                        if (mCacheService != null)
                            mCacheService.deleteCache(audioItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the playlist manager service to save mPlaylist to PLAYLIST_FILE_NAME; the intent
     * carries only the file name, so the playlist itself travels through the manager's static
     * current-playlist slot, which is filled before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.action.SAVE", null, this, Radio257243_PlaylistManager.class);
        savePlaylistIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILE_NAME);
        Radio257243_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(savePlaylistIntent);
    }

    /**
     * Inflates the options menu, then keeps share as a toolbar action or removes it, and keeps the
     * refresh item only while mRefreshNeeded holds. mRefreshItem is cached for
     * startRefreshProgress and stopRefreshProgress; if a refresh began before the menu existed,
     * mShowRefreshProgress is still set and the progress view starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (mShowShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (mRefreshNeeded) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mShowRefreshProgress)
				startRefreshProgress();
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes with its own three-argument overload, passed false.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items; anything left unhandled, including the shuffle items after they
     * take effect, falls through to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Builds the share text from the service when it has a track: the now-playing text,
            // unless it is the "no track" placeholder, wrapped in the listening-to string, then
            // the current item's uri if shareable. For example, now-playing "Song" and uri "u"
            // give the listening-to text for "Song", a space, then "u". Without a service track
            // the playlist's current item is described instead; with neither, the app name is
            // used.
            case R.id.share: {
                String subject = "";
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String subj = mAudioService.getNowPlayingText();
                    if (subj != null && subj.length() > 0 && ! subj.equals(getString(R.string.no_track)))
                        subject = getString(R.string.listening_to, subj);
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject = subject + currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(mPlaylist.getCurrentItem());
                }

                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(i);
            } break;

            // The visible scroll position is saved first, because re-expanding replaces the list
            // and refreshPlaylistView scrolls back to the saved index.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;

			// This stop is sent whatever playlist the service is playing, unlike the context-menu
			// stop.
			case R.id.stop:
				if (mAudioService != null) {
					Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(stopIntent);
				}
				break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            // The shuffle items change the mode silently and then report unhandled, so the base
            // class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257243_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reloads the content ad into the same layout used in onCreate once the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen: if the permission is now granted
     * and a ringtone request is pending, it resumes with the stored group and index; if not, the
     * pending request is dropped. The base class always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingRingtoneType != -1 && mPendingTrackIndex != -1)
                    setRingtoneWithPermission(mPendingRingtoneType, mPendingTrackIndex);
            } else {
                mPendingRingtoneType = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up views, restores saved fields, reads autoplay hints from the launching intent, then
     * either builds the playlist from resources at once or starts or waits for the playlist
     * manager; the audio service itself is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched here because onStart registers all three
        // receivers on it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257243_activity_title);

        // Swaps the controls stub to the radio layout; NO_ID lets the inflated root keep the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already cached and is wired to onClick;
        // updatePlayPauseButtons uses the same lazy lookup.
        if (mPlayButton == null)
            mPlayButton = (ImageButton)findViewById(R.id.play);
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);
        if (mPauseButton == null)
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);
        if (mStopButton == null)
            mStopButton = (ImageButton)findViewById(R.id.stop);
        if (mStopButton != null)
            mStopButton.setOnClickListener(this);

        boolean gettingTrackInfo = false;

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when only the rows' contents
        // change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // -1 means no app name resource yet.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores what onSaveInstanceState wrote under the same keys; a saved pending item
            // means an info fetch was interrupted, so gettingTrackInfo is forced true and, like a
            // visible info dialog, makes the playlist load below pass a max age of 0.
            mShowingTrackInfo = gettingTrackInfo;
            mLastHtml = savedInstanceState.getString("LastBad7Html");
            mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingItem != null)
                gettingTrackInfo = true;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed back into the title view, which setTrackTitle
            // looks up on demand.
            if (mStatusText != null)
                setTrackTitle(mStatusText);

            mShowRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mRefreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we were passed a track to play
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The requested autoplay track is read only on a fresh start, so recreation after a
            // rotation does not replay it; -1 means none.
            mAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Default autoplay of track 0 applies only to a fresh start that did not come from the
        // notification; refreshPlaylistView or onAudioServiceStarted consumes it.
        mShouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the playlist is being loaded right now, wait for the loaded broadcast instead
        if (!Radio257243_PlaylistManager.isLoading(this)) {

            // When the manager is not loading, an expandable playlist is requested from it with
            // MAX_PLAYLIST_AGE, or 0 while track info is showing or being fetched; a fixed
            // playlist is built here synchronously from the four resource arrays with the
            // persisted shuffle mode, repeat off and the class name as id, the same settings
            // expandPlaylist uses.
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio257243_track_types, R.array.Radio257243_track_files);
            if (mPlaylistExpandable) {
                mRefreshNeeded = true;
                loadPlaylistWithMaxAge(!mShowingTrackInfo && !gettingTrackInfo ? MAX_PLAYLIST_AGE : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257243_track_files, R.array.Radio257243_track_titles, R.array.Radio257243_track_descriptions, R.array.Radio257243_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                mPlaylist = resourceExpander.build();
                refreshPlaylistView();
            }

        } else {
            // A load is already running, so the result arrives as a PLAYLIST_LOADED broadcast;
            // only a fresh start recomputes the refresh flags, since a recreated instance restored
            // them above, and a running expansion shows the progress view at once.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio257243_track_types, R.array.Radio257243_track_files);
                mRefreshNeeded = mPlaylistExpandable;
			}

			if (Radio257243_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
        }

        // Set the volume control stream so that it sticks while we're going to and from
        // different pages.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The display rotation at creation is kept in mCurrentRotation.
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null)
            mCurrentRotation = display.getRotation();

        // Passing -1 makes applyToolbarTheme take its colours from the toolbar theme instead of a
        // swatch.
        applyToolbarTheme(-1);
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed according to the
     * manager's recorded status: EXPANDED triggers a new expansion, SAVED a load bounded by
     * MAX_PLAYLIST_AGE, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
	    super.onRestart();

	    if (mPlaylistExpandable) {
		    AdManager.refresh();

		    PlaylistStatus currentStatus = Radio257243_PlaylistManager.readStatus(this);
		    if (currentStatus == PlaylistStatus.EXPANDED)
			    expandPlaylist();
		    else if (currentStatus == PlaylistStatus.SAVED)
			    loadPlaylistWithMaxAge(MAX_PLAYLIST_AGE);
	    }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
	    super.onResume();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the status text under the keys
     * onCreate reads back. mLastHtml is kept so a stream that already returned no info is not
     * fetched again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mPendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", mPendingItem);
        savedInstanceState.putString("LastBad7Html", mLastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scroller = mTrackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                mTrackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", mShowRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", mRefreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Reads the player type preference, binds to AudioService unless already bound or binding, and
     * registers the audio, ringtone and playlist receivers on the local broadcast manager.
     */
    @Override
    protected void onStart() {
	    super.onStart();
	    mPlayerMode = PodcastPreferences.getPlayerType(this);

	    // The two flags stop a second bind while the first connection is pending; onStop clears
	    // both after unbinding so the next onStart binds again. BIND_AUTO_CREATE creates the
	    // service if needed, and mConnection then sets mAudioService and calls
	    // onAudioServiceStarted.
	    if (!mServiceBound && !mServiceBinding) {
			mServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_RADIO);
            bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations pair one to one across start and stop.
        if (mAudioReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOWPLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null)
                mBroadcastManager.registerReceiver(mAudioReceiver, filter);
        }

        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null)
                mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
        }

        if (mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null)
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
        }

        // On the first start mAudioService is still null and this does nothing; the connection
        // callback refreshes the UI once the bind completes.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters each receiver and drops cached views.
     */
    @Override
    protected void onStop() {
	    super.onStop();

	    if (mPlaylistExpandable && !Radio257243_PlaylistManager.isSavingOrExpanding(this))
		    savePlaylist();

	    if (mCacheTask != null) {
		    mCacheTask.cancel(true);
		    mCacheTask = null;
	    }

        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }

        if (mAudioReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }

        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // Make sure we don't update views while we're not seeing them to save CPU
        mTrackTitle = null;
        // With mSeekBar null, mProgressUpdater and the position broadcast update only the time
        // text; the Stopped state looks the seek bar up again.
        mSeekBar = null;

        // Hide progress bar
        stopRefreshProgress();
    }

    /**
     * Stores the scroll position and playback state in the activity's preferences on each pause;
     * refreshPlaylistView reads the position back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Since we know we're pausing, we won't be retaining our configuration here
        mRetainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We know we're retaining our configuration
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info task and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {

	    if (mPendingTask != null) {
		    mPendingTask.cancel(true);
		    mPendingTask = null;
	    }

	    mPendingItem = null;

	    mAudioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Formats a track for sharing: the title with artist, album and year in parentheses, then the
     * uri when shareable, all wrapped in the listening-to string. For example, title "Song",
     * artist "A" and album "B" give "Song (A, B)"; with no title a non-empty uri is used alone; a
     * null item gives the listening-to string around an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details are joined by ", " in artist, album, year order, skipping empty ones;
				// the title stands alone when all three are empty.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = name + " (";

					if (hasArtist) {
						nowPlaying = nowPlaying + artist;

						if (hasAlbum)
							nowPlaying = nowPlaying + ", " + album;

						if (hasYear)
							nowPlaying = nowPlaying + ", " + year;
					}
					else {
						if (hasAlbum) {
							nowPlaying = nowPlaying + album;
							if (hasYear)
								nowPlaying = nowPlaying + ", " + year;
						}
						else if (hasYear)
							nowPlaying = nowPlaying + year;
					}

					nowPlaying = nowPlaying + ")";
				} else
					nowPlaying = name;

				// A space separates the text from the appended uri.
				if (item.hasShareableUri()) {
					String url = item.uri;

					if (nowPlaying.length() > 0)
						nowPlaying = nowPlaying + " ";
					nowPlaying = nowPlaying + url;
				}
			} else {
	            String url = item.uri;
	            if (url != null && url.length() > 0)
		            nowPlaying = item.uri;
            }
        }

	    return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Creates each of the two managed dialogs once; the system caches the instance and
     * onPrepareDialog refreshes its contents on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO:
                // The inflated view is kept in mTrackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears mShowingTrackInfo, so
                                // onSaveInstanceState stops recording it and onPrepareDialog skips
                                // filling it.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate wait dialog shown while track info is fetched; cancelling it while a
            // task runs stops the task, drops the pending item and discards the cached dialog
            // through removeDialog.
            case DIALOG_GETTINGTRACKINFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mPendingTask != null) {
							mPendingTask.cancel(true);
							mPendingTask = null;
							mPendingItem = null;
							removeDialog(DIALOG_GETTINGTRACKINFO);
						}
					}
				});
				return dlg;
			}

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialogs each time they are shown. The info view shows the title, with a
     * placeholder when empty, and toggles five optional sections, each made of a heading, a line
     * view and a text, all three visible only when the text is non-empty. The wait dialog instead
     * starts the fetch for mPendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String s;
        TextView tv;

        switch(id) {
            case DIALOG_TRACKINFO:
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    tv = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        s = mTrackInfoTitle;
                        if (s == null || s.length() == 0)
                            s = getString(R.string.track_has_no_title);
                        tv.setText(s);
                    }
                    View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = mTrackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)mTrackInfoView.findViewById(R.id.artist_text);

                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(mTrackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)mTrackInfoView.findViewById(R.id.album_text);

                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(mTrackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)mTrackInfoView.findViewById(R.id.year_text);

                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(mTrackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);

                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(mTrackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)mTrackInfoView.findViewById(R.id.description_text);

                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(mTrackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after this
                            // method has set the text, so a restored dialog returns to the stored
                            // offset.
                            final ScrollView scroller = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTINGTRACKINFO: {
				// Live streams are queried only when their uri differs from mLastHtml, the last
				// stream that gave no info; a repeat request shows empty info at once. Other items
				// read metadata either from a bundled asset or from the remote uri. Each started
				// task is kept in mPendingTask so the cancel paths can stop it.
				AudioItem item = mPendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							mPendingItem = item;
							StreamInfoCallback callback = new StreamInfoCallback(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							mPendingTask = task;
							task.execute(new String[] {
								item.uri
							});
						} else
							showTrackInfo(item, StreamInfo.empty());
					} else {
						mPendingItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);

						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							mPendingTask = task;
							try {
								String url = item.uri;
								String folder = mPlaylist != null ? mPlaylist.folder : null;
								// Assets are opened relative to the playlist folder. For example,
								// folder "audio" and url "a.mp3" give "audio/a.mp3"; an empty or
								// null folder, or no playlist yet, uses the url as is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

								task.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path)
								});
							} catch (IOException ex) {
								// If the asset cannot be opened, the pending state is cleared and
								// the wait dialog is removed from a posted runnable, after the
								// current preparation returns.
								ex.printStackTrace();
								mPendingTask = null;
								mPendingItem = null;
								if (mMainHandler != null)
									mMainHandler.post(new AssetErrorRunnable(this, item));
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(callback);
							mPendingTask = task;
							task.execute(new String[] {
								item.uri
							});
						}
					}
				} else {
					// Get rid of this waiting dialog box
					if (mMainHandler != null)
						mMainHandler.post(new NoItemRunnable(this));
				}
				break;
			}
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE_NAME, passing maxAge in milliseconds; the
     * outcome comes back as a broadcast, and the NOT_LOADED branch of PlaylistManagerReceiver
     * falls back to expandPlaylist.
     */
    void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.action.LOAD", null, this, Radio257243_PlaylistManager.class);
        loadPlaylistIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILE_NAME);
        loadPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Starts a rebuild of the playlist from resource arrays in the manager service: a fresh
     * playlist with the persisted shuffle mode, repeat off and the class name as id goes into the
     * manager's static slot, and the intent passes the four array ids, the file name and a request
     * to save afterwards. The progress view runs until an EXPANDED broadcast, an ERROR_EXPANDING
     * status or onStop stops it.
     */
    private void expandPlaylist() {
	    Intent expandPlaylistIntent = new Intent("com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257243_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257243_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257243_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257243_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257243_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257243_track_types);

        expandPlaylistIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILE_NAME);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        startRefreshProgress();
    }

    /**
     * Shows mPlaylist in the list, scrolls to the saved position and performs any pending
     * autoplay. The adapter is created on the first call and only given the new playlist on later
     * calls.
     */
    private void refreshPlaylistView() {
		if (mRecyclerView == null)
			return;

		RecyclerView.Adapter wrapped = mRecyclerView.getAdapter();
		if (wrapped == null)
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio257243));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)wrapped;
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

		// Restore the position we were last at
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 when nothing was saved yet.
			int listIndex = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null)
				mLayoutManager.scrollToPosition(listIndex);
		}

		// Start playback if requested
		if (mPlaylist != null && mAudioService != null) {
			// Autoplay plays only if the service is stopped, or paused on a different playlist. An
			// explicit track is consumed even if it did not play; default track 0 is tried only
			// while mShouldAutoPlay holds. Without a bound service none of this runs, and
			// onAudioServiceStarted performs the autoplay later.
			if (mAutoPlayTrack >= 0) {
				boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist))
					playTrack(mAutoPlayTrack);

				mAutoPlayTrack = -1;
			} else {
				if (!mShouldAutoPlay)
					return;

				boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}
			// Clearing the flag here means a later call, such as after a new expansion, does not
			// start track 0 again.
			mShouldAutoPlay = false;
		}
	}

    /**
     * Stores the first fully visible row as listIndex, with -1 (no row fully visible) stored as 0,
     * plus the playlist's playback state name and current index, in the activity's own
     * preferences.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {
            int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Refreshes title, elapsed time and buttons, but only while the service holds this playlist.
     * The title is filled only when no title view is cached, which is after onStop or playTrack
     * cleared it, so a title set by a broadcast is not overwritten. A position of -1 shows "0:00";
     * while playing, mProgressUpdater is scheduled SAMPLE_RATE milliseconds ahead on the time
     * view.
     */
    private void updateNowPlayingUi() {
        if (mAudioService != null && isPlayingCurrentPlaylist()) {
            if (mAudioService.hasTrack()) {
	            if (mTrackTitle == null)
		            setTrackTitle(mAudioService.getNowPlayingText());

	            int msec = mAudioService.getPosition();
                setTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");

                if (mAudioService.isPlaying() && mTimeCurrentView != null)
                    mTimeCurrentView.postDelayed(mProgressUpdater, SAMPLE_RATE);
            } else {
	            setTimeText("0:00");
            }

            updatePlayPauseButtons(mAudioService.isPlaying());
        }
    }

    /**
     * Removes the wait dialog and cancels any task when there was no item to describe. It holds
     * the activity weakly, so a posted runnable does not keep a finished activity reachable, and
     * does nothing once it has been collected.
     */
    private static class NoItemRunnable implements Runnable {
	    NoItemRunnable(Radio257243 activity) {
		    mActivity = new WeakReference<>(activity);
	    }
        WeakReference<Radio257243> mActivity;

        @Override
        public void run() {
	        Radio257243 activity = mActivity.get();
	        if (activity != null) {
		        activity.removeDialog(DIALOG_GETTINGTRACKINFO);
		        if (activity.mPendingTask != null) {
			        activity.mPendingTask.cancel(true);
			        activity.mPendingTask = null;
		        }
	        }
        }
    }

    /**
     * Removes the wait dialog after an asset failed to open; like NoItemRunnable it holds the
     * activity weakly and skips the work once it is gone.
     */
    private static class AssetErrorRunnable implements Runnable {
	    AssetErrorRunnable(Radio257243 activity, AudioItem item) {
		    mActivity = new WeakReference<>(activity);
		    mItem = new WeakReference<>(item);
	    }
        WeakReference<Radio257243> mActivity;
        WeakReference<AudioItem> mItem;

        @Override
        public void run() {
	        Radio257243 activity = mActivity.get();
	        if (activity != null)
		        activity.removeDialog(DIALOG_GETTINGTRACKINFO);
        }
    }

    /**
     * Results that arrive cancelled, or after the item or activity is gone, are dropped. A result
     * that isn't a StreamInfo is shown as empty info.
     */
    private static class MetadataCallback implements TrackInfoTaskListener {
	    WeakReference<Radio257243> mActivity;
	    WeakReference<AudioItem> mItem;

	    MetadataCallback(Radio257243 activity, AudioItem item) {
		    mActivity = new WeakReference<>(activity);
		    mItem = new WeakReference<>(item);
	    }

	    /**
	     * Task results arrive here and are treated as not cancelled.
	     */
	    @Override
	    public void onTrackInfo(StreamInfo result) {
		    onUpdateComplete(result, false);
	    }

	    public void onUpdateComplete(Object result, boolean wasCancelled) {
		    Radio257243 activity = mActivity.get();
		    if (activity != null) {
			    AudioItem item = mItem.get();
			    if (!wasCancelled && item != null) {
				    if (result instanceof StreamInfo)
					    activity.showTrackInfo(item, (StreamInfo) result);
				    else
					    activity.showTrackInfo(item, StreamInfo.empty());
			    }
		    }
	    }
    }

	/**
	 * Handles live-stream info like MetadataCallback, but a result that is not a StreamInfo also
	 * records the stream uri in mLastHtml, so isNewHtml turns down the next request for that same
	 * stream until another stream replaces the record.
	 */
	private static class StreamInfoCallback implements TrackInfoTaskListener {
		WeakReference<Radio257243> mActivity;
		WeakReference<AudioItem> mItem;

		StreamInfoCallback(Radio257243 activity, AudioItem item) {
			mActivity = new WeakReference<>(activity);
			mItem = new WeakReference<>(item);
		}

		@Override
		public void onTrackInfo(StreamInfo result) {
			onUpdateComplete(result, false);
		}

		public void onUpdateComplete(Object result, boolean wasCancelled) {
			Radio257243 activity = mActivity.get();
			if (activity != null) {
				AudioItem item = mItem.get();
				if (!wasCancelled && item != null) {
					if (result instanceof StreamInfo) {
						activity.showTrackInfo(item, (StreamInfo) result);
					} else {
						// Remember the stream that gave no info so it isn't fetched again
						activity.mLastHtml = item.uri;
						activity.showTrackInfo(item, StreamInfo.empty());
					}
				}
			}
		}
	}

    /**
     * Delivers fetched info to the UI: pending state is cleared on the calling thread, and the
     * dialog work is posted to mMainHandler so it runs on the thread that created the handler
     * whatever thread the callback uses.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
	    mPendingTask = null;
	    mPendingItem = null;
	    if (mMainHandler != null) {
		    mMainHandler.post(new Runnable() {
			    @Override
			    public void run() {

				    removeDialog(DIALOG_GETTINGTRACKINFO);

					String shoutcast;
					// The comparison with StreamInfo.empty() uses !=, so only the object empty()
					// returns counts as no info. With info, the title becomes the item title, two
					// line separators and the song title when one exists, and the shoutcast text
					// lists status, current and unique listeners, peak, maximum and bitrate on
					// separate lines.
					if (info != null && info != StreamInfo.empty()) {
					    String lineSeparator = System.getProperty("line.separator");

					    if (info.getSongTitle().length() > 0)
						    mTrackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
					    else
						    mTrackInfoTitle = item.title;

					    shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
					    shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
					    shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
					    shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
					    shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
				    } else {
				        mTrackInfoTitle = item.title;
				        shoutcast = "";
				    }

					// Artist, album and year are cleared, the description comes from the item and
					// scrolling restarts at the top. mShowingTrackInfo is set before showDialog
					// because onPrepareDialog fills the view only while it is true.
					mTrackInfoShoutcast = shoutcast;
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = item.description;
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);

                    isNewHtml(item.uri);
			    }
		    });
		}
    }

    /**
     * True for a non-null uri that differs from the last stream with no info; for example, with
     * mLastHtml "s", "s" gives false and "t" gives true, and null always gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(mLastHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service maps it to.
     */
    private boolean cacheFileExists(String path) {
        return mCacheService != null && path != null && path.length() > 0
                && new File(mCacheService.getCachePath(path)).exists();
    }

    /**
     * Reconciles the cache record of each playlist row with the files on disk and with playback in
     * the service, in the background; onPostExecute redraws the list when a record changed and the
     * task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio257243 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (isCancelled() || !changed)
                return;

            if (activity.mRecyclerView != null) {
                RecyclerView.Adapter wrapped = activity.mRecyclerView.getAdapter();
                if (wrapped != null)
                    wrapped.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.mPlaylist == null || activity.mCacheService == null)
                return new Boolean(changed);

			// Both settings are read once per run, so a change made during a run takes effect on
			// the next sync.
			boolean cacheEnabled = CacheSettings.isCacheEnabled();

			boolean downloadQueued = CacheSettings.isDownloadEnabled();

			if (activity.mAudioService != null) {
                boolean isSamePlaylist = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());

                // When the service plays another playlist, rows are compared against
                // AudioItem.empty() rather than the service's track.
                AudioItem currentItem = isSamePlaylist
						? activity.mAudioService.getCurrentItem()
						: AudioItem.empty();

                int count = activity.mPlaylist.size();
                // The loop also stops as soon as the task is cancelled.
                for (int n = 0; n < count && !isCancelled(); ++n) {
                    AudioItem item = activity.mPlaylist.getItem(n);
                    if (item == null)
                        continue;

                    String url = item.uri;

                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (activity.mCacheService.isDownloaded(url)) {
                        CacheItem cache = activity.mCacheService.getCacheItem(url);

                        // A record flagged as cached loses the flag when caching is disabled or
                        // its file is missing; a DOWNLOADED record without the flag gains it if
                        // the file exists and otherwise falls back to NONE. Each such flag or
                        // status change marks the list changed.
                        if (cache.cached) {
                            if (!(cacheEnabled && activity.cacheFileExists(cache.fileName))) {
                                activity.mCacheService.setFlag(url, false);
                                changed = true;
                            }
                        } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.cacheFileExists(cache.fileName))
                                activity.mCacheService.setFlag(url, true);
                            else
                                activity.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        CacheItem.CacheState state = cache.state;

                        // Queued downloads resume when downloading is enabled and the track is
                        // downloadable and not live; a row still marked PLAYING or STREAMING that
                        // is not the service's current track is reset to STOPPED.
                        if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.mCacheService.download(item.uri);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isSamePlaylist || !isCurrentItem)) {
                            activity.mCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The service's current row mirrors its state: STREAMING or PLAYING while
                    // playing, PAUSED while paused; any other state is left alone.
                    if (isSamePlaylist && isCurrentItem) {
                        CacheItem.CacheState status;

                        if (activity.mAudioService.isPlaying()) {
                            if (activity.mAudioService.isStreaming())
                                status = CacheItem.CacheState.STREAMING;
                            else
                                status = CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.mAudioService.isPaused()) {
                            status = CacheItem.CacheState.PAUSED;
                        } else {
                            // Stopped will get updated when we get a track changed or error message.
                            continue;
                        }

                        activity.mCacheService.setStatus(url, status);
                        changed = true;
                    }
                }
            } else {
                // Without a service only the cached flag is reconciled, by the same rules as
                // above; playback states are not touched.
                int count = activity.mPlaylist.size();
                for (int n = 0; n < count && !isCancelled(); ++n) {
                    AudioItem item = activity.mPlaylist.getItem(n);
                    if (item == null)
                        continue;

                    String url = item.uri;

                    if (!activity.mCacheService.isDownloaded(url))
                        continue;

                    CacheItem cache = activity.mCacheService.getCacheItem(url);

                    if (cache.cached) {
                        if (cacheEnabled && activity.cacheFileExists(cache.fileName))
                            continue;

                        activity.mCacheService.setFlag(url, false);
                    } else {
                        if (cache.state != CacheItem.CacheState.DOWNLOADED)
                            continue;

                        if (cacheEnabled && activity.cacheFileExists(cache.fileName))
                            activity.mCacheService.setFlag(url, true);
                        else
                            activity.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                }
            }

            return new Boolean(changed);
        }
    }

	/**
	 * Stores the text in mStatusText, which onSaveInstanceState keeps, even when the title view is
	 * not found yet, and shows it when the view exists.
	 */
	void setTrackTitle(String title) {
		mStatusText = title;

        if (mTrackTitle == null)
            mTrackTitle = (TextView)findViewById(R.id.track_title);
        if (mTrackTitle != null)
			mTrackTitle.setText(title);
	}

	/**
	 * Records the pending group and index, then checks storage permission: if missing, a rationale
	 * dialog or a direct request follows, using the group id as request code so
	 * onRequestPermissionsResult can pick the sound type; if granted, the group maps to a
	 * RingtoneManager type and the pending request is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int id) {
		mPendingRingtoneType = requestCode;
		mPendingTrackIndex = id;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// We should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Positive asks the system for the permission with the stored group as request
				// code; negative, any other button and cancelling all drop the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions(Radio257243.this, permissions, mPendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								mPendingRingtoneType = -1;
								mPendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingRingtoneType = -1;
						mPendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		} else {
			// Group ids 1 to 3 map to the ringtone, notification and alarm types; any other value
			// copies nothing but still clears the pending request.
			switch (requestCode) {
                case GROUPID_RINGTONE:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUPID_NOTIFICATION:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUPID_ALARM:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPendingRingtoneType = -1;
			mPendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone, notification and alarm groups; the copy runs only if
	 * the first result is granted, using the stored track index. Other codes go to the base class.
	 * The pending request is cleared in every case, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case GROUPID_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case GROUPID_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case GROUPID_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		mPendingRingtoneType = -1;
		mPendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending group and index, then asks the user before opening the system screen
	 * where this package may be allowed to change settings; that screen is started for
	 * REQUEST_WRITE_SETTINGS so onActivityResult can resume. Declining or cancelling drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int id) {
		mPendingRingtoneType = requestCode;
		mPendingTrackIndex = id;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						mPendingRingtoneType = -1;
						mPendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingRingtoneType = -1;
				mPendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Below API level M no runtime grant is needed to write system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Hands a track to SetRingtoneService to be used as a ringtone, notification or alarm sound.
	 * Checks run in this order, each ending with a toast: external storage must be mounted, a
	 * playlist must exist, the index must be valid (an index of -1 fails here), the track must not
	 * be a live stream, and a ringtone needs telephony.
	 */
	void setRingtoneFromItem(int index, int ringtoneType) {

		// check if external storage is mounted
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (mPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = mPlaylist.isValidIndex(index)
				? mPlaylist.getItem(index)
				: null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Let's do the copy in the background
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		// The service gets the item, the playlist folder it lives under and the sound type.
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Names a sound type for the error toasts; any value other than the three RingtoneManager
	 * types throws, and each caller passes one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		String msg = null;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
					msg = getString(R.string.ringtone);
				} break;

			case RingtoneManager.TYPE_NOTIFICATION: {
					msg = getString(R.string.notification_sound);
				} break;

			case RingtoneManager.TYPE_ALARM: {
					msg = getString(R.string.alarm_sound);
				} break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return msg;
	}

	/**
	 * Runs once the service is bound: refreshes the UI, blinks the time if the service is paused
	 * on this playlist, then reconciles playlists. If the service holds a non-empty playlist that
	 * isSameAs ours, that object replaces mPlaylist and the adapter's list, so both share one
	 * current index and state. If it holds none or an empty one, ours is handed over. A different
	 * non-empty playlist is left alone.
	 */
	private void onAudioServiceStarted() {
		updateNowPlayingUi();
		if (mAudioService != null && isPlayingCurrentPlaylist()
				&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
			if (mBlinkHandler != null)
				mBlinkHandler.start();
		}

		if (mPlaylist != null && mAudioService != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (mPlaylist.isSameAs(servicePlaylist)) {
					mPlaylist = servicePlaylist;
					mAudioService.playerType = PLAYER_TYPE_RADIO;
					mAudioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
				}
			} else {
				// The service has no tracks yet, give it ours
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.playerType = PLAYER_TYPE_RADIO;
				mAudioService.setAutoPlay(false);
			}

			// An explicit track from the launching intent wins over the default autoplay of track
			// 0. Both are consumed so a reconnect doesn't restart playback. As in refreshPlaylistView,
			// it plays only when the service is stopped, or paused on a different playlist.
			boolean canAutoPlay = mAudioService.isStopped() || (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()));
			if (mAutoPlayTrack >= 0) {
				if (canAutoPlay)
					playTrack(mAutoPlayTrack);
				// Only play once!
				mAutoPlayTrack = -1;
				mShouldAutoPlay = false;
				return;
			}

			if (mShouldAutoPlay) {
				if (canAutoPlay)
					playTrack(0);
				mShouldAutoPlay = false;
			}
		}
	}

	/**
	 * Plays row id: the playlist's current index is set first, the item is taken from the adapter,
	 * and when both the item and the service exist the playlist goes to the service followed by a
	 * play intent with the index. mTrackTitle is cleared so updateNowPlayingUi re-reads the
	 * now-playing text.
	 */
	private void playTrack(int id) {
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(id);

		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem(id)
				: null;

		if (item != null && mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = PLAYER_TYPE_RADIO;
			mAudioService.setAutoPlay(false);

			Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			playIntent.putExtra(TRACK_INDEX_EXTRA, id);
			startService(playIntent);

			mTrackTitle = null;

			// If the connection was dropped, the service is bound again with the play intent and
			// the UI waits for onServiceConnected.
			if (!mServiceBound) {
				mServiceBinding = true;
				bindService(playIntent, mConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise sets
	 * mShowRefreshProgress so onCreateOptionsMenu starts it, and the flag is saved across
	 * recreation.
	 */
	private void startRefreshProgress() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
			mShowRefreshProgress = false;
		} else
			mShowRefreshProgress = true;
	}

	/**
	 * Collapses the action view if present and clears the deferred request, so a later menu
	 * creation does not restart it.
	 */
	private void stopRefreshProgress() {
		if (mRefreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
		mShowRefreshProgress = false;
	}

	/**
	 * Routes the control buttons. Previous and next go to the service only while it holds this
	 * playlist; otherwise they move the local index and redraw the list, or show a toast when
	 * there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		switch (v.getId()) {
            case R.id.play:
                if (mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = PLAYER_TYPE_RADIO;

					Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					// Play starts the playlist's current index, or index 0 when there is no
					// playlist.
					int playlistIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
					playIntent.putExtra(TRACK_INDEX_EXTRA, playlistIndex);
					playIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_RADIO);
					startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (mAudioService != null) {
	                Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
	                startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
		            Intent prevIntent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
		            startService(prevIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
					RecyclerView.Adapter wrapped = mRecyclerView.getAdapter();
	                if (wrapped != null)
	                    wrapped.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
		            startService(nextIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter wrapped = mRecyclerView.getAdapter();
	                if (wrapped != null)
		                wrapped.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles the persisted mode and announces the new state in
                // a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the
            // playlist's mode, or OFF when there is no playlist or mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = mPlaylist != null && mPlaylist.repeatMode != null
                        ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED take the manager's current playlist,
	 * force repeat off and the persisted shuffle, sync it with the service, redraw the list and
	 * hand it to the service when it held the old one. LOADED also saves the playlist back and
	 * restarts the paused blink; EXPANDED stops the progress view even when no playlist came back.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (PLAYLIST_LOADED_ACTION.equals(action))
		    {
                // Computed before mPlaylist is replaced: true when the service is bound and either
                // has no playlist or holds one that isSameAs the old mPlaylist.
                boolean isSamePlaylist = mAudioService != null
		                && (mAudioService.getPlaylist() == null ||
                            mAudioService.getPlaylist().isSameAs(mPlaylist));

			    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

			    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			    Playlist newPlaylist = Radio257243_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					// syncPlaylistWithService may move the new list's current index to the
					// service's track, so this runs before refreshPlaylistView draws the list.
					syncPlaylistWithService(mPlaylist);

					refreshPlaylistView();
					savePlaylist();

					if (isSamePlaylist) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = PLAYER_TYPE_RADIO;
					}

					updateNowPlayingUi();
					if (mAudioService != null && isPlayingCurrentPlaylist()
							&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
						if (mBlinkHandler != null)
							mBlinkHandler.start();
					}
				}
		    }
		    else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
		    {
                // Expand the playlist
                expandPlaylist();
		    }
		    else if (PLAYLIST_EXPANDED_ACTION.equals(action))
		    {
                boolean isSamePlaylist = mAudioService != null
		                && (mAudioService.getPlaylist() == null ||
                            mAudioService.getPlaylist().isSameAs(mPlaylist));

			    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

			    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			    Playlist newPlaylist = Radio257243_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncPlaylistWithService(mPlaylist);

					refreshPlaylistView();

					if (isSamePlaylist) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				stopRefreshProgress();
		    }
		    else if (PLAYLIST_SAVED_ACTION.equals(action))
		    {
		        // nothing to do
            }
		    else if (PLAYLIST_ERROR_ACTION.equals(action))
		    {
			    // The extra information gives us some details on why the playlist failed
			    String str = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
			    // The status name is parsed with valueOf, so an unknown name throws; only
			    // ERROR_EXPANDING changes the UI.
			    if (str != null)
			    {
				    PlaylistStatus status = PlaylistStatus.valueOf(str);
				    switch (status)
				    {
					    case ERROR_SAVING:
					    case ERROR_LOADING:
						    break;
					    case ERROR_EXPANDING:
							// the playlist could not be expanded, stop showing the progress element
                            stopRefreshProgress();
						    break;
					    default:
						    break;
				    }
			    }
		    }
	    }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (!RINGTONE_SET_ACTION.equals(action)) {
			    RINGTONE_ERROR_ACTION.equals(action);
		    }
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Reacts to AudioService broadcasts, ignoring every one of them unless the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if (ACTION_STATE_CHANGED.equals(action)) {
                String str = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // The state name is parsed with valueOf, so a missing or unknown STATE extra
                // throws.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(str);
                switch (status) {
                    // Preparing shows the new title, the pause button and a zeroed seek bar and
                    // time, and stops the blink with the time left visible.
                    case Preparing:
                        if (mAudioService != null)
                            setTrackTitle(mAudioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (mBlinkHandler != null && mTimeCurrentView != null) {
                            mBlinkHandler.stop();
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets like Preparing but shows the play button, and blanks any
                    // title except the "no track" placeholder.
                    case Stopped:
                        if (mSeekBar == null)
                            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (mBlinkHandler != null && mTimeCurrentView != null) {
                            mBlinkHandler.stop();
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Keep the "no track" text, clear anything else
                        if (mStatusText != null && ! mStatusText.equals(getString(R.string.no_track))) {
                            // For example, "Song" becomes "", while the no_track text stays as it
                            // is.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (mBlinkHandler != null && mTimeCurrentView != null) {
                            mBlinkHandler.stop();
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the time text through mBlinkHandler.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinkHandler != null) {
                            mBlinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws all rows.
                RecyclerView.Adapter wrapped = mRecyclerView.getAdapter();
                if (wrapped != null)
                    wrapped.notifyDataSetChanged();
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
		    {
                // The position extra is in milliseconds, 0 when missing, and is used directly as
                // seek-bar progress.
                if (mSeekBar != null) {
                    int msec = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    mSeekBar.setProgress(msec);
                    setTimeText(TimeFormatter.format(msec));
                }
                else {
                    int msec = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    setTimeText(TimeFormatter.format(msec));
                }
            }
            else if (ACTION_NOWPLAYING_TEXT_CHANGED.equals(action))
            {
                // An empty text becomes the "no track" placeholder; while the service is stopped
                // and a real title is shown, the new text is replaced by "" so a stopped player
                // shows no stale title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // if empty, put in a default string
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (mAudioService != null
                        && mAudioService.getState() == AudioService.PlaybackState.Stopped
                        && mStatusText != null && ! mStatusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {}
            else if (ACTION_ERROR.equals(action)) {
                // An error replaces the title with its message; a null message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
	    }
	}

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {

        // -1 indicates that the position is invalid
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * True only while the service is bound and holds a playlist that isSameAs mPlaylist; the audio
	 * receiver and updateNowPlayingUi key on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
	}

	/**
	 * Prepares a newly loaded playlist for the service. When the service's playlist isSameAs it
	 * but does not match in content, the service's track is located in the new list: its own index
	 * if that still holds the service's current item, otherwise a search by item and then by uri;
	 * a valid result becomes the current index. A service playlist that is not the same playlist
	 * returns early, leaving the service untouched.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
                // Playlist.ensureInitialized runs before matches is evaluated.
                Playlist.ensureInitialized();
				if (!servicePlaylist.matches(mPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist))
						return;

					// Select the track the service is playing in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), mAudioService.getCurrentItem())) {
						AudioItem item = mAudioService.getCurrentItem();
						if (item != null) {
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1)
                                currentIndex = playlist.indexOfUri(item.uri);
						} else
							currentIndex = -1;
					}

					if (playlist.isValidIndex(currentIndex))
						playlist.setCurrentIndex(currentIndex);
				}

				// Sync playback state with the service
				playlist.playbackState = mAudioService.getState();
			}

            // Reached when the service has no playlist or one that isSameAs this one; either way
            // it now holds the new object.
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Resolves the shuffle mode: a stored preference wins, then the activity's playlist, then the
	 * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffle = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", null);
			if (mode != null)
				shuffle = Playlist.ShuffleMode.valueOf(mode);
		}

		if (shuffle == null) {
			if (mPlaylist != null)
				return mPlaylist.shuffleMode;
            if (mAudioService != null)
				return mAudioService.getShuffleMode();
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	/**
	 * Looks up the time view on first use; a missing view makes the call do nothing.
	 */
	private void setTimeText(String timeText) {
		if (mTimeCurrentView == null)
			mTimeCurrentView = (TextView)findViewById(R.id.time_current);

		if (mTimeCurrentView != null)
			mTimeCurrentView.setText(timeText);
	}

	/**
	 * With both buttons present exactly one shows: pause only when play is requested and the
	 * service holds this playlist. For example, updatePlayPauseButtons(true) while the service
	 * plays another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean isPlaying = play && isPlayingCurrentPlaylist();

		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null) {
			if (isPlaying)
				mPlayButton.setVisibility(View.GONE);
			else
                mPlayButton.setVisibility(View.VISIBLE);
		}
		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null) {
			if (isPlaying)
				mPauseButton.setVisibility(View.VISIBLE);
			else
				mPauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks a text colour, the toolbar theme's primary colour when color is -1 or the argument
	 * otherwise, derives mThemedColor from the theme's accent, and tints the play, pause and stop
	 * icons and the title and time texts with the text colour. With -1 and no toolbar theme
	 * attribute, the colour keeps its previous value.
	 */
	private void applyToolbarTheme(int color) {

		if (color == -1) {
			int resourceId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (resourceId != 0)
				mTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, resourceId));
		} else
			mTextColor = color;

		mThemedColor = mTextColor;

		int resourceId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (resourceId != 0)
			mThemedColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, resourceId), mTextColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN );

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(mTextColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(mTextColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN );
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the second colour always goes to
	 * applyToolbarTheme, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int color) {
        if (swatchColor != -1) {
            mLayoutColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(mLayoutColor);
        }

        applyToolbarTheme(color);
	}

	/**
	 * A device without a telephony manager counts as a phone; otherwise any phone type except
	 * PHONE_TYPE_NONE does.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Managed dialog ids shared by onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_TRACKINFO = 2;
	private final static int DIALOG_GETTINGTRACKINFO = 3;
	/**
	 * Delay in milliseconds between progress updates, passed to postDelayed.
	 */
	private final static int SAMPLE_RATE = 1000;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the group ids used as permission request codes.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Player type tag sent to the service in intents and set on its playerType field.
	 */
	private final static int PLAYER_TYPE_RADIO = 3;
	/**
	 * Maximum playlist age passed to the manager, in milliseconds, when loading.
	 */
	private final static long MAX_PLAYLIST_AGE = 86400000L;

	// Context menu groups; the ringtone groups also serve as permission request codes
	private final static int GROUPID_RINGTONE = 1;
	private final static int GROUPID_NOTIFICATION = 2;
	private final static int GROUPID_ALARM = 3;
	private final static int GROUPID_SHARE = 4;
	private final static int GROUPID_VIEWINFO = 6;
	private final static int GROUPID_STREAM = 11;
	private final static int GROUPID_CACHE = 12;
	private final static int GROUPID_CANCEL = 13;
	private final static int GROUPID_PLAY = 14;
	private final static int GROUPID_RESUME = 15;
	private final static int GROUPID_PAUSE = 16;
	private final static int GROUPID_STOP = 17;
	private final static int GROUPID_RESET = 18;
	private final static int GROUPID_DELETE = 19;

	/**
	 * Path given to each playlist expander built here.
	 */
	private final static String PLAYLIST_KEY = "Radio257243/radio_playlist_964542_661033_257243";
	/**
	 * File name shared by the load, save and expand intents.
	 */
	private final static String PLAYLIST_FILE_NAME = "Radio257243_playlist.json";
	private final static String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private final static String TRACK_INDEX_EXTRA = "com.mivorio.dev661033.app964542.extra.TRACK_INDEX";
	private final static String PLAYER_TYPE_EXTRA = "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE";
	private final static String SEEK_POSITION_EXTRA = "com.mivorio.dev661033.app964542.extra.SEEK_POSITION";
	private final static String FROM_URI_EXTRA = "com.mivorio.dev661033.app964542.extra.FROM_URI";
	private final static String AUTOPLAY_EXTRA = "com.mivorio.dev661033.app964542.extra.AUTOPLAY";
	private final static String CACHE_DOWNLOAD_ACTION = "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD";

	/**
	 * Local broadcast actions from the audio service that AudioServiceReceiver registers for in
	 * onStart.
	 */
	private final static String ACTION_STATE_CHANGED = "com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED";
	private final static String ACTION_NOWPLAYING_TEXT_CHANGED = "com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String ACTION_POSITION_CHANGED = "com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED";
	private final static String ACTION_TRACK_CHANGED = "com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED";
	private final static String ACTION_ERROR = "com.mivorio.dev661033.app964542.broadcast.ERROR";

	private final static String RINGTONE_SET_ACTION = "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET";
	private final static String RINGTONE_ERROR_ACTION = "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR";

	/**
	 * Playlist manager broadcast actions handled by PlaylistManagerReceiver.
	 */
	private final static String PLAYLIST_LOADED_ACTION = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED_ACTION = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_ERROR_ACTION = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.ERROR";

	private static boolean sControlsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable consults it.
	 */
	private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Scroll offset of the info dialog, saved with the instance and reset to 0 for each new info.
	 */
	int mTrackInfoScrollY;

	/**
	 * Texts for the info dialog, kept in fields so they survive recreation through saved state and
	 * onPrepareDialog can fill the view from them.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;

	/**
	 * Item and task of the info fetch in progress; both are cleared when a result is shown or the
	 * fetch is cancelled.
	 */
	AudioItem mPendingItem;
	TrackInfoTask mPendingTask;
	/**
	 * Uri of the last stream that returned no info; volatile makes a write on one thread visible
	 * to reads on another.
	 */
	volatile String mLastHtml;

	/**
	 * True while the info dialog is meant to be shown.
	 */
	private boolean mShowingTrackInfo;

	/**
	 * Whether the playlist comes from the manager service rather than directly from resources; it
	 * decides saving in onStop and refreshing in onRestart.
	 */
	private boolean mPlaylistExpandable;
	private boolean mRetainingConfig;
    private boolean mShouldAutoPlay;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem mRefreshItem;
	/**
	 * Deferred start of the refresh progress view, and whether the refresh menu item is kept.
	 */
	private boolean mShowRefreshProgress;
	private boolean mRefreshNeeded;

    private View mTrackInfoView;

	/**
	 * The list shown; after onAudioServiceStarted it may be the same object as the service's
	 * playlist.
	 */
	private Playlist mPlaylist;
	private CacheSyncTask mCacheTask;

	private CacheLoader mPlaylistLoader;

	private SeekBar mSeekBar;
	private TextView mTimeCurrentView;
	private TextView mTrackTitle;
	private ImageButton mPlayButton;
    private ImageButton mPauseButton;
	private ImageButton mStopButton;

	/**
	 * -1 until onCreate resolves the app name resource.
	 */
	int appNameRes = -1;
	/**
	 * Group and index of a ringtone request awaiting a permission; -1 when none.
	 */
	private int mPendingRingtoneType = -1;
	private int mPendingTrackIndex = -1;

	private PlayerType mPlayerMode = PlayerType.STREAM;

	private Toast mToast = null;

	private int mTextColor = -536870913;
    private int mThemedColor = -536870913;
    private int mLayoutColor;
    /**
     * Last text given to setTrackTitle.
     */
    private String mStatusText;

    /**
     * Bind state of AudioService; binding stays true from the bind call until onStop unbinds.
     */
    private boolean mServiceBound = false;
	private boolean mServiceBinding = false;

	private AudioCacheService mCacheService;
	private boolean mCacheServiceBound;

	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Menu gates for the sound and share actions.
	 */
	private boolean mRingtoneAllowed = false;
	private boolean mNotificationAllowed = false;
	private boolean mAlarmAllowed = false;
	private boolean mShareAllowed = true;
	private boolean mShowShareAction = true;

	/**
	 * Current phase of the time-text blink.
	 */
	private boolean mBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler mMainHandler = new Handler();
	private int mCurrentRotation = -1;
	/**
	 * Track index requested by the launching intent; -1 when none or already consumed.
	 */
	private int mAutoPlayTrack = -1;

	/**
	 * The binder is cast to ServiceBinder and its weak reference yields the service; a disconnect
	 * only clears mServiceBound and keeps the service reference.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
            mAudioService = (AudioService) binder.serviceRef.get();

			mServiceBound = true;
			onAudioServiceStarted();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mServiceBound = false;
		}
	};

	/**
	 * On connection, switches the cache service to the shared cache file and prefetches this
	 * activity's cache file; a disconnect clears the bound flag and the loader.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			mCacheService = (AudioCacheService) binder.serviceRef.get();
			mCacheServiceBound = true;
			mCacheService.switchCache("audio_cache.dat");
			mCacheService.prefetchCache("Radio257243_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mCacheServiceBound = false;
			mPlaylistLoader = null;
		}
	};

	private PlaylistManagerReceiver mPlaylistReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private AudioServiceReceiver mAudioReceiver;

	private AudioService mAudioService;

	/**
	 * Each tick toggles the time text between visible and invisible; it is started while paused
	 * and stopped on Preparing, Stopped and Playing.
	 */
	private BlinkTimer mBlinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (mTimeCurrentView != null) {
				mTimeCurrentView.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time from the service position and reschedules itself every
	 * SAMPLE_RATE milliseconds while the service plays; without a seek bar only the time text
	 * updates. A position of -1 shows "0:00" and, with a seek bar, sets its progress to -1.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int position = mAudioService.getPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (mAudioService.isPlaying())
						mSeekBar.postDelayed(mProgressUpdater, SAMPLE_RATE);
				} else {
					int position = mAudioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (mAudioService.isPlaying())
						mTimeCurrentView.postDelayed(mProgressUpdater, SAMPLE_RATE);
				}
			}
		}
	};
}
