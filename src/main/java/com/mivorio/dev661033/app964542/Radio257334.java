/*
 * Activity screen that shows a radio playlist in a RecyclerView and controls playback by sending
 * intents to a bound AudioService, with a bar of play, pause and stop buttons. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Radio257334_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver.
 * AudioServiceReceiver keeps the title, the time text and the button state in step with the
 * service. onStart binds the service and registers three receivers, and onStop undoes both, so
 * service-driven UI updates only happen between those two calls. Context-menu actions set
 * ringtones through a write-settings and storage-permission handshake parked in
 * pendingPermissionType and pendingTrackIndex, share a now-playing text, drive cache downloads, or
 * fetch track info that is shown through managed dialogs.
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
import android.support.v7.app.AlertDialog;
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

public class Radio257334 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so a single checker instance is shared by every instance of this activity for the
	 * life of the process.
	 */
	private static MivorioActivity.ParentChecker parentActivityCache = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio257334_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker, passing this activity and the fixed key "material".
		return parentActivityCache.isReachable( this, "material" );
	}

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions are dropped, so a click reported with no usable adapter position such
		// as -1 starts no playback.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.ContextMenuListener interface
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

			// The ringtone entry also needs a phone radio, so tablets without telephony never see
			// it, which matches the check in setSoundFromItem.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
        }
    }

	/**
	 * Builds the share text as title, then an optional parenthesised list of album, artist and
	 * year, then the URI when it is shareable, and wraps the result in R.string.listening_to. For
	 * example, title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)".
	 * With no title, only the URI is used. If both are missing, the format string gets an empty
	 * argument.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String nowPlayingText = "";

		if (item != null)
		{
			final String title = item.title;

			if (title != null && title.length() > 0)
			{
				nowPlayingText = title;

				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean album_valid = album != null && album.length() > 0;
				final boolean artist_valid = artist != null && artist.length() > 0;
				final boolean year_valid = year != null && year.length() > 0;
				// The brackets are added only when at least one of the three fields is non-empty,
				// and ", " goes only between fields that are present, so no empty slots or stray
				// commas appear.
				if (album_valid || artist_valid || year_valid)
				{
					nowPlayingText += " (";

					if (album_valid)
					{
						nowPlayingText += album;
						if (artist_valid)
						{
							nowPlayingText += ", " + artist;
						}
						if (year_valid)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (artist_valid)
					{
						nowPlayingText += artist;
						if (year_valid)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (year_valid)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// The URI is added after the title part only for items whose URI can be shared,
				// separated by one space.
				if (item.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}


	/**
	 * These three values act as the sound type, as the value of pendingPermissionType and as the
	 * request code for requestPermissions, so onRequestPermissionsResult can tell which sound was
	 * asked for.
	 */
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Request code for startActivityForResult on the system write-settings screen;
	 * onActivityResult matches on it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means the app-name resource has not been resolved yet; onCreate resolves it once.
	 */
	int appNameRes = -1;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and restored across recreation.
	 */
	private String statusText;
	private View trackInfoView;
    /**
     * Together with pendingPermissionType, this holds a sound request that is waiting on a
     * permission step; -1 in either field means nothing is pending, and every path resets both
     * fields together.
     */
    private int pendingTrackIndex = -1;
	private int pendingPermissionType = -1;

    /**
     * Before API 23 an app cannot be refused WRITE_SETTINGS at runtime, so the check returns true
     * on older releases.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite( this );
        }
        else
        {
			return true;
		}
    }

    private boolean hasTelephony()
    {
	    final TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
	    // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	    // makes this return false.
	    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
	    // One listener handles both buttons and switches on the button id it receives, while a
	    // cancel by back press or outside touch goes to the separate cancel listener.
	    new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Parks the request, then explains and opens the system write-settings page for this app. The
     * answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, which resumes the
     * flow. Refusing or cancelling clears the parked request.
     */
    private void requestWriteSettingsPermission( final int type, final int trackIndex )
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

	    showPermissionDialog( getString( R.string.write_settings_permission_request ),
		    new DialogInterface.OnClickListener()
	    {
		    @Override
		    public final void onClick( DialogInterface dlg, int id )
		    {
			    switch (id)
			    {
				    case DialogInterface.BUTTON_POSITIVE:
					    Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
					    // The package in this URI must be this app's own package name for the
					    // settings screen to open on this app's entry.
					    intent.setData( Uri.parse( "package:com.mivorio.dev661033.app964542" ) );
					    startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
					    break;

				    case DialogInterface.BUTTON_NEGATIVE:
				    default:
					    pendingPermissionType = -1;
					    pendingTrackIndex = -1;
					    break;
			    }
		    }
	    },	new DialogInterface.OnCancelListener()
	    {
		    @Override
		    public void onCancel( DialogInterface dialogInterface )
		    {
			    pendingPermissionType = -1;
			    pendingTrackIndex = -1;
		    }
	    });
    }

	/**
	 * Second step of setting a sound, after write-settings access is known. If
	 * WRITE_EXTERNAL_STORAGE is missing, it asks for it, first through an explanation dialog when
	 * the platform says one is due, and uses the sound type as the request code so
	 * onRequestPermissionsResult can finish the job. If the permission is already held, it maps
	 * the type to a RingtoneManager type, hands off to setSoundFromItem and clears the parked
	 * request. An unknown type with the permission held does nothing but clear.
	 */
	private void setSoundWithPermission( int type, int trackIndex )
    {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

	    if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
	    {
		    // Permission is not granted
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
		    {
			    // Explain to the user why we need this permission
			    showPermissionDialog( getString( R.string.file_save_permission_request ),
				    new DialogInterface.OnClickListener()
				    {
					    @Override
					    public final void onClick( DialogInterface dlg, int id )
					    {
						    switch (id)
						    {
							    case DialogInterface.BUTTON_POSITIVE:
								    // The dialog callback runs later, so it reads the parked field
								    // rather than the parameter; the field still holds the type
								    // unless a cancel cleared it first.
								    ActivityCompat.requestPermissions( Radio257334.this,
									    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									    pendingPermissionType );
								    break;

							    case DialogInterface.BUTTON_NEGATIVE:
							    default:
								    pendingPermissionType = -1;
								    pendingTrackIndex = -1;
								    break;
						    }
					    }
					},	new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialogInterface )
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
		    }
		    else
		    {
			    // No explanation needed, we can request the permission.
			    ActivityCompat.requestPermissions( this,
				    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				    type );
			}
		}
	    else
	    {
		    // Permission has already been granted
		    switch (type)
		    {
			    case PERMISSION_REQUEST_RINGTONE:
				    setSoundFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
				    break;

			    case PERMISSION_REQUEST_NOTIFICATION:
				    setSoundFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				    break;

			    case PERMISSION_REQUEST_ALARM:
				    setSoundFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
				    break;
		    }

		    pendingPermissionType = -1;
		    pendingTrackIndex = -1;
	    }
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid and
     * gives an item, the item is not a live stream, and a ringtone also needs telephony. Each
     * failed check shows a toast and stops. Only when all pass does it start SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem( int trackIndex, int type )
    {
	    final String externalState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals( externalState ))
	    {
		    if (playlist != null)
		    {
			    AudioItem item = null;
			    if (playlist.isValidIndex( trackIndex ))
			    {
				    item = playlist.getItem( trackIndex );
			    }
			    if (item != null)
			    {
				    if (item.type.isLiveStream())
				    {
					    // soundTypeName throws for anything but the three RingtoneManager types,
					    // and every caller in this class passes one of those three.
					    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, soundTypeName( type ) ), Toast.LENGTH_LONG ).show();
					    return;
				    }

				    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				    {
					    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					    return;
				    }

				    final Intent serviceIntent = new Intent( this, SetRingtoneService.class );
				    // The item goes in as a parcelable extra, together with the playlist folder
				    // and the RingtoneManager type chosen by the caller.
				    serviceIntent.putExtra( "com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item );
					serviceIntent.putExtra( "com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					serviceIntent.putExtra( "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type );
				    startService( serviceIntent );
			    }
			    else
			    {
				    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			    }
		    }
		    else
		    {
			    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		    }
	    }
	    else
	    {
		    Toast.makeText( this,
			    getString( R.string.unable_to_set_no_external_storage, soundTypeName( type ) ),
			    Toast.LENGTH_LONG ).show();
	    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // resultCode is not used. The grant is read again through canWriteSettings, and if it is
	    // there and a request is parked, the flow moves on to the storage-permission step.
	    switch (requestCode)
	    {
		    case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings()) {

					// We have permission to do the write. Call that method.
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
						setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					// Access was not given, so the parked request is dropped and a later
					// context-menu choice has to start over.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		    }
	    }

        // Called for every request code, so results this class does not handle still reach the
        // base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type set in setSoundWithPermission, so each case knows
		// which RingtoneManager type to apply to the parked track index.
		switch (requestCode)
		{

			case PERMISSION_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					// Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					// Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					// Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

        // The parked request is cleared only after the switch, because the cases above still read
        // pendingTrackIndex; moving these lines up would pass -1 to setSoundFromItem.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Maps a RingtoneManager type to its display name for toasts, for example TYPE_ALARM to
	 * R.string.alarm_sound, and rejects any other value with IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException(  "Invalid type: " + type );
		}

		return getString( id );
	}

	/**
	 * Lowercases the fixed prefix and adds a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * Set when playerConnection connects. onStop unbinds without clearing it, and onDestroy sets
	 * it to null, so a non-null value means a connection happened earlier, not that the service is
	 * bound now.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. While it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Scroll offset of the track-info text, saved with the instance state and applied by a posted
	 * scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the last fetched info shown by TRACK_INFO_DIALOG. They are filled
	 * on the UI thread after a fetch and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only while a fetch is pending, and it is
	 * saved under "GettingTrackInfo" so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch. Cancelling the progress dialog and onDestroy both cancel it, and
	 * each completion path sets it back to null.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last stream that returned no info. It is volatile because a fetch callback may
	 * write it off the UI thread while the UI thread reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding a second time while a
	 * bind is in flight or already done.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Records that a refresh animation was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for playlists that the
	 * manager can expand.
	 */
	private boolean refreshNeeded;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * The receivers are created and registered in onStart and unregistered and set to null in
	 * onStop, so null means they are not currently listening.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor)
	{
		// -1 means no swatch colour was found, so the control bar keeps its current background and
		// only the content colour is applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
			if (bar != null)
			{
				bar.setBackgroundColor(toolbarColor);
			}
		}

		// Set title and other colors.
		applyToolbarColor(contentColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private int toolbarColor;
	/**
	 * ARGB colour: white at alpha 0xdf, that is 223 of 255, used until a theme or swatch colour
	 * replaces it.
	 */
	private int textColor = 0xdfffffff;

	/**
	 * Works in two passes. First, textColor comes from the given content colour, or for -1 from
	 * the toolbar theme's primary colour. Then toolbarTextColor takes the theme's accent colour,
	 * with textColor as the fallback. Play, pause and stop icons and the title and time text take
	 * textColor, and views missing from the layout are skipped.
	 */
	private void applyToolbarColor(int contentColor)
	{
		// Check for default case here.
		if (contentColor == -1)
		{
			// Get the toolbar theme color.
			int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor( ThemeUtils.loadTheme(this, themeId) );
			}
		}
		else
		{
			textColor = contentColor;
		}

		toolbarTextColor = textColor;

		// Use text color from toolbar theme.
		int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context toolbarTheme = ThemeUtils.loadTheme(this, themeId);

			toolbarTextColor = ThemeUtils.getAccentColor(toolbarTheme, textColor);
		}

		// Also for playback control bar.
        ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			// SRC_IN keeps the icon's shape and alpha and replaces only its colour.
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(textColor);

		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(textColor);
		}
        ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first; it sets the layout through the overridden setContentView,
        // which is needed before any findViewById below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    //
	    // Customize toolbar
	    //
	    setToolbarTitle( R.string.Radio257334_activity_title );

        // Replaces the stub with the radio control layout; if nothing is inflated, the stub is
        // hidden so it takes no space.
        ViewStub transportControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (transportControlsStub != null)
        {
            transportControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from radio_controls instead of
            // taking one from the stub.
            transportControlsStub.setInflatedId(View.NO_ID);
            if (transportControlsStub.inflate() == null)
            {
                transportControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, the same lazy pattern
        // updatePlayPauseButtons uses.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById( R.id.stop );
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Set up playlist.
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// The list's size does not depend on its adapter content, which lets RecyclerView skip
		// full relayouts when items change.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Resolve the app name resource once.
		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// Restore instance state, if present.
		boolean showingInfo = false;
		// State is restored only on recreation. A restored pendingTrackItem means a fetch was
		// running, which later forces a fresh playlist load. The key "LastBad7Html" must match the
		// one written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// See if this was auto-played at startup.
		Intent intent = getIntent();
        boolean fromNotification = false;
		if (intent != null)
		{
			// An explicit autoplay index is taken only on a fresh launch; a recreated activity
			// gets -1, so rotating the screen does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Fresh launches not started from the notification play track 0 once the service and
		// playlist are both ready. refreshPlaylistView or onServiceConnected uses up this flag.
		autoPlayPending =
            (savedInstanceState == null) &&
            (!fromNotification);

        // Load or build the playlist.
		if (!Radio257334_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257334_track_types, R.array.Radio257334_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 24 * 3600 * 1000 is 86,400,000 ms, or one day, and it fits in an int. A max age
				// of 0 is passed instead when track info was showing or being fetched.
				final long maxAgeMillis = (showingTrackInfo || showingInfo) ? 0 : 24 * 3600 * 1000;
				loadPlaylist( maxAgeMillis );
			}
			else
			{
				// Here playlist is still null, so currentPlaylistMode returns the stored
				// preference, or SEQUENTIAL when there is none, because audioService is not bound
				// yet either.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Radio257334/radio_playlist_964542_661033_257334";
				builder = builder.withResources( this, R.array.Radio257334_track_files, R.array.Radio257334_track_titles,
						           R.array.Radio257334_track_descriptions, R.array.Radio257334_track_types );
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = currentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();

				// Run before the service is bound, so only the adapter and scroll parts of
				// refreshPlaylistView act; autoplay waits for onServiceConnected.
				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already running. Only a fresh launch recomputes the two flags; a recreated
			// activity keeps the values it restored.
			if (savedInstanceState == null)
			{
				boolean assetPlaylistPresent = Playlist.isExpandable(this, R.array.Radio257334_track_types, R.array.Radio257334_track_files);
				refreshNeeded = assetPlaylistPresent;
				playlistExpandable = assetPlaylistPresent;
			}

			// The menu does not exist yet, so this call only sets startProgressWhenReady, and
			// onCreateOptionsMenu starts the animation later.
			if (Radio257334_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenuItem();
			}
		}

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//
		// Set up ads.
		//
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		//
		// Remember the current display rotation.
		//
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Rotation is stored in lastRotation.
			lastRotation = display.getRotation();
		}

		// Applies theme-based colours right away; onToolbarSwatchReady may replace them later.
		applyToolbarColor( -1 );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onDestroy()
	{
		// Cancelling with true allows the running fetch thread to be interrupted, and the field is
		// cleared so no later path acts on the task.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position from onCreateItemContextMenu; -1 marks entries
		// that do not belong to a track and are passed to the base class.
		final int pos = item.getItemId();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				// The ringtone, notification and alarm cases share one flow: with write-settings
				// access they go straight to the storage-permission step, and without it they
				// first open the settings page, and onActivityResult resumes them.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, pos);
					}
					else
					{
						requestWriteSettingsPermission( PERMISSION_REQUEST_RINGTONE, pos );
					}
				}
				return true;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
					}
					else
					{
						requestWriteSettingsPermission( PERMISSION_REQUEST_NOTIFICATION, pos );
					}
				}
				return true;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_ALARM, pos);
					}
					else
					{
						requestWriteSettingsPermission( PERMISSION_REQUEST_ALARM, pos );
					}
				}
				return true;

			case 4:
				// Builds an ACTION_SEND text/plain intent for the chosen track. messageId is
				// always set on the paths that leave intent null, so the toast below has a valid
				// message.
				if (shareAllowed)
				{
					Intent intent = null;
					int messageId = -1;

					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem( pos );
						if (audioItem != null)
						{
							// Format a more-or-less reasonable "now playing" message.
							String nowPlayingText = buildNowPlayingText( audioItem );
							// An empty text falls back to the listening-to message with the app
							// name.
							if (nowPlayingText.length() == 0)
							{
								String appCreator = AppInfo.getAppName( this, appNameRes );
								nowPlayingText = getString( R.string.listening_to, appCreator );
							}

							// Send text as "now playing" event.
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							messageId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						messageId = R.string.error_no_playlist;
					}

					if (intent != null)
					{
						startActivity( intent );
						return true;
					}
					else
					{
						Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show();
					}
				}
				return true;

            case 6:
				// Parks the item and shows the progress dialog; onPrepareDialog for
				// TRACK_INFO_GETTING_DIALOG starts the matching fetch.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem( pos );
					if (audioItem != null)
					{
						if (audioItem.type.isLiveStream())
						{
							pendingTrackItem = audioItem;
							showDialog( TRACK_INFO_GETTING_DIALOG );
						}
						else
						{
							pendingTrackItem = audioItem;
							showDialog( TRACK_INFO_GETTING_DIALOG );
						}
					}
				}
				return true;

			case 11:
				// Downloads a non-stream item and plays it when done. Playback is packed into a
				// PendingIntent for AudioService that carries the index, player type 3, the
				// playlist id, the manager prefix, the title and a nested PendingIntent that
				// reloads the playlist JSON.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem( pos );
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents with matching intents and codes would otherwise be reused
						// instead of created anew, regardless of their extras.
						final int requestCode = IdGenerator.next();

						final PendingIntent pending;
						{
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;

							final Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", pos);
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257334_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra( "com.mivorio.dev661033.app964542.extra.TITLE", title );
							}

							final Intent loadIntent = Radio257334_PlaylistManager.createLoadIntent( this, "Radio257334_playlist.json");
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						}

						if (pending != null)
						{
							// A bound cache service gets the PendingIntent directly; otherwise a
							// DOWNLOAD intent carries it as AUTOPLAY_INTENT.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload( audioItem.uri, false, true, pending );
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							break;
						}
						else
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				return true;

			case 12:
				// Plain download without autoplay, for downloadable non-stream items only.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem( pos );
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							final Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(intent);
						}
                        return true;
					}
				}
				return true;

			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem( pos );
					if (audioItem != null)
					{
						audioCacheService.cancelDownload( audioItem.uri );
						return true;
					}
				}
				return true;

			case 14:
			case 15:
				playTrack( pos );
				break;

			case 16:
				// Pause and stop are sent only when the service holds this screen's playlist and
				// the chosen row is its current track; other rows do nothing.
				if (audioService != null)
				{
					if ((playlist != null) && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( pos ))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
						return true;
					}
				}
				return true;

			case 17:
				if (audioService != null)
				{
					if ((playlist != null) && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( pos ))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
						return true;
					}
				}
				return true;

			case 18:
				// Resets the saved position to 0. For the current track it also resets the
				// service's position; for other tracks only the cache progress is reset. The
				// adapter is then redrawn.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( pos ))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(pos), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri( pos ), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			case 19:
				// Deletes the cached file, either directly or through a DELETE intent when the
				// cache service is not bound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem( pos );
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							final Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
                        return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

        getEventName();
        getActivityTitleForAnalytics();
        return true;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// When shown, share is forced into the toolbar with its icon; otherwise the item is
		// removed from the menu.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is captured for the animation helpers, and an animation asked for
		// before the menu existed is started now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        // Uses the base class's three-argument overload with the inflater already used above.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Cases that leave handled false pass the item on to the base class, which decides the
		// final return value.
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( newMode, null );
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( newMode, null );
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( newMode, null );
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;

			// The scroll position and playback state are saved before expanding, so the list can
			// return to the same place afterwards.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
                break;

			case R.id.share:
			{
				String eventText = "";

				// See if there's a track that's actually playing.
				if (audioService != null && audioService.hasTrack())
				{
					final String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
					{
						eventText = getString( R.string.listening_to, trackText );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (eventText.length() > 0)
						{
							eventText += " ";
						}
						eventText += currentItem.uri;
					}
				}
				else
				{
					// Find current item in playlist, if present.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						eventText = buildNowPlayingText( audioItem );
					}
				}

				// If all else fails, use the app name.
				if (eventText.length() == 0)
				{
					String appCreator = AppInfo.getAppName( this, appNameRes );
					eventText = getString( R.string.listening_to, appCreator );
				}

				// Send text as "now playing" event.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, eventText);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Both shuffle cases change and save the mode, then leave handled false, so the
				// base class also receives the item.
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newMode, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode( newMode, null );
				handled = false;
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	public void onClick( View view )
	{
		if (view == null)
		{
			return;
		}

		final int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Hands this screen's playlist to the service before playing; the index sent is
				// the playlist's current one, or 0 when there is no playlist.
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3 );
				startService( intent );

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		}
		else if (id == R.id.prev)
		{
			// If the service is playing this playlist, prev and next go to the service. Otherwise
			// only the local cursor moves and the list is redrawn, without starting playback.
			if (isPlayingOwnPlaylist())
			{
				startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingOwnPlaylist())
			{
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			}
			else if (playlist != null)
			{
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and saves the new one through setPlaylistMode.
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A null repeat mode counts as OFF, so the cycle runs OFF to ONE_TRACK to ALL_TRACKS
			// and back to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Set only in onCreate, and cleared once autoplay has been attempted.
	 */
	private boolean autoPlayPending;
	/**
	 * Accent colour worked out in applyToolbarColor, with the same white-at-alpha default as
	 * textColor.
	 */
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * True only when the service is bound and holds this activity's playlist by isSameAs.
	 */
	private boolean isPlayingOwnPlaylist()
    {
        return (audioService != null && playlist != null) && playlist.isSameAs( audioService.getPlaylist() );
    }

    private void refreshPlaybackUi()
    {
		// Acts only while the service holds this screen's playlist, so playback started from
		// another screen leaves this bar alone.
		if (audioService != null && isPlayingOwnPlaylist())
		{
			// Update UI from playback state.
			//
			if (audioService.hasTrack())
			{
				// A null view means no title was set since onStop or playTrack cleared it, so the
				// service's now-playing text is applied and the view looked up again.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// -1 means no position is known and is shown as "0:00".
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format( position ));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// setTimeText above has already looked up timeCurrentView, so the progress
					// tick can be scheduled on it one second later.
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Attaches or updates the adapter, scrolls to the saved "listIndex" (0 by default), then
	 * handles autoplay once both playlist and service exist.
	 */
	private void refreshPlaylistView()
    {
		// Rebuild playlist view, scroll to last position, and handle autoplay.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio257334 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist( playlist );
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}

        if (playlist != null && audioService != null)
        {
			// See if we need to do autoplay.
			//
			if (autoPlayTrack >= 0)
			{
				// Autoplay takes over only when the service is stopped, or paused on a different
				// playlist. Playback of any playlist, or a pause on this one, is left alone.
				boolean propagateToAudioService =
					  audioService.isStopped()
					  || (audioService.isPaused() &&
					      !playlist.isSameAs( audioService.getPlaylist() ));

				if (propagateToAudioService)
				{
					// Ensure that autoPlayTrack gets used.
					playTrack(autoPlayTrack);
				}

				// The explicit index is used up whether or not it was applied, so it cannot start
				// playback a second time.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean propagateToAudioService =
					audioService.isStopped()
						|| (audioService.isPaused() &&
						!playlist.isSameAs( audioService.getPlaylist() ));

				if (propagateToAudioService)
				{
					playTrack(0);
				}
			}
			else
			{
				// Neither autoplay request is pending, so there is nothing to clear.
				return;
			}

			// Reached after either branch, so the pending flag is used up even when the service
			// was busy and nothing was played.
			autoPlayPending = false;
        }
	}

	/**
	 * Hands the manager an empty playlist shell with this screen's id, modes and path, then asks
	 * it to expand using the resource ids and save to the JSON file. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation.
	 */
	private void expandPlaylist()
	{
		final Intent serviceIntent = new Intent( "com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.action.EXPAND",
			                                     null, getApplicationContext(), Radio257334_PlaylistManager.class );

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.path = "Radio257334/radio_playlist_964542_661033_257334";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The shell is set before the service starts, so the manager already holds it when the
		// intent is handled.
		Radio257334_PlaylistManager.setPlaylist( builder.build() );
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257334_track_files);
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257334_track_titles);
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257334_track_descriptions);
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257334_track_types );
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257334_playlist.json" );
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( serviceIntent );

		updateRefreshMenuItem();
	}

	/**
	 * Hands over the live playlist through the manager's static setter before starting SAVE, so
	 * the service writes this exact object.
	 */
	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent( "com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.action.SAVE",
		                                         null, this, Radio257334_PlaylistManager.class );
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257334_playlist.json" );
		Radio257334_PlaylistManager.setPlaylist( playlist );
		startService( serviceIntent );
	}

	/**
	 * Created in onCreate and used without null checks by playTrack and the receivers.
	 */
	protected android.support.v7.widget.RecyclerView recyclerView;


	/**
	 * The views are looked up lazily. onStop clears trackTitleView and seekBar so they are found
	 * again after a restart, and seekBar is only assigned in the Stopped state handler.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;


	private void setTrackTitle( String title )
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText( title );
		}
	}

	private void setTimeText( String time )
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText( time );
		}
	}

	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;

	@Override
	protected void onUserLeaveHint()
    {
	}

	// Save the list position and player state.
	//
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save the current scroll position.
			int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItem == -1)
			{
				visibleItem = 0;
			}

			// Save the current player state.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", visibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences file; it holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences( "com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE );
	}

	// Current shuffle mode.
	//
	private Playlist.ShuffleMode currentPlaylistMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = (prefs != null) ? prefs.getString( "PLAYLIST_MODE", null ) : null;
		Playlist.ShuffleMode playlistMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf( storedMode ) : null;
		if (playlistMode == null)
		{
			// If we have live playlist use that.
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	    savePlaybackState();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
		// activity is retained during recreation.
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if needed.
		//
		if (playlistExpandable &&
			(!Radio257334_PlaylistManager.isSaving(this)))
		{
			savePlaylist();
		}

		// Stop cache sync.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind audio service.
		if (serviceBound)
		{
			// Unbinding resets both flags so the next onStart binds again.
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

    @Override
	protected void onStart()
	{
		super.onStart();

		// playlistMode here is the player-type field; it is separate from the shuffle mode that
		// currentPlaylistMode returns.
		playlistMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed, and the START action with player
			// type 3 tags it for this screen's player type.
			final Intent serviceIntent = new Intent( "com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class );
			serviceIntent.putExtra( "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3 );
			bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		if (audioServiceReceiver == null)
		{
			// The filters take only these local broadcast actions with the default category; the
			// handlers compare the same action strings.
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev661033.app964542.broadcast.ERROR" );
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update UI based on audioService's state.
		//
		refreshPlaybackUi();
    }

	/**
	 * Updates the time text, and the seek bar when it is known, once per second. It reposts itself
	 * only while the service reports playing, so pausing or stopping ends the loop after one more
	 * tick.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress( pos );
						setTimeText( TimeFormatter.format( pos ));
					}
					else
					{
						seekBar.setProgress( pos );
						setTimeText( "0:00" );
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed( this, 1000 );
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText( TimeFormatter.format( pos ));
					}
					else
					{
						setTimeText( "0:00" );
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed( this, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Makes the time text blink while paused by flipping its visibility on each tick. The
	 * Preparing, Stopped and Playing handlers stop it and make the text visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility( progressBlinkOn ? View.VISIBLE : View.INVISIBLE );
				progressBlinkOn = !progressBlinkOn;
			}
		}
	} );

	/**
	 * Starts false, so the first tick hides the text and sets the flag to true, and the next tick
	 * shows it again.
	 */
	private boolean progressBlinkOn = false;
	private int lastRotation = -1;

	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Track-info fetch dialog. Case 6 of the context menu shows it.
	 */
	private static final int TRACK_INFO_GETTING_DIALOG = 3;

	/**
	 * Created on the thread that builds the activity, so its posts run on the UI thread;
	 * background fetch callbacks use it to touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Managed dialogs are built once per id and reused. onPrepareDialog runs on every showDialog,
	 * and removeDialog forces a rebuild. The info dialog keeps trackInfoView so onPrepareDialog
	 * can fill it.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog
						.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
              {

                  @Override
                  public final void onClick( DialogInterface dlg, int which )
                  {
                      showingTrackInfo = false;
                  }
              })
						.setOnCancelListener( new DialogInterface.OnCancelListener()
              {

                  @Override
                  public final void onCancel( DialogInterface dlg )
                  {
                      showingTrackInfo = false;
                  }
              })
						.create();
				break;

			case TRACK_INFO_GETTING_DIALOG:
				ProgressDialog progDialog = new ProgressDialog( this );
				progDialog.setMessage( getString( R.string.getting_track_info ) );
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
		    {
			    @Override
			    public void onCancel( DialogInterface dialogInterface )
			    {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next request creates a fresh one; with no task running, nothing happens.
                    if (infoTask != null)
                    {
                        infoTask.cancel( true );
                        infoTask = null;
                        pendingTrackItem = null;

						removeDialog(TRACK_INFO_GETTING_DIALOG);
                    }
			    }
            });

				dialog = progDialog;
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch (id)
		{
			// Each field of title, artist, album, year, station info and description is shown with
			// its heading and separator line when non-empty, and all three views are hidden
			// otherwise. The title falls back to track_has_no_title.
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}

						titleTextView.setText(title);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility( View.VISIBLE );
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility( View.GONE );
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility( View.GONE );
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility( View.GONE );
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility( View.GONE );
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility( View.GONE );
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility( View.GONE );
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility( View.GONE );
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility( View.GONE );
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility( View.GONE );
						}
					}

					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the description text is
								// laid out. trackInfoScrollY is the restored offset, or 0 for
								// newly fetched info.
								scrollView.post( new Runnable()
								{
									@Override
									public void run()
                    {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
								} );
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility( View.GONE );
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility( View.GONE );
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility( View.GONE );
						}
					}
				}
				break;

			case TRACK_INFO_GETTING_DIALOG:
				// Starts the fetch for the parked item. Streams use StreamInfoTask, packaged
				// assets use AssetMetadataTask and other files use RemoteMetadataTask. With no
				// parked item, the dialog is removed and a toast is shown.
				AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Skip the query if this stream already returned no info.
						if (isNewBadHtml(item.uri))
						{
							final AudioItem bgItem = item;

							pendingTrackItem = bgItem;

							TrackInfoTaskListener listener = new TrackInfoTaskListener()
							{
								public void onTrackInfoReceived( AudioItem item )
								{
									throw new UnsupportedOperationException("Internal error");
								}

								@Override
								public void onTrackInfo( StreamInfo streamInfo )
								{
                                    // Records the stream that returned nothing. Only one URI is
                                    // kept: if stream A fails and then stream B fails, A is
                                    // queried again next time.
                                    if (streamInfo == null || streamInfo == StreamInfo.empty())
                                    {
                                        lastBadHtml = bgItem.uri;
                                    }
									showTrackInfo( bgItem, streamInfo );
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask( listener );
							infoTask = streamInfoTask;
							streamInfoTask.execute( new String[]{ item.uri } );
						}
						else
						{
							showTrackInfo( item, StreamInfo.empty() );
						}
					}
					else
					{
						//
						// It's not a stream. See if it's an asset.
						//
						pendingTrackItem = item;

						// When the file fetch finishes, the task and parked item are cleared, then
						// the UI thread removes the progress dialog, fills the fields and shows
						// the info dialog. The description always comes from the playlist item,
						// not from the file.
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo( final TrackInfo responseItem )
							{
								// Feed the info we got to the UI thread.
								//
								infoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post( new Runnable()
              {

                @Override
                public final void run()
                {
									removeDialog( TRACK_INFO_GETTING_DIALOG );

									if (responseItem != null)
									{
										trackInfoTitle = responseItem.title;
										trackInfoArtist = responseItem.artist;
										trackInfoAlbum = responseItem.album;
										trackInfoYear = responseItem.year;
										trackInfoDescription = item.description;
									}
									else
									{
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
									}
									// a file has no station info
									trackInfoShoutcast = "";

									// Show the data we got.
									//
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( TRACK_INFO_DIALOG );
                }
									} );
								}
							}

							public void onStreamInfoReceived( StreamInfo streamInfo )
							{
								throw new UnsupportedOperationException("Internal error");
							}
						};

						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask( listener );
							infoTask = assetTask;

							try
							{
								String assetName = item.uri;

								// Compute asset file name.
								String folderName = (playlist != null) ? playlist.folder : null;
								// The asset path is the playlist folder plus the item URI, for
								// example folder "radio" and URI "a.mp3" give "radio/a.mp3";
								// without a folder the URI is used as it is.
								if (folderName != null && !"".equals( folderName ))
								{
									assetName = folderName + "/" + assetName;
								}
								assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetName ) } );
							}
							catch (IOException ex)
							{
								// openFd failed, for example because the asset is missing. State
								// is cleared and the dialog is removed with a toast on the UI
								// thread.
								ex.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post( new Runnable()
								                {
													@Override
													public void run()
													{
														removeDialog( TRACK_INFO_GETTING_DIALOG );
														Toast.makeText( Radio257334.this, R.string.unable_to_retrieve_file, Toast.LENGTH_LONG ).show();
													}
												} );
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask( listener );
							infoTask = remoteTask;
							remoteTask.execute( new String[]{ item.uri } );
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// Posted because this runs while showDialog is still preparing the dialog,
						// which has to finish before it can be removed.
						handler.post( new Runnable()
				          {
					          @Override
					          public void run()
					          {
						          removeDialog(TRACK_INFO_GETTING_DIALOG);
						          Toast.makeText( Radio257334.this, R.string.unable_to_retrieve_file, Toast.LENGTH_LONG ).show();
					          }
				          } );
					}
				}

				break;

			default:
				break;
		}
	}

	// Called from a background task; the dialog is updated on the UI thread.
	//
	private void showTrackInfo( final AudioItem item, final StreamInfo streamInfo )
	{
		// Cleared on the calling thread right away, so a cancel arriving before the posted
		// runnable finds no task to cancel.
		infoTask = null;
		pendingTrackItem = null;

        if (handler != null)
		{
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
	                removeDialog(TRACK_INFO_GETTING_DIALOG);
	                String newline = System.getProperty("line.separator");
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						// With a current song, the title is the station title, a blank line, then
						// the song, for example "Station", newline, newline, "Song".
						if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        }
						else
						{
                            trackInfoTitle = item.title;
                        }

						// status is reused to hold a string resource id: 0 maps to the offline
						// text and any other value to the online text.
						int status = streamInfo.status;
						if (status == 0)
						{
							status = R.string.metadata_status_offline;
						}
						else
						{
							status = R.string.metadata_status_online;
						}

						trackInfoShoutcast = getString( status ) + newline +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners ) + newline +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
					}
					// Streams have no artist, album or year, so those fields are cleared and only
					// the station block and the item's description are shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);


					isNewBadHtml(item.uri);
                }
            } );
        }
	}

	/**
	 * True for a non-null URI that differs from the last failed one; a null URI gives false, so
	 * such an item goes straight to empty info.
	 */
	private boolean isNewBadHtml( String fileName )
	{
		return ((fileName != null) &&
		    !fileName.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks that the file exists at the
	 * service's cache path.
	 */
	private boolean hasCachedFile( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File( audioCacheService.getCachePath( fileName ) ).exists();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
        super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and onCreate restores the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
        super.onRestoreInstanceState(savedInstanceState);
	}

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across recreation; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When coming back to an expandable playlist, an EXPANDED status means the list is
		// expanded again, and SAVED reloads the file with the same one-day max age, 86,400,000 ms,
		// used in onCreate.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio257334_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
    }

	private CacheLoader cacheLoader;

	/**
	 * Player type read from preferences in onStart; STREAM is only the starting value.
	 */
	private PlayerType playlistMode = PlayerType.STREAM;



    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

		// Reloads the content ad into the same layout used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	private void updatePlayPauseButtons( boolean playing )
	{
		// Play and pause swap visibility, so exactly one shows. Pause shows only when the service
		// is playing this screen's playlist, so playback of another playlist still shows play
		// here.
		boolean showPause = playing && isPlayingOwnPlaylist();

            if (playButton == null)
            {
                playButton = (ImageButton)findViewById( R.id.play );
            }
            if (playButton != null)
            {
                if (showPause)
                {
                    playButton.setVisibility(View.GONE);
                }
                else
                {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById( R.id.pause );
            }
            if (pauseButton != null)
            {
                if (showPause)
                {
                    pauseButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    pauseButton.setVisibility(View.GONE);
                }
            }
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			// Cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder)service;

			// The binder exposes the service through serviceRef, and the result is used with null
			// checks below.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Update pause state.
			//
			if (audioService != null && isPlayingOwnPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
				}
			}

			// Share the playlist with the service, or adopt the service's
			// copy if it holds the same playlist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist with autoplay off. A service holding an
				// equal playlist is adopted instead, so both sides share one object and one
				// current index, and the adapter is switched to it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// If the service playlist is empty, it just needs the current playlist.
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay( false );

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist( servicePlaylist );
					}
				}

				// Worked out after any setPlaylist above. In the empty-service case the service
				// now holds this playlist, so only isStopped decides.
				boolean propagateToAudioService =
					audioService.isStopped()
						|| (audioService.isPaused() &&
						!playlist.isSameAs( audioService.getPlaylist() ));
				// An explicit index wins over the default track 0. Both flags are cleared here, so
				// refreshPlaylistView cannot replay them.
				if (autoPlayTrack >= 0)
				{
					if (propagateToAudioService)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (propagateToAudioService)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the bound flag changes here; the audioService field keeps its value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Switch to main cache.
			audioCacheService.switchCache("audio_cache.dat");

			// Prefetch new cache.
			//
			audioCacheService.prefetchCache( "Radio257334_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private boolean cacheBound;
	/**
	 * The playlist on display. It may be replaced by the service's instance on connect or by the
	 * manager's loaded copy in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * -1 means no explicit autoplay index; onCreate sets it only on a fresh launch.
	 */
	private int autoPlayTrack = -1;
	/**
	 * A single reused Toast, so rapid mode toggles replace its text instead of queueing many
	 * messages.
	 */
	private android.widget.Toast toast = null;

	private void showToast( String msg )
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = android.widget.Toast.makeText( this, "", android.widget.Toast.LENGTH_SHORT );
			}

			if (toast != null)
			{
				toast.setText( msg );
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and saves REPEAT_MODE. A loaded or
	 * expanded playlist is reset to OFF by PlaylistManagerReceiver whatever is saved.
	 */
	private void setRepeatMode( Playlist.RepeatMode newMode, String toastMsg )
    {
		if (audioService != null)
        {
			audioService.setRepeatMode( newMode );
		}

		// Set UI state.
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( "REPEAT_MODE", newMode.name() );
				editor.commit();
			}
		}

		// Display toast, if one was provided.
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast( toastMsg );
		}
    }

    /**
     * Updates both the local and the service playlist, which may be the same object, and saves
     * PLAYLIST_MODE, which currentPlaylistMode reads first.
     */
    private void setPlaylistMode( Playlist.ShuffleMode newMode, String toastMsg )
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( "PLAYLIST_MODE", newMode.name() );
				editor.commit();
			}
		}

		// Display toast, if one was provided.
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast( toastMsg );
		}
    }

	private void playTrack( int position )
	{
		// Set the current track in the current playlist.
		if (playlist != null)
		{
			playlist.setCurrentIndex( position );
		}

		// The item comes from the adapter, so nothing is sent until refreshPlaylistView has
		// attached one.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem( position ) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );

			// Ask the service to play the track.
			final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position );
			startService(intent);

            // Cleared so refreshPlaybackUi applies the new now-playing text and looks the view up
            // again.
            trackTitleView = null;

			// Not bound, so it binds with the same play intent and returns; onServiceConnected
			// then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			refreshPlaybackUi();
		}
	}

	// Brings the playlist's current track and state in line with the audio service.
	private void syncWithAudioService( Playlist newPlaylist )
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches( playlist ))
				{
					if (!servicePlaylist.isSameAs( newPlaylist ))
					{
						return;
					}

					int existingTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it is set and still points at the
					// item being played; otherwise it is searched for.
					if (existingTrackIndex == -1 ||
						!AudioItem.areSame( servicePlaylist.getItem( existingTrackIndex ), audioService.getCurrentItem() ))
					{
						// No match; find track in new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							existingTrackIndex = newPlaylist.indexOf( currentItem );
							if (existingTrackIndex == -1)
							{
								existingTrackIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							existingTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex( existingTrackIndex ))
					{
						newPlaylist.setCurrentIndex( existingTrackIndex );
					}
				}

				// Masquerade as the audio service.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that brings the cache flags and states in line with the files on disk and
	 * with current playback. The activity field must be set before execute. The loop checks
	 * isCancelled on every item, and onPostExecute redraws the list only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257334 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null)
				{
					final boolean playingOwnPlaylist =
					  activity.playlist.isSameAs( activity.audioService.getPlaylist() );

					// When another playlist is playing, an empty item is used, so no row here
					// matches as now playing.
					AudioItem nowPlayingAudioItem = playingOwnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem( i );
						if (audioItem == null)
						{
							continue;
						}

						String url = audioItem.uri;
						boolean isNowPlaying = audioItem.isSameAs( nowPlayingAudioItem );

						// First, check whether the cached file is still valid.
						if (activity.audioCacheService.isDownloaded(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							// A flagged entry whose file is gone, or whose caching is off, loses
							// its flag. A DOWNLOADED entry without the flag gets it when the file
							// exists and otherwise falls back to NONE.
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && activity.hasCachedFile( cacheItem.fileName )))
								{
									activity.audioCacheService.setFlag( url, false );
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.hasCachedFile( cacheItem.fileName ))
								{
									activity.audioCacheService.setFlag( url, true );
								}
								else
								{
									activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
								}
								changed = true;
							}

							CacheItem.CacheState cacheItemState = cacheItem.state;
							// With auto-download on, queued downloadable non-stream items start
							// downloading. PLAYING or STREAMING rows that are no longer the
							// current item become STOPPED.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download( audioItem.uri );
								}
							}
							else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
								         cacheItemState == CacheItem.CacheState.STREAMING) &&
								     (!playingOwnPlaylist || !isNowPlaying))
							{
								// No longer playing.
								activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}

						// Then update the state of the current item.
						if (playingOwnPlaylist && isNowPlaying)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								// The current item that is neither playing nor paused keeps its
								// state.
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setStatus( url, newState );
							changed = true;
						}
					}
				}
				else
				{
					// With no service there is no playback state, so only the file checks run.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem( i );
						if (audioItem == null)
						{
							continue;
						}

						String url = audioItem.uri;
						if (activity.audioCacheService.isDownloaded(url))
						{
							// Check cached file to be sure it's actually there.
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							if (cacheItem.cached)
							{
								if (cacheEnabled && activity.hasCachedFile( cacheItem.fileName ))
								{
									continue;
								}
								activity.audioCacheService.setFlag( url, false );
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cacheEnabled && activity.hasCachedFile( cacheItem.fileName ))
								{
									activity.audioCacheService.setFlag( url, true );
								}
								else
								{
									activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
								}
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
		    // Update UI, if we can, based on incoming intent.
		    //
		    final String action = intent.getAction();
		    // Every broadcast is ignored unless the service holds this screen's playlist.
		    if (!isPlayingOwnPlaylist())
		    {
			    // The media isn't for our playlist.
			    return;
		    }

		    if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals( action ))
		    {
			    final String stateText = intent.getStringExtra( "com.mivorio.dev661033.app964542.extra.STATE" );
			    intent.getIntExtra( "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0 );
			    // The state extra is an enum name, and each case resets the buttons, blinker, seek
			    // bar and time text to match that state.
			    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
			    switch (state)
			    {
				    case Preparing:
				    {
					    if (audioService != null)
					    {
						    // Modify UI.
						    setTrackTitle( audioService.getNowPlayingText() );
					    }

					    updatePlayPauseButtons( true );
					    if (progressBlinker != null && timeCurrentView != null)
					    {
						    progressBlinker.stop();
						    timeCurrentView.setVisibility(View.VISIBLE);
					    }
					    if (seekBar != null)
					    {
						    seekBar.setProgress( 0 );
					    }
					    setTimeText( "0:00" );
				    }
				    break;

				    case Stopped:
				    {
					    if (seekBar == null)
					    {
						    seekBar = (SeekBar)findViewById( R.id.seekbar );
					    }

					    if (seekBar != null)
					    {
						    seekBar.setProgress( 0 );
					    }

					    setTimeText( "0:00" );

					    updatePlayPauseButtons( false );
					    if (progressBlinker != null && timeCurrentView != null)
					    {
						    progressBlinker.stop();
						    timeCurrentView.setVisibility(View.VISIBLE);
					    }

					    // The title is cleared on stop unless it already shows the no_track
					    // placeholder.
					    if ((statusText != null) && !statusText.equals( getString( R.string.no_track ) ))
					    {
						    setTrackTitle( "" );
					    }
				    }
				    break;

					case Paused:
					{
						updatePlayPauseButtons( false );

						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
					break;

				    case Playing:
				    {
				        refreshPlaybackUi();

				    	updatePlayPauseButtons( true );
					    if (progressBlinker != null && timeCurrentView != null)
					    {
						    progressBlinker.stop();
						    timeCurrentView.setVisibility(View.VISIBLE);
					    }
				    }
				    break;

				    default:
					    break;
			    }

			    // Rows are redrawn so playing markers follow the new state.
			    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
			    {
				    adapter.notifyDataSetChanged();
			    }
		    }
		    else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals( action ))
		    {
			    if (seekBar != null)
			    {
				    int pos = intent.getIntExtra( "com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0 );
				    seekBar.setProgress(pos);
				    setTimeText( TimeFormatter.format( pos ) );
			    }
			    else
			    {
				    int pos = intent.getIntExtra( "com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0 );
				    setTimeText( TimeFormatter.format( pos ) );
			    }
		    }
		    else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while stopped blanks the title, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
	                if (statusText != null && !statusText.equals( getString( R.string.no_track ) ))
	                {
		                nowPlayingText = "";
	                }
                }

                setTrackTitle( nowPlayingText );
            }
		    else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals( action ))
		    {
                // Now playing text changes after this event; that's the
                // handler to use.
            }
		    else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals( action ))
		    {
			    final String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
			    if (errorMessage != null)
			    {
				    setTrackTitle( errorMessage );
			    }
		    }
	    }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
		    // Nothing to do for either result.
		    final String action = intent.getAction();
		    if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals( action ))
		    {

		    }
		    else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals( action ))
		    {

		    }
        }
    }

	/**
	 * Handles replies from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * playlist, reset repeat to OFF and sync it with the service; LOADED also saves it and
	 * refreshes the playback UI, and EXPANDED stops the refresh animation. NOT_LOADED falls back
	 * to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
			{
                // Decided before the playlist field is replaced below, because the isSameAs test
                // must compare the service's playlist with the one this activity held until now.
                boolean setAudioServicePlaylist = (audioService != null) &&
	                (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so with no stored preference it
                // falls back to the previous playlist's shuffle mode.
                Playlist.ShuffleMode playlistMode = currentPlaylistMode();
				Playlist updatedPlaylist = Radio257334_PlaylistManager.getPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncWithAudioService( playlist );

					refreshPlaylistView();
                    // Writes the newly loaded list back to the JSON file through the manager.
                    savePlaylist();

					if (setAudioServicePlaylist)
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// Update pause state.
					//
					if (audioService != null && isPlayingOwnPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
			{
				// Expand and save the playlist.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
                boolean setAudioServicePlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = currentPlaylistMode();
				Playlist updatedPlaylist = Radio257334_PlaylistManager.getPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncWithAudioService( playlist );

					refreshPlaylistView();

					if (setAudioServicePlaylist)
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
			{
			}
			else if ("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				final String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only ERROR_EXPANDING has a visible effect: the refresh animation stops,
					// while load and save errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Notify UI.
                            stopRefreshAnimation();
                            break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the JSON file if it is no older than maxAgeMillis. The receiver
	 * registered in onStart handles the LOADED and NOT_LOADED actions.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		//
		// Post an intent to reload the playlist.
		//
		final Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257334.PlaylistManager.action.LOAD", null, this, Radio257334_PlaylistManager.class);
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257334_playlist.json" );
		serviceIntent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( serviceIntent );
	}

	private void updateRefreshMenuItem()
	{
		// Expands the refresh item's action view. If the menu is not built yet, it records the
		// request so onCreateOptionsMenu can start it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even when there is no menu item, so a later menu build does not
		// restart the animation.
		startProgressWhenReady = false;
	}
}
