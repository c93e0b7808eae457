/*
 * Delivers a TrackInfo result to whichever of two owner types built the listener. Each constructor
 * sets exactly one of owner and owner274, and onTrackInfo branches on owner274. A null TrackInfo
 * leaves artist, album and year as empty strings rather than null, and shoutcast is always
 * cleared.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Fills the track info fields for one item and then shows dialog 2 in place of dialog 3. Its
 * owner is an Audio528269 or an Audio528274.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

			final Audio528269 owner;
			final Audio528274 owner274;
			final AudioItem item;

			TrackInfoLoadedListener(Audio528269 audio528269, AudioItem item) {
				owner = audio528269;
				owner274 = null;
				this.item = item;
			}

			TrackInfoLoadedListener(Audio528274 owner, AudioItem item) {
				this.owner = null;
				owner274 = owner;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				// A non-null owner274 means the second constructor was used, so owner is null and
				// the Audio528274 path must be taken.
				if (owner274 != null) {
					onTrackInfo274(trackInfo);
					return;
				}
				owner.removeDialog(3);

				owner.endFetch();

				owner.trackInfoTitle = item.title;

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

				owner.scrollInfoToTop();
				
				owner.showingTrackInfo = true;
				owner.dropInfoDialog();
				owner.showDialog(2);
			}
		
			private void onTrackInfo274(final TrackInfo info) {

				owner274.removeDialog(3);
				// This path stops a refresh spinner instead of calling endFetch, and calls
				// resetTrackInfo instead of scrollInfoToTop, after the fields are filled.
				owner274.stopRefreshSpinner();

				owner274.trackInfoTitle = item.title;
				if (info != null) {
					owner274.trackInfoArtist = info.artist;
					owner274.trackInfoAlbum = info.album;
					owner274.trackInfoYear = info.year;
				}
				else {
					owner274.trackInfoArtist = "";
					owner274.trackInfoAlbum = "";
					owner274.trackInfoYear = "";
				}
				owner274.trackInfoShoutcast = "";
				owner274.trackInfoDescription = item.description;
				owner274.resetTrackInfo();

				owner274.showingTrackInfo = true;

				owner274.dropInfoDialog();
				owner274.showDialog(2);
			}
		}
