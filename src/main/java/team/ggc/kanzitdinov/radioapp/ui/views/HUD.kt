/*
 * Wraps a KProgressHUD dimmed, spinning loading indicator: show creates, displays and stores one,
 * and hide dismisses the stored one; hide before any show does nothing.
 */
package team.ggc.kanzitdinov.radioapp.ui.views

import android.content.Context
import com.kaopiz.kprogresshud.KProgressHUD

/**
 * Библиотека, создающая на UI элемент с анимацией загрузки
 *
 * @param c контекст
 * */
class HUD(c: Context) {
    private var hud: KProgressHUD? = null

    private var ctx: Context = c

    companion object {
        fun In(c: Context): HUD {
            return HUD(c)
        }
    }

    /**
     * Each call builds a new spinner and overwrites the stored one, so hide dismisses only the
     * most recent.
     */
    fun show(ctx: Context) {
        hud = KProgressHUD.create(ctx)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show()
    }

    fun hide() {
        hud?.dismiss()
    }
}
