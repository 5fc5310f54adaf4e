package com.quaveza.bestsoundeffects;

final class Audio499724$16 implements IcyInfoTask.Callback {
    final Audio499724 owner;
    final AudioItem item;

    Audio499724$16(
            final Audio499724 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(final ListenerStats listenerStats) {
        Audio499724.showStreamInfo(this.owner, this.item, listenerStats);
    }

    @Override
    public final void onHtmlReceived(final String lastHtml, final int code) {
        // Only codes -3 and -1 store the HTML; any other code leaves the owner's lastHtml
        // unchanged.
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.lastHtml = lastHtml;
    }
}
