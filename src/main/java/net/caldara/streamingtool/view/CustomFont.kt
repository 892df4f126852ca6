/*
 * Loads the icon font from app assets once, on first use of typeface.
 */
package net.caldara.streamingtool.view

import android.graphics.Typeface
import net.caldara.streamingtool.App

object CustomFont {

    val FONT_URL = "fonts/iconfont.ttf"

    val typeface: Typeface by lazy {
        Typeface.createFromAsset(App.applicationContext.assets, FONT_URL)
    }

}
