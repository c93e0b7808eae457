/*
 * Listener for one Audio528272 item: it takes title and description from the item and artist,
 * album and year from the lookup, then sets showingTrackInfo and opens dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528272_TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio528272 activity;
   final AudioItem item;
	
	Audio528272_TrackInfoLoadedListener(Audio528272 activity, AudioItem item) {
		this.activity = activity;
      this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info sets artist, album and year to
		// empty strings.
		activity.removeDialog(3);
		activity.endFetch();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// trackInfoShoutcast is emptied on both branches, so no earlier value survives into dialog
		// 2.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollInfoToTop();
		activity.showingTrackInfo = true;
		activity.dropInfoDialog();
		activity.showDialog(2);
	}

}
