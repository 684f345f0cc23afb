package com.weldemex.marple;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Android does by itself: Robolectric's MediaPlayer plays a file only once it
 * has been told about it.
 */
final class Host {
    private Host() {
    }

    static void registerMusic() {
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.weldemex.marple/" + R.raw.maintheme),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
    }
}
