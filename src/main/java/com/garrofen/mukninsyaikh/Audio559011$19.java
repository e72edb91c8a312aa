package com.garrofen.mukninsyaikh;

import android.widget.Toast;

final class Audio559011$19 implements Runnable {
    final Audio559011 this$0;

    Audio559011$19(Audio559011 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and shows a toast instead of the details dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
