/*
 * Lets a Compose disposable effect close its Audio when disposed.
 */
package net.peldavio.ivrit

import androidx.compose.runtime.DisposableEffectResult

class AudioDisposable(private val audio: Audio) : DisposableEffectResult {
    override fun dispose() = audio.close()
}
