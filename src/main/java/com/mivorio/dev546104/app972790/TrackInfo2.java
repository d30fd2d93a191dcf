package com.mivorio.dev546104.app972790;

import android.text.Html;

/**
 * A live stream's figures from its server's Shoutcast-style status page (7.html): current
 * listeners, status, peak, max, unique listeners, bitrate and the song playing now.
 */
public final class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2(new int[6], "");

    public final int currentListeners;
    /** Non-zero while the station's source is on the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    /** Unique listeners. */
    public final int reportedListeners;
    public final int bitrate;
    private final String songTitle;

    private TrackInfo2(int[] figures, String songTitle) {
        currentListeners = figures[0];
        status = figures[1];
        peakListeners = figures[2];
        maxListeners = figures[3];
        reportedListeners = figures[4];
        bitrate = figures[5];
        this.songTitle = songTitle;
    }

    /** The one value meaning "no figures"; callers compare it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: six numbers and the song title (which may hold commas), separated by
     * commas in the page's text. Null when the page holds no such line.
     */
    public static TrackInfo2 parse(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7)
            return null;
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                figures[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(figures, fields[6].trim());
    }
}
