package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Forwards download results for one item to its owner, an Audio528269 or an Audio528274.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {

			final Audio528269 owner;
			final Audio528274 owner274;
			final AudioItem item;

			TrackDownloadListener(Audio528269 audio528269, AudioItem item) {
				owner = audio528269;
				owner274 = null;
				this.item = item;
			}

			TrackDownloadListener(Audio528274 owner, AudioItem item) {
				this.owner = null;
				owner274 = owner;
				this.item = item;
			}

			@Override
			public final void onResult(DownloadResult result) {
				if (owner274 != null) {
					owner274.showTrackInfo(item, result);
					return;
				}
				owner.showTrackInfo(item, result);
			}

			@Override
			public final void onDownloadError(String url, int statusCode) {
				// Only these two codes store the url as lastPageHtml (lastUrl in Audio528274).
				// All other codes are ignored.
				if (statusCode == -3 || 
					statusCode == -1) {
					if (owner274 != null) {
						owner274.lastUrl = url;
						return;
					}
					owner.lastPageHtml = url;
				}
			}
		}
