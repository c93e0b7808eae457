/*
 * Built by Audio528271.createUnreadableRunnable for one item. It performs the same dialog 3 to
 * dialog 2 switch as the loaded listener, calling endFetch and setting showingTrackInfo, but
 * without any lookup result.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Same result as a null track info: title and description come from the item and the other
 * fields are blank.
 */
final class Audio528271_TrackInfoShowRunnable implements Runnable
{
    final Audio528271 audio;
    final AudioItem item;
    
    Audio528271_TrackInfoShowRunnable(final Audio528271 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Unlike the listener, dropInfoDialog runs here before the fields are filled.
        this.audio.removeDialog(3);
        this.audio.endFetch();
        this.audio.dropInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        // Shoutcast is blanked along with the rest, so nothing from an earlier track remains in
        // dialog 2.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.scrollInfoToTop();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
