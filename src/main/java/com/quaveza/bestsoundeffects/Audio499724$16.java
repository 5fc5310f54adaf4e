package com.quaveza.bestsoundeffects;

final class Audio499724$16 implements IcyInfoTask.Callback {
    final /* synthetic */ Audio499724 owner;
    final /* synthetic */ AudioItem cIcyMetaData;

    Audio499724$16(
            final Audio499724 this$0,
            final AudioItem cIcyMetaData) {
        this.owner = this$0;
        this.cIcyMetaData = cIcyMetaData;
    }

    @Override
    public final void onStatsLoaded(final ListenerStats listenerStats) {
        Audio499724.access$3300(this.owner, this.cIcyMetaData, listenerStats);
    }

    @Override
    public final void onHtmlReceived(final String lastHtml, final int n) {
        // Only codes -3 and -1 store the HTML; any other code leaves the owner's lastHtml
        // unchanged.
        if (n != -3 && n != -1) {
            return;
        }
        this.owner.lastHtml = lastHtml;
    }
}
