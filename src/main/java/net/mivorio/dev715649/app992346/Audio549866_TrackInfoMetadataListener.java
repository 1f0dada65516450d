/*
 * Fills the Audio549866 track-info fields from the fetched metadata, using the item's title and
 * description, and then shows the track-info dialog.
 */
package net.mivorio.dev715649.app992346;

final class Audio549866_TrackInfoMetadataListener implements MetadataListener {
    final Audio549866 audio;
    final AudioItem item;

    Audio549866_TrackInfoMetadataListener(Audio549866 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The getting-track-info dialog is removed first, and the track info dialog is shown only
        // after every field is set.
        this.audio.removeDialog(Audio549866.kGettingTrackInfo);
        this.audio.resetBlink();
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
        this.audio.showDialog(Audio549866.kShowTrackInfo);
    }
}
