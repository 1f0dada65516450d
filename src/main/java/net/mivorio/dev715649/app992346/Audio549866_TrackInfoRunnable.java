package net.mivorio.dev715649.app992346;

final class Audio549866_TrackInfoRunnable implements Runnable {
    final Audio549866 audio;
    final AudioItem item;

    Audio549866_TrackInfoRunnable(Audio549866 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's title and description; artist, album, year and
        // Shoutcast are set to empty strings.
        this.audio.removeDialog(Audio549866.kGettingTrackInfo);
        this.audio.resetBlink();
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio549866.kShowTrackInfo);
    }
}
