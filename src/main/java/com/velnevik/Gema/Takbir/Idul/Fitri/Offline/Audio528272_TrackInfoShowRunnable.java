package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528272_TrackInfoShowRunnable implements Runnable {
	
	final Audio528272 this$0;
   final AudioItem val$item;
	
	Audio528272_TrackInfoShowRunnable(Audio528272 pAudio528272, AudioItem argaudioitem) {
		this$0 = pAudio528272;
      val$item = argaudioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description. Unlike onTrackInfo, this calls
		// prepareTrackInfoDialog before the fields are filled.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
