/*
 * Built by Audio528278.createUnreadableRunnable; it shows dialog 2 for an item with no lookup
 * result, setting artist, album, year and shoutcast to empty strings.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528278_TrackInfoShowRunnable implements Runnable {
	final Audio528278 activity;
	final AudioItem item;
	
	Audio528278_TrackInfoShowRunnable(Audio528278 _activity, AudioItem item) {
		activity = _activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same dialog flow as the track info listener, but with no lookup result: only the title
		// and description come from the item.
		activity.removeDialog(3);
		activity.endFetch();
		// Called before the fields are written, while the loaded listener calls it just before
		// showDialog(2).
		activity.dropInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are set before the dialog is refreshed and shown.
		activity.scrollInfoToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
