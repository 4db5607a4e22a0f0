package net.peldavio.ivrit.host

// Stand-in for MediaPlayer's playback parameters, which Robolectric leaves native (null): the
// player keeps the speed and pitch it is given. Host code for the launcher and the tests
// (registered in src/test/resources/robolectric.properties); not part of the app.

import android.media.MediaPlayer
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

@Implements(MediaPlayer::class)
class MediaPlayerStandIn : ShadowMediaPlayer() {
    private var params = PlaybackParams()

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(value: PlaybackParams) {
        params = value
    }
}
