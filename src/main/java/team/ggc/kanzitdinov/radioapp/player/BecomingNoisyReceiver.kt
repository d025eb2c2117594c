/*
 * Pauses Player.FM when the system broadcasts ACTION_AUDIO_BECOMING_NOISY, as when headphones are
 * unplugged, and ignores every other intent.
 */
package team.ggc.kanzitdinov.radioapp.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

internal class BecomingNoisyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent?.action) {
            Player.FM.pause()
        }
    }
}
