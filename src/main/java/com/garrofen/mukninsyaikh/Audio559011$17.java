package com.garrofen.mukninsyaikh;

final class Audio559011$17 implements TrackDetailsCallback {
    final Audio559011 this$0;
    final AudioItem val$a;

    Audio559011$17(Audio559011 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(TrackDetails result) {
        // Dialog 3 is dismissed before dialog 2 opens so both are never shown together.
        this.this$0.removeDialog(3);
        Audio559011.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoGenre = result.genre;
        } else {
            // A null result still opens the details dialog, with artist, album and genre left
            // blank.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.val$a.uri;
        Audio559011.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audio559011.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
