package com.mivorio.dev546104.app972790;

final class Audio532116TrackInfoActionListener
    implements StreamMetadataTask.ActionListener
{
    final Audio532116 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Only codes -3 and -1 keep the failure text in lastBadHtml. Every other code is ignored.
        switch (i)
        {
        case -4: 
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }

    Audio532116TrackInfoActionListener(Audio532116 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
