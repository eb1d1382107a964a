package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * Fills in the now-playing info for a track. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audioplayer_1610152092_9e293c436d$17 implements TrackInfoListener
{
	final Audioplayer_1610152092_9e293c436d outer;
	final AudioItem audioItem;
	
	Audioplayer_1610152092_9e293c436d$17(final Audioplayer_1610152092_9e293c436d outer, final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
	public final void onTrackInfoFetched(final TrackInfo info)
    {
        final Audioplayer_1610152092_9e293c436d outer = this.outer;
        outer.removeDialog(3);
        Audioplayer_1610152092_9e293c436d.todoAfterTrackInfoFetched(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // When no info is returned, the artist, album and genre fields are set to empty strings
        // rather than keeping values from the previous track.
        if (info != null)
        {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audioplayer_1610152092_9e293c436d.populateNowplayingFields(this.outer);
        // infoReady is set only after every field has been filled in, so updateControls sees
        // complete data.
        this.outer.infoReady = true;
        Audioplayer_1610152092_9e293c436d.updateControls(this.outer);
        outer.showDialog(2);
    }
}
