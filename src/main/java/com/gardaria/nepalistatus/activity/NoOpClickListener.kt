/*
 * Dialog button listener that does nothing, so the button just dismisses its dialog.
 */
package com.gardaria.nepalistatus.activity

import android.content.DialogInterface

/** No-op [DialogInterface.OnClickListener].  */
internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // no-op
    }
}
