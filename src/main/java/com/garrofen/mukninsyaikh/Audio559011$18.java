package com.garrofen.mukninsyaikh;

final class Audio559011$18 implements Runnable {
    final Audio559011 this$0;
    final AudioItem val$a;

    Audio559011$18(Audio559011 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio559011.access$5300(this.this$0);
        Audio559011.access$5500(this.this$0);
        // Fallback that shows the details dialog with only title and location when no details are
        // available.
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.val$a.uri;
        Audio559011.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
