package com.mivorio.dev546104.app972790;

/**
 * Playing times as the music controls show them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }
}
