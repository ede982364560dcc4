package com.evderel.india.fullbass;

final class LiveTrackInfoListener implements RemoteTrackInfoListener {
    final Audio528601 activity;
    final AudioItem audioItem;

    LiveTrackInfoListener(Audio528601 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    public final void onComplete(ResultItem trackInfo) {
        this.activity.showTrackInfo(this.audioItem, trackInfo);
    }

    /**
     * Only status codes -3 and -1 store the message in lastBad7HtmlUrl; every other status is
     * ignored.
     */
    public final void onStatus(String statusMessage, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBad7HtmlUrl = statusMessage;
        }
    }
}
