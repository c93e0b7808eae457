package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Fills the track info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

			final Audio528269 owner;
			final AudioItem item;

			TrackInfoLoadedListener(Audio528269 audio528269, AudioItem item) {
				owner = audio528269;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				owner.removeDialog(3);

				owner.clearTrackInfoDialog();

				owner.trackInfoTitle = item.title;

				// With no track info, artist, album and year are blanked so values from an earlier
				// track do not remain.
				if ((trackInfo != null)) {
					owner.trackInfoArtist = trackInfo.artist;
					owner.trackInfoAlbum = trackInfo.album;
					owner.trackInfoYear = trackInfo.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}

				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;

				// Runs after every field is assigned and before the dialog is shown.
				owner.applyTrackInfoFields();
				
				owner.showingTrackInfo = true;
				owner.prepareTrackInfoView();
				owner.showDialog(2);
			}
		}
