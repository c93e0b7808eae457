/*
 * Shows dialog 2 for one Audio528272 item with no lookup result; like the loaded listener it
 * removes dialog 3, calls endFetch and sets showingTrackInfo before showDialog(2).
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528272_TrackInfoShowRunnable implements Runnable {
	
	final Audio528272 activity;
   final AudioItem item;
	
	Audio528272_TrackInfoShowRunnable(Audio528272 activity, AudioItem item) {
		this.activity = activity;
      this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description. Unlike onTrackInfo, this calls
		// dropInfoDialog before the fields are filled.
		activity.removeDialog(3);
		activity.endFetch();
		activity.dropInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// scrollInfoToTop runs after all fields are written, as in the loaded listener.
		activity.scrollInfoToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
