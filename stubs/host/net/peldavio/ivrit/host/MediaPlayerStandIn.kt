package net.peldavio.ivrit.host

// Robolectric's MediaPlayer returns no PlaybackParams, which a device always has: this shadow keeps
// the ones last set. Registered for the launcher and the tests in robolectric.properties.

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
