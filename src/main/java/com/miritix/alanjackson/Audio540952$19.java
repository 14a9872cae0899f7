package com.miritix.alanjackson;

import android.widget.Toast;

final class Audio540952$19 implements Runnable {
    final Audio540941
	outer;

	Audio540952$19(final Audio540941 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then shows a long toast saying track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
