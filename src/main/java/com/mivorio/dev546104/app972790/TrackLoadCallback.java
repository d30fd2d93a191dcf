package com.mivorio.dev546104.app972790;

final class TrackLoadCallback implements StreamMetadataTask.ActionListener {
    final Audio532249 audio;
    final AudioItem item;

    TrackLoadCallback(Audio532249 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo2 info){
        audio.showTrackInfo(item, info);
    }

    /**
     * Only error codes -3 and -1 are recorded. Other codes are ignored, and a later failure
     * overwrites the stored id.
     */
    @Override
    public final void onResult(String trackId, int errorCode) {
        // Remember the track whose loading failed
        if (errorCode == -3 ||
            errorCode == -1) {
            audio.failedTrackId = trackId;
        }
    }

}
