package com.miritix.alanjackson;

final class Audio540941_MetadataListener
implements MetadataTask.TrackListener {
    final Audio540941
	outer;

	final AudioItem
	item;

	Audio540941_MetadataListener(final Audio540941 activity,
				   final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(Track t) {
		outer.showTrackInfo(item, t);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only error types -3 and -1 keep the url in lastBad7HtmlUrl. Other errors are dropped.
		if (errorType == -3 ||
			errorType == -1) {
			outer.lastBad7HtmlUrl = url;
		}
	}
}
