/*
 * Fills the activity's track-info fields from the audio item alone, keeping its title and
 * description and blanking artist, album, year and the remaining field. It then refreshes the
 * display, sets showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.evderel.india.fullbass;

final class TitleOnlyTrackInfo implements Runnable {
    final Audio528601 activity;
    final AudioItem audioItem;

    TitleOnlyTrackInfo(Audio528601 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
