package net.mivorio.dev715649.app992346;

final class Audio549846_TrackInfoMetadataListener
    implements MetadataListener
{
	final Audio549846 audio;
    final AudioItem item;

    Audio549846_TrackInfoMetadataListener(Audio549846 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before the track fields are rewritten and dialog 2 is shown.
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are set to blank, so no values from an earlier
        // track remain.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoNotes = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.scrollTrackInfoToTop();
        audio.showDialog(2);
    }
}
