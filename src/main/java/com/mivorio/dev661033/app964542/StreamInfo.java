/*
 * Immutable holder for one parse of a stream host's status page. StreamInfoTask builds it from the
 * page's numbers, which come in page order and are rearranged into this constructor's order.
 */
package com.mivorio.dev661033.app964542;

/**
 * What a stream's host tells about the station on its status page: whether it is on the air,
 * its listener counts, its bitrate and the song playing now.
 */
public final class StreamInfo
{
    /**
     * Zero counts and an empty title rather than null, which keeps getSongTitle non-null for the
     * shared instance too.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the station is off the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle)
    {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "no station info"; callers compare by identity. */
    public static StreamInfo empty()
    {
        // Always the same object, so a caller can test for it with ==.
        return EMPTY;
    }

    /** Never null; empty when the host names no song. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
