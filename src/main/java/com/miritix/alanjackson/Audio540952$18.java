package com.miritix.alanjackson;

final class Audio540952$18 implements Runnable {
    final Audio540941
	outer;

	final AudioItem
	item;

	Audio540952$18(final Audio540941 activity,
				   final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's title and description. Unlike the
		// callback, it clears the cache before refreshing.
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
