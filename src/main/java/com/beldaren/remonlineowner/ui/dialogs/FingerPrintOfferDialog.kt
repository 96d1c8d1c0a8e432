/*
 * Asks the user whether to set up fingerprint sign-in and reports the answer to the Listener given
 * at construction. onCreateDialog builds an AlertDialog whose two buttons call back into this
 * fragment's onClick. onClick maps the pressed button to onPositive or onNegative, while
 * dismissing or cancelling the dialog ends in onDismiss.
 */
package com.beldaren.remonlineowner.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.beldaren.remonlineowner.R

class FingerPrintOfferDialog(private val listener: Listener) : DialogFragment(), DialogInterface.OnClickListener {

    interface Listener {
        fun onPositive()
        fun onNegative()
        fun onDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is built with the hosting activity as its context.
        val context = activity as Context
        val builder = AlertDialog.Builder(context)

        builder.setMessage(R.string.dialog_offer_fingerprint)
        builder.setPositiveButton(R.string.button_ok, this)
        builder.setNegativeButton(R.string.button_configure_biometric_later, this)
        builder.setOnDismissListener { listener.onDismiss() }

        return builder.create()
    }

    /**
     * A cancel, such as the back key or a touch outside the dialog, is passed to the base class
     * first and then reported as onDismiss.
     */
    override fun onCancel(dialog: DialogInterface) { super.onCancel(dialog); listener.onDismiss() }

    /**
     * which is the DialogInterface button constant of the pressed button. Any other value calls
     * nothing.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> listener.onPositive()
            DialogInterface.BUTTON_NEGATIVE -> listener.onNegative()
            DialogInterface.BUTTON_NEUTRAL -> listener.onDismiss()
        }
    }
}
