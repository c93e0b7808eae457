/*
 * Built by Audio528278.createInfoListener for one item. It writes the activity's track info fields
 * from the item and the lookup, calls endFetch, scrollInfoToTop and dropInfoDialog, and opens
 * dialog 2 last.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528278_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio528278 activity;
	final AudioItem item;
	
	Audio528278_TrackInfoLoadedListener(Audio528278 _activity, AudioItem item) {
		activity = _activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before showing the track info in dialog 2.
		activity.removeDialog(3);
		activity.endFetch();
		activity.trackInfoTitle = item.title;
		// With no info, the fields are blanked so values from a previous track are not shown.
		if (info != null) {
			// Copied as given; when info comes from AssetInfoTask.read, a missing tag is null
			// here, not empty.
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields must be set before the dialog is refreshed and shown.
		activity.scrollInfoToTop();
		activity.showingTrackInfo = true;
		activity.dropInfoDialog();
		activity.showDialog(2);
	}
}
