/*
 * Runnable that closes dialog 3, stops the refresh spinner and drops the info dialog, copies the
 * item's title and description into the owner's fields with the other fields blanked, then shows
 * dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class TrackInfoShowRunnable implements Runnable {
	TrackInfoShowRunnable(Audio528274 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);			
		owner.stopRefreshSpinner();
			
		owner.dropInfoDialog();
		
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;		    	
	    owner.resetTrackInfo();

		// Set before showDialog(2), so the owner knows track info is on screen.
		owner.showingTrackInfo = true;

	    owner.showDialog(2);
	}

	final Audio528274 owner;
	final AudioItem item;
}
