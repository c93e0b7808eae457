package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Fills the owner's track info fields for one item once its details arrive.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(Audio528274 owner, AudioItem item_parameter) {
		this.owner = owner;
		item = item_parameter;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {

		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopRefreshSpinner();

		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty, while title and description still come
		// from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfo();

		owner.showingTrackInfo = true;

		owner.showTrackInfoLayout();
		owner.showDialog(2);
	}

	final Audio528274 owner;
	final AudioItem item;
}
