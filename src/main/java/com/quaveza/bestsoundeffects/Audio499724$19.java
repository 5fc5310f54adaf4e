package com.quaveza.bestsoundeffects;

import android.widget.Toast;

final class Audio499724$19 implements Runnable {
    final Audio499724 owner;

    Audio499724$19(final Audio499724 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
