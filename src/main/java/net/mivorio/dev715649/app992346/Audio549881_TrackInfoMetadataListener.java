/*
 * Fills the Audio549881 track-info fields from the fetched metadata, using the item's title and
 * description, and then shows the track-info dialog.
 */
package net.mivorio.dev715649.app992346;

final class Audio549881_TrackInfoMetadataListener implements MetadataListener {
    final Audio549881 audio;
    final AudioItem item;

    Audio549881_TrackInfoMetadataListener(Audio549881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The progress dialog goes first; the track info dialog shows only after every field is set.
        this.audio.removeDialog(Audio549881.GETTING_TRACK_INFO_DIALOG_ID);
        this.audio.stopBlinking();
        this.audio.trackInfoTitle = this.item.title;
        // With no metadata, artist, album and year become empty strings, so the dialog still opens
        // with just title and description.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This path never supplies Shoutcast data, so that field is always cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfo();
        this.audio.showDialog(Audio549881.TRACK_INFO_DIALOG_ID);
    }
}
