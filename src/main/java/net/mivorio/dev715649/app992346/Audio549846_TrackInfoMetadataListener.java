/*
 * A callback that fills the activity's track-info fields from the item and the fetched metadata,
 * then shows the track-info dialog. When metadata is null, artist, album and year become empty
 * strings. Notes are always cleared, and title and description always come from the item.
 */
package net.mivorio.dev715649.app992346;

final class Audio549846_TrackInfoMetadataListener
    implements MetadataListener
{
	final Audio549846 audio;
    final AudioItem item;

    Audio549846_TrackInfoMetadataListener(Audio549846 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The fields are filled and the views refreshed before showDialog, so the dialog opens
        // with the current values.
        audio.removeDialog(Audio549846.DIALOG_GETTING_TRACK_INFO);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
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
        audio.showDialog(Audio549846.DIALOG_TRACK_INFO);
    }
}
