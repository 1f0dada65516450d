package net.mivorio.dev715649.app992346;

final class Audio549881_TrackInfoRunnable implements Runnable {
    final Audio549881 audio;
    final AudioItem item;

    Audio549881_TrackInfoRunnable(Audio549881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and description; artist, album, year and
        // Shoutcast are set to empty strings.
        this.audio.removeDialog(Audio549881.GETTING_TRACK_INFO_DIALOG_ID);
        this.audio.stopBlinking();
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio549881.TRACK_INFO_DIALOG_ID);
    }
}
