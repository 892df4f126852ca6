/*
 * Text view pinned to the shared icon font: the typeface getter returns it, and the one-argument
 * setter discards its argument and passes that font up.
 */
package net.caldara.streamingtool.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class IconTextView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attributeSet, defStyleAttr) {

    override fun getTypeface(): Typeface = CustomFont.typeface

    override fun setTypeface(tf: Typeface?) {
        super.setTypeface(CustomFont.typeface)
    }

}
