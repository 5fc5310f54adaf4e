package com.quaveza.bestsoundeffects;

final class Audio499724$18 implements Runnable {
    final /* synthetic */ Audio499724 owner;
    final /* synthetic */ AudioItem aMetaData;

    Audio499724$18(
            final Audio499724 this$0,
            final AudioItem aMetaData) {
        this.owner = this$0;
        this.aMetaData = aMetaData;
    }

    @Override
    public final void run() {
        // This runs without tags: artist, album, year and shoutcast are blanked, and only the
        // item's title and description fill the track info.
        this.owner.removeDialog(3);
        Audio499724.access$5300(this.owner);
        Audio499724.access$5500(this.owner);
        this.owner.trackInfoTitle = this.aMetaData.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.aMetaData.description;
        Audio499724.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
