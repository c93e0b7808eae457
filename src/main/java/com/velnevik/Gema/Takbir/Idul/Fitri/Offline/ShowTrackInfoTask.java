/*
 * Swaps dialog 3 for dialog 2 filled from the item alone: title and description come from the
 * item, artist, album, year and shoutcast are cleared, the fetch is ended and the info view is
 * scrolled to the top first.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class ShowTrackInfoTask implements Runnable {

				final Audio528269 owner;
				final AudioItem item;

				ShowTrackInfoTask(Audio528269 audio528269, AudioItem item) {
					owner = audio528269;
					this.item = item;
				}

				@Override
				public final void run() {
					owner.removeDialog(3);

					owner.endFetch();

					owner.dropInfoDialog();

					owner.trackInfoTitle = item.title;

					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					
					owner.scrollInfoToTop();
					
					owner.showingTrackInfo = true;
					owner.showDialog(2);
				}
			}
