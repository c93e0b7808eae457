package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Forwards download results for one item to its owner.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {

			final Audio528269 owner;
			final AudioItem item;

			TrackDownloadListener(Audio528269 audio528269, AudioItem item) {
				owner = audio528269;
				this.item = item;
			}

			@Override
			public final void onResult(DownloadResult result) {
				owner.showTrackInfo(item, result);
			}

			@Override
			public final void onDownloadError(String title, int statusCode) {
				// Only these two codes store the title as lastPageHtml. All other codes are
				// ignored.
				if (statusCode == -3 || 
					statusCode == -1) {
					owner.lastPageHtml = title;
				}
			}
		}
