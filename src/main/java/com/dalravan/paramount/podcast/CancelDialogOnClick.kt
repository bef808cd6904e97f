/*
 * Cancels the given dialog on each click, ignoring the clicked view.
 */
package com.dalravan.paramount.podcast

import android.app.AlertDialog
import android.view.View

class CancelDialogOnClick(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.cancel()
    }
}
