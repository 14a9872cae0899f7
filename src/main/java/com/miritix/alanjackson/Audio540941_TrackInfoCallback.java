/*
 * Fills the activity's track info fields for one audio item from a dialog result, then shows the
 * track info dialog; title and description always come from the item, while artist, album and year
 * come from the result.
 */
package com.miritix.alanjackson;

final class Audio540941_TrackInfoCallback
implements DialogCallback {
    final Audio540941
	outer;

	final AudioItem
	item;

	Audio540941_TrackInfoCallback(final Audio540941 activity,
				   final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo info) {
		// The progress dialog is removed before the track info dialog is shown.
		outer.removeDialog(Audio540941.DIALOG_SHOW_PROGRESS);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoCache();
		outer.showDialog(Audio540941.DIALOG_SHOW_TRACKINFO);
	}
}
