package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1610152092_9e293c436d$19 implements Runnable
{
	final Audioplayer_1610152092_9e293c436d outer;
	
	Audioplayer_1610152092_9e293c436d$19(final Audioplayer_1610152092_9e293c436d outer)
    {
        this.outer = outer;
    }

    @Override
	public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
