package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528272_TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio528272 this$0;
   final AudioItem val$item;
	
	Audio528272_TrackInfoLoadedListener(Audio528272 pAudio528272, AudioItem argaudioitem) {
		this$0 = pAudio528272;
      val$item = argaudioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info sets artist, album and year to
		// empty strings.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

}
