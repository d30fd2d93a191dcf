/*
 * Runs against its owner to swap dialog 3 for dialog 2. Before showing it, it clears the owner's
 * infoTask and gettingTrackInfo, then sets the track info fields from the item, with title and
 * description taken from it and the other fields left blank.
 */
package com.mivorio.dev546104.app972790;

final class Audio532116ShowTrackInfoRunnable
    implements Runnable
{
    final Audio532116 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackScrollReset();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    Audio532116ShowTrackInfoRunnable(Audio532116 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
