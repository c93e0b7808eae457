/*
 * Download callback for one Audio528278 item: onResult passes that item and the result to
 * showTrackInfo, and onDownloadError may keep the url in lastBadHtml.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528278_TrackDownloadListener implements Downloader.DownloadListener {
	final Audio528278 activity;
	final AudioItem item;
	
	Audio528278_TrackDownloadListener(Audio528278 _activity, AudioItem item) {
		activity = _activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url; other codes leave lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = url;
	}
}
