package com.quaveza.bestsoundeffects;

final class Audio499724$18 implements Runnable {
    final Audio499724 owner;
    final AudioItem item;

    Audio499724$18(
            final Audio499724 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs without tags: artist, album, year and shoutcast are blanked, and only the
        // item's title and description fill the track info.
        this.owner.removeDialog(3);
        Audio499724.clearRunningTask(this.owner);
        Audio499724.removeTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio499724.buildTrackInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
