/*
 * Fills the activity's track-info fields from the metadata lookup for one audio item and swaps the
 * progress dialog for the track-info dialog. Title and description come from the item. Artist,
 * album and year come from the metadata, or are blank when it is null, and the Shoutcast field is
 * cleared.
 */
package net.mivorio.dev715649.app992346;

final class TrackInfoMetadataListener implements MetadataListener {

    final Audio549884 activity;
    final AudioItem item;

    TrackInfoMetadataListener(Audio549884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(Audio549884.ID_DIALOG_GETTING_TRACK_INFO);
        // Reset first so no field from a previously shown track survives.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;

        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio549884.ID_DIALOG_TRACK_INFO);
    }
}
