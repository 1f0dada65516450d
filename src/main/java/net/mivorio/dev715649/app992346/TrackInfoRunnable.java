/*
 * Shows the track-info dialog in place of the progress dialog, using only what the item itself
 * holds. Title and description come from the item, and artist, album, year and Shoutcast are left
 * blank.
 */
package net.mivorio.dev715649.app992346;

final class TrackInfoRunnable implements Runnable {

    final Audio549884 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio549884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio549884.ID_DIALOG_GETTING_TRACK_INFO);

        activity.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, while
        // TrackInfoMetadataListener prepares it afterwards.
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(Audio549884.ID_DIALOG_TRACK_INFO);
    }
}
