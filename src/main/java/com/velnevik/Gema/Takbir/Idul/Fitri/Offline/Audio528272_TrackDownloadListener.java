/*
 * Per-item download callback for Audio528272: a result is passed together with the bound item to
 * showTrackInfoDialog.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * On error codes -3 and -1 only, the url is kept in lastErrorHtml. All other codes are ignored.
 */
final class Audio528272_TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio528272 activity;
   final AudioItem item;
	
	Audio528272_TrackDownloadListener(Audio528272 activity, AudioItem item) {
		this.activity = activity;
      this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// The item fixed at construction, not anything in the result, decides which track the info
		// is shown for.
		activity.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastErrorHtml = url;
			break;
		}
	}

}
