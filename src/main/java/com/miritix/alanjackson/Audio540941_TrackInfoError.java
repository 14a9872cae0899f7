package com.miritix.alanjackson;

import android.widget.Toast;

final class Audio540941_TrackInfoError implements Runnable {
    final Audio540941
	outer;

	Audio540941_TrackInfoError(final Audio540941 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Closes the progress dialog, then shows a long toast saying track info could not be fetched.
		outer.removeDialog(Audio540941.DIALOG_SHOW_PROGRESS);
		Toast.makeText(outer,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
