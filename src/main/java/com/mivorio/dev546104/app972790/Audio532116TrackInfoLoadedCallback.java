/*
 * Receives a tag lookup's result for one item, fills the owner's track info fields from it and
 * from the item, and swaps the progress dialog for dialog 2. The owner's running task and pending
 * item are cleared along the way, and the shoutcast text is emptied because a tag lookup yields no
 * stream figures.
 */
package com.mivorio.dev546104.app972790;

final class Audio532116TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio532116 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // A null result still opens dialog 2, with empty artist, album and year. Title and
        // description always come from the item.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The reset comes before showDialog(2), so a reused info view starts at its top.
        owner.trackScrollReset();
        owner.trackInfoShowing = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }

    Audio532116TrackInfoLoadedCallback(Audio532116 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
