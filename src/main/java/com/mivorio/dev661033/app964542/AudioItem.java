/*
 * Describes one playlist track and carries it between components as a Parcelable. Type decides how
 * the track is opened and how it is written. isSameAs compares only uri and type, so titles and
 * tags never affect identity. writeToParcel and CREATOR must handle the seven fields in the same
 * order.
 */
package com.mivorio.dev661033.app964542;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, an audio file bundled in the assets, or an audio file
 * named by its uri. Artist, album and year are filled in later from the track info.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track. In the track types string arrays and in the playlist file it is written
	 * as "stream", "asset" or "file".
	 */
	public enum Type {
		STREAM, ASSET, FILE;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** "stream", "asset" or "file"; any other value throws IllegalArgumentException. */
		public static Type fromString(String str) {
			// Trimmed and upper-cased with Locale.US, so " Stream " gives STREAM; a null str
			// throws NullPointerException.
			return valueOf(str.trim().toUpperCase(Locale.US));
		}

		@Override
		public String toString() {
			// Locale.US keeps the lower-casing independent of the device language, so the written
			// form always matches what fromString accepts.
			return name().toLowerCase(Locale.US);
		}
	}

	public String title;
	public String description;
	/** Stream or file URL, or for an asset its path below the playlist's folder. */
	public String uri;
	public Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item without a track; it matches no playlist row. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.FILE);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file or stream that is not bundled with the app. */
	public boolean isDownloadable() {
		return !isAsset() && hasShareableUri();
	}

	/** True if the uri is a web address that can be passed on to others. */
	public boolean hasShareableUri() {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** The same track: same uri and type. */
	public boolean isSameAs(AudioItem other) {
		// Two null uris count as equal; title, artist and the other metadata are not compared.
		return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Also true when both are null, through a == b.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// type is written by name and must not be null, since both type.name() here and
		// Type.valueOf in CREATOR would throw.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title, description and type are read
			// in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
