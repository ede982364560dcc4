/*
 * Takes a metadata result for an audio item and fills the activity's track-info fields: title and
 * description always come from the item, while artist, album and year come from the result or
 * become empty when it is null. It then refreshes the display, sets showingTrackInfo, resets the
 * lookup state and replaces dialog 3 with dialog 2.
 */
package com.evderel.india.fullbass;

final class TrackMetadataHandler {
    final Audio528601 activity;
    final AudioItem audioItem;

    TrackMetadataHandler(Audio528601 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    public final void onTrackMetadata(AudioItem deezerTrackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (deezerTrackInfo != null) {
            this.activity.trackInfoArtist = deezerTrackInfo.artist;
            this.activity.trackInfoAlbum = deezerTrackInfo.album;
            this.activity.trackInfoYear = deezerTrackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoState();
        this.activity.showDialog(2);
    }
}
