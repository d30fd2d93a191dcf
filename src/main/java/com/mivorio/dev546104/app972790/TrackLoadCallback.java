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
     * Only ERROR_HTTP and ERROR_NO_STATUS are recorded. Other codes are ignored, and a later
     * failure overwrites the stored uri.
     */
    @Override
    public final void onResult(String uri, int errorCode) {
        // Remember the stream whose status lookup failed
        if (errorCode == StreamMetadataTask.ERROR_HTTP ||
            errorCode == StreamMetadataTask.ERROR_NO_STATUS) {
            audio.failedStreamUri = uri;
        }
    }

}
