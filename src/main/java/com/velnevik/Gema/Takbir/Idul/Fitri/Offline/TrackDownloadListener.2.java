package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Passes download outcomes for one item back to its owner.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	TrackDownloadListener(Audio528274 owner, AudioItem item_parameter) {
		this.owner = owner;
		item = item_parameter;
	}

	@Override
	public final void onDownloadError(final String filename, final int error) {

		// Only error codes -3 and -1 record the filename as lastUrl; other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				owner.lastUrl = filename;
				break;
		}
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	final Audio528274 owner;
	final AudioItem item;
}
