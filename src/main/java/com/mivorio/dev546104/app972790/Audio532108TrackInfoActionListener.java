/*
 * Takes a stream lookup's answers for one item on Audio532108's behalf: metadata goes straight to
 * showTrackInfo, and result codes decide whether lastBadHtml changes.
 */
package com.mivorio.dev546104.app972790;

final class Audio532108TrackInfoActionListener implements StreamMetadataTask.ActionListener {
    final Audio532108 owner;
    final AudioItem item;

    Audio532108TrackInfoActionListener(Audio532108 audio532108, AudioItem audioItem) {
        owner = audio532108;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Codes -1 and -3 keep the stream's uri in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onResult(String uri, int responseCode) {
        switch (responseCode) {
            case -1:
                owner.lastBadHtml = uri;
                // The return keeps case -1 from falling into case -3, although both store the same
                // uri.
                return;
            case -3:
                owner.lastBadHtml = uri;
        }
    }
}
