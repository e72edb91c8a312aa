package com.garrofen.mukninsyaikh;

final class Audio559011$16 implements MetadataTask.Listener {
    final Audio559011 this$0;
    final AudioItem val$a;

    Audio559011$16(Audio559011 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audio559011.access$3300(this.this$0, this.val$a, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -3 and -1 keep the message; other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            this.this$0.metadataError = errorMessage;
        }
    }
}
