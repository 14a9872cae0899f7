package com.miritix.alanjackson;

final class Audio540941_TrackInfoFallback implements Runnable {
    final Audio540941
	outer;

	final AudioItem
	item;

	Audio540941_TrackInfoFallback(final Audio540941 activity,
				   final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows the track info dialog with only the item's title and description.
		// Unlike the callback, it clears the cache before refreshing.
		outer.removeDialog(Audio540941.DIALOG_SHOW_PROGRESS);
		outer.resetTrackInfo();
		outer.clearTrackInfoCache();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio540941.DIALOG_SHOW_TRACKINFO);
	}
}
