package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * Fallback for when no track info is available: it shows the title and description with the other
 * fields blank. As in $17, updateControls runs after infoReady is set.
 */
final class Audioplayer_1610152092_9e293c436d$18 implements Runnable
{
	final Audioplayer_1610152092_9e293c436d outer;
	final AudioItem audioItem;
	
	Audioplayer_1610152092_9e293c436d$18(final Audioplayer_1610152092_9e293c436d outer, final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
	public final void run()
    {
        final Audioplayer_1610152092_9e293c436d outer = this.outer;
        outer.removeDialog(3);
        Audioplayer_1610152092_9e293c436d.todoAfterTrackInfoFetched(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audioplayer_1610152092_9e293c436d.populateNowplayingFields(this.outer);
        this.outer.infoReady = true;
        Audioplayer_1610152092_9e293c436d.updateControls(this.outer);
        outer.showDialog(2);
    }
}
