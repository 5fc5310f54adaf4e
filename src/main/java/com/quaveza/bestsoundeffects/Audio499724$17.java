package com.quaveza.bestsoundeffects;

final class Audio499724$17 implements TrackTagsCallback {
    final Audio499724 owner;
    final AudioItem item;

    Audio499724$17(
            final Audio499724 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(final TrackTags tags) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio499724.clearRunningTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null tags blank the artist, album and year, so these fields are always assigned on this
        // path.
        if (tags != null) {
            this.owner.trackInfoArtist = tags.artist;
            this.owner.trackInfoAlbum = tags.album;
            this.owner.trackInfoYear = tags.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The title and description always come from the item, not the tags; shoutcast is always
        // cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio499724.buildTrackInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        Audio499724.removeTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
