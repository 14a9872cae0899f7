package com.miritix.alanjackson;

final class Audio540952$17
implements DialogCallback {
    final Audio540941
	outer;

	final AudioItem
	item;

	Audio540952$17(final Audio540941 activity,
				   final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty. Title and description always come from
		// the item.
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
		outer.showDialog(2);
	}
}
