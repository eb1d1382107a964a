package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * Download callback for one AudioItem; once the data is ready, it passes that data on to create
 * the player.
 */
final class Audioplayer_1610152092_9e293c436d$16 implements AudioDownloader.DownloadListener
{
    final Audioplayer_1610152092_9e293c436d outer;
    final AudioItem audioItem;

    Audioplayer_1610152092_9e293c436d$16(final Audioplayer_1610152092_9e293c436d outer, final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

	@Override
	public final void onAudioDataReady(final AudioData audioData)
    {
        Audioplayer_1610152092_9e293c436d.createMediaPlayerIfNeeded(this.outer, this.audioItem, audioData);
    }

    @Override
	public final void onMessage(final String message, final int level)
    {
        switch (level)
        {
            // Only levels -3 and -1 are kept as the last error message; every other level is
            // ignored.
            case -3:
            case -1:
                this.outer.lastErrorMessage = message;
                break;
            default: 
                break;
        }
    }

}
