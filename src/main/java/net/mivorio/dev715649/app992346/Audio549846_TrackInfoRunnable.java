/*
 * A Runnable that closes the progress dialog and ends the lookup. It then shows the track-info
 * dialog with only the item's title and description, and clears artist, album, year and notes.
 */
package net.mivorio.dev715649.app992346;

final class Audio549846_TrackInfoRunnable
    implements Runnable
{
	  
	final Audio549846 audio;
    final AudioItem item;

	Audio549846_TrackInfoRunnable(Audio549846 audio, AudioItem item)
    {
		this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(Audio549846.DIALOG_GETTING_TRACK_INFO);
        audio.endTrackInfoLookup();
        audio.scrollTrackInfoToTop();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoNotes = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed before showDialog, so the dialog opens with these values.
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.showDialog(Audio549846.DIALOG_TRACK_INFO);
    }
}
