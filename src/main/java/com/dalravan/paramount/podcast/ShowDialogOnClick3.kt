package com.dalravan.paramount.podcast

import android.app.AlertDialog
import android.view.View

/**
 * Click handler that shows its dialog and ignores the clicked view.
 */
class ShowDialogOnClick3(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.show()
    }
}
