package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * On error codes -3 and -1 only, the url is kept in lastErrorHtml. All other codes are ignored.
 */
final class Audio528272_TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio528272 this$0;
   final AudioItem val$item;
	
	Audio528272_TrackDownloadListener(Audio528272 pAudio528272, AudioItem argaudioitem) {
		this$0 = pAudio528272;
      val$item = argaudioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this$0.showTrackInfoDialog(val$item, result);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			this$0.lastErrorHtml = url;
			break;
		}
	}

}
