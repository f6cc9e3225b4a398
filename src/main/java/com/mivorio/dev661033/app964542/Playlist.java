/*
 * Models an ordered list of audio tracks with a current track, shuffle and repeat modes, and
 * station details carried alongside. PlaylistExpander gathers tracks from string arrays and copies
 * itself into a new Playlist with build(). PlaylistLoader writes a Playlist as JSON to an
 * app-private file and reads it back. next() and previous() go through orderPosition() and
 * orderAt(), which map between list indexes and playback order and create a shuffled order lazily
 * when shuffle is on.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a station with the current track and the playback order. Built from the
 * station's string arrays by {@link PlaylistExpander}, read from and written to its playlist file
 * by {@link PlaylistLoader}.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL: the user skipped; AUTOMATIC: the track ended, so ONE_TRACK plays it again. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/**
	 * Shared by all playlists and created lazily by ensureInitialized, so every shuffle draws from
	 * one sequence.
	 */
	private static Random random;

	public String id;
	public String description;
	public String author;
	public String imageUrl;
	public String category;
	/** Asset folder of the bundled tracks; null or empty when their uri is the whole asset path. */
	public String folder;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Set from the playback service; not saved in the playlist file. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Details some managers carry over from the playlist they expand; kept in memory, not in the playlist file. */
	public String title, subtitle, album, link, copyright, version, publishedDate, fileName, playlistLoadUrl;
	public String type, source, format, options, metadata, settings, extras, customUrls, defaultTrackType;
	public String[] files, titles, descriptions, trackTypes;
	public int position, audioBackIntervalsBeforeShowingReview, audioBackIntervalsIfReviewed,
			audioTickerIntervalSecsBeforeShowingReview, audioTickerIntervalSecsIfReviewed;
	public long creationTime;
	public boolean autoStart, autoReconnect;

	/**
	 * Tracks in list order. Only build() and fromJson add to it, and nothing in this class removes
	 * from it.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * An index into items, not a position in the shuffled order.
	 */
	private int currentIndex = -1;
	/**
	 * A permutation of item indexes giving the shuffled play order; it is null until first needed
	 * and rebuilt when its size no longer matches items.
	 */
	private List<Integer> shuffleOrder;

	Playlist() {
	}

	/** Creates the random source that shuffled play uses. */
	static synchronized void ensureInitialized() {
		// The null check sits inside a synchronized method, so concurrent first calls create only
		// one Random.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * A playlist is expandable, that is loaded and expanded in the background by its playlist
	 * manager and refreshed from its menu, when it has a track on the web (a stream or a remote
	 * file). A list of bundled assets only is fixed and is built from the arrays at once.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < files.length; i++) {
			// types must have an entry for every file or this throws. The first downloadable track
			// ends the scan, and an empty files array gives false.
			if (new AudioItem(files[i], null, null, AudioItem.Type.fromString(types[i])).isDownloadable()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		// Always false on an empty list.
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the item at index (the key the cache service knows it by), or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by AudioItem.isSameAs rather than by reference, and returns the first match.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so the result is then -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// No range check: an out-of-range index makes getCurrentItem return null, and next() then
		// starts from the first track in order.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// An index equal to currentIndex still fails when it is out of range, so -1 is never
		// reported as current.
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in playback order. At the end it starts over unless the repeat mode
	 * is OFF, in which case it stays and returns false. A track that ended under ONE_TRACK is
	 * played again.
	 */
	public boolean next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// Only an automatic advance under ONE_TRACK keeps the index; a manual skip moves on as
		// usual. Without a valid current track, playback starts from the beginning of the order.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Example with 3 tracks, SEQUENTIAL, current 2: position 2, and 3 is not below 3, so
		// ALL_TRACKS goes to index 0 while OFF returns false with the index unchanged. With no
		// current track the position is -1, so the first track in order is chosen.
		int position = orderPosition();
		if (position + 1 < count) {
			currentIndex = orderAt(position + 1);
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = orderAt(0);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track in playback order. At the start it goes to the last track unless
	 * the repeat mode is OFF, in which case it stays and returns false.
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		int position = orderPosition();
		// With no current track the position is -1: OFF returns false, otherwise the last track in
		// order becomes current.
		if (position > 0) {
			currentIndex = orderAt(position - 1);
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = orderAt(count - 1);
		} else {
			return false;
		}
		return true;
	}

	// Position of the current track in the playback order, -1 when none is current.
	private int orderPosition() {
		if (!isValidIndex(currentIndex)) {
			return -1;
		}
		// In shuffle mode the list index is looked up in the permutation; with order [2,0,1],
		// index 0 is at position 1.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder().indexOf(currentIndex) : currentIndex;
	}

	private int orderAt(int position) {
		// Inverse of orderPosition: with order [2,0,1], position 1 maps back to index 0.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder().get(position) : position;
	}

	private List<Integer> shuffleOrder() {
		// Rebuilt only when the item count changes, so one shuffled order holds across calls.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			ensureInitialized();
			shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				shuffleOrder.add(i);
			}
			// ensureInitialized above guarantees random is non-null here.
			Collections.shuffle(shuffleOrder, random);
		}
		return shuffleOrder;
	}

	/** The same station playlist: same id, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		// A playlist without an id never matches anything, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same playlist object, as Object.equals compares. */
	public boolean matches(Object other) {
		return other == this;
	}

	/**
	 * Reads a playlist from, or writes one to, a file in the app's files folder. A cancel sets
	 * {@link #state} to CANCELLED; the work stops at its next step.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set from another thread is seen by load and save at their next
		 * check.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/** Last modification time of the file read or written, in milliseconds. */
		public long timestamp;

		/**
		 * Set by the constructor for saving, or replaced by a successful load.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** True if the file could not be parsed or written. */
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** The playlist read by {@link #load}, or the one given to be saved. */
		public Playlist getPlaylist(Context context) {
			// Returns null before a successful load on a loader created without a playlist.
			return playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException and a read error
		 * IOException; a file that is no playlist ends in FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts does nothing and stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			File file = context.getFileStreamPath(filename);
			// FAILED is set before throwing, so callers that catch the exception also see it in
			// state.
			if (!file.exists()) {
				state = LoaderState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			// The timestamp is taken before reading, from the same file that the read opens.
			timestamp = file.lastModified();
			String text;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				// The whole file is buffered and decoded at once, so a multi-byte character split
				// across two reads stays intact.
				text = bytes.toString("UTF-8");
			} finally {
				// Closed in finally, so a read error still releases the file before the
				// IOException propagates.
				in.close();
			}
			// A cancel that arrived during reading skips parsing, and state stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			try {
				Playlist loaded = fromJson(new JSONObject(text));
				// A cancel during parsing discards the result and leaves both playlist and state
				// untouched.
				if (!isCancelled()) {
					playlist = loaded;
					state = LoaderState.FINISHED;
				}
			} catch (JSONException e) {
				// Text that is not a JSON object, or that lacks a required key, ends in FAILED
				// without throwing, unlike a missing file.
				state = LoaderState.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			byte[] bytes;
			try {
				// Serialising before opening means a JSON error leaves the existing file as it
				// was.
				bytes = toJson(playlist).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any previous content of the file.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				out.close();
			}
			// Read from the file system after the write, so it matches what a later load records.
			timestamp = context.getFileStreamPath(filename).lastModified();
			// A cancel during writing leaves CANCELLED even though the file was written.
			if (!isCancelled()) {
				state = LoaderState.FINISHED;
			}
		}

		/**
		 * JSONObject.put with a null value removes the key, so null fields are simply absent and
		 * the optString calls in fromJson read them back as null.
		 */
		static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("imageUrl", playlist.imageUrl);
			json.put("category", playlist.category);
			json.put("folder", playlist.folder);
			// Written only when set, matching the has() check in fromJson.
			if (playlist.expandMode != null) {
				json.put("expandMode", playlist.expandMode.name());
			}
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			// A list index is saved, not the shuffled order, so a new permutation is made after
			// loading.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				// Written with toString() and read back with AudioItem.Type.fromString, so the two
				// must agree.
				track.put("type", item.type.toString());
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.category = json.optString("category", null);
			playlist.folder = json.optString("folder", null);
			if (json.has("expandMode")) {
				playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			}
			// Unlike the optional keys, these use get methods that throw JSONException when the
			// key is absent, which load turns into FAILED.
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// uri and type are required for each track; the other track fields fall back to
				// null.
				AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), AudioItem.Type.fromString(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.items.add(item);
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a station's track arrays (files, titles, descriptions and types,
	 * one entry per track). {@link #path} becomes the playlist's asset folder.
	 */
	public static class PlaylistExpander {

		public String id;
		public String description;
		public String author;
		public String imageUrl;
		public String category;
		public String path;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Details some managers carry over to the playlist built; kept in memory, not in the playlist file. */
		public String title, subtitle, album, link, copyright, version, publishedDate, fileName, playlistLoadUrl;
		public String type, source, format, options, metadata, settings, extras, customUrls, defaultTrackType;
		public String[] files, titles, descriptions, trackTypes;
		public int position, audioBackIntervalsBeforeShowingReview, audioBackIntervalsIfReviewed,
				audioTickerIntervalSecsBeforeShowingReview, audioTickerIntervalSecsIfReviewed;
		public long creationTime;
		public boolean autoStart, autoReconnect;
		/**
		 * Copied unchanged by build(); -1 leaves the built playlist with no current track.
		 */
		public int currentIndex = -1;

		/**
		 * Collects tracks across expand calls. build() copies them into the new playlist, so later
		 * expands do not change a playlist that was already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Uses PlaylistLoader's state values; volatile so that cancel() from another thread stops
		 * expand at its next check.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * Sets no fields; id and path stay null until they are assigned.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String path) {
			this.id = id;
			this.path = path;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Adds the tracks of the four string arrays. An unknown track type throws. */
		public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
			// All four arrays are read in full before expand walks them.
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
					resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
		}

		/** Adds one track per file; stops early when cancelled. An unknown track type throws. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			// files sets the count; titles, descriptions and types need at least as many entries,
			// or indexing throws.
			for (int i = 0; i < files.length; i++) {
				// Checked per track, so a cancel keeps the tracks added so far and never reaches
				// FINISHED.
				if (isCancelled()) {
					return this;
				}
				// Each call appends, so expanding twice yields both sets of tracks.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
			}
			// A cancel arriving after the last track still wins over FINISHED.
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/**
		 * Makes a new Playlist on each call and does not check state, so a cancelled expander
		 * yields a partial track list.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.folder = path;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// addAll copies the item references into the playlist's own list.
			playlist.items.addAll(items);
			playlist.title = title;
			playlist.subtitle = subtitle;
			playlist.album = album;
			playlist.link = link;
			playlist.copyright = copyright;
			playlist.version = version;
			playlist.publishedDate = publishedDate;
			playlist.fileName = fileName;
			playlist.playlistLoadUrl = playlistLoadUrl;
			playlist.type = type;
			playlist.source = source;
			playlist.format = format;
			playlist.options = options;
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.extras = extras;
			playlist.customUrls = customUrls;
			playlist.defaultTrackType = defaultTrackType;
			// The arrays are shared by reference, not copied.
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			playlist.position = position;
			playlist.audioBackIntervalsBeforeShowingReview = audioBackIntervalsBeforeShowingReview;
			playlist.audioBackIntervalsIfReviewed = audioBackIntervalsIfReviewed;
			playlist.audioTickerIntervalSecsBeforeShowingReview = audioTickerIntervalSecsBeforeShowingReview;
			playlist.audioTickerIntervalSecsIfReviewed = audioTickerIntervalSecsIfReviewed;
			playlist.creationTime = creationTime;
			playlist.autoStart = autoStart;
			playlist.autoReconnect = autoReconnect;
			// Not checked against the item count, so an index beyond the tracks makes
			// getCurrentItem return null.
			playlist.currentIndex = currentIndex;
			return playlist;
		}
	}
}
