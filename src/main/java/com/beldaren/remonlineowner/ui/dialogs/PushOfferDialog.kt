package com.beldaren.remonlineowner.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.beldaren.remonlineowner.BuildConfig
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

/**
 * config selects the message and must be one of the PUSH_CONFIRM_* values from
 * ISettingsDataSource. Any other value builds a dialog with no message or buttons, so only
 * onDismiss can fire. The defaults give the no-argument constructor the system recreates it with.
 */
class PushOfferDialog(private val listener: Listener? = null,
                      private val config: Int = 0) : DialogFragment(), DialogInterface.OnClickListener {

    interface Listener {
        fun onPositive()

        fun onNegative()

        fun onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated without the caller's listener (no fragment factory of the host gives one):
        // nothing could take the answer, so the dialog closes.
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails if the fragment is not attached to an activity.
        val context = activity as Context
        val builder = AlertDialog.Builder(context)

        // All three modes use the same OK/No buttons; only the message differs.
        if(config == ISettingsDataSource.PUSH_CONFIRM_ENABLE) {
            builder.setMessage(R.string.label_two_factor_auth_enable)
            builder.setPositiveButton(R.string.button_ok, this)
            builder.setNegativeButton(R.string.button_no, this)
        }
        else if(config == ISettingsDataSource.PUSH_CONFIRM_DISABLE) {
            builder.setMessage(R.string.label_two_factor_auth_disable)
            builder.setPositiveButton(R.string.button_ok, this)
            builder.setNegativeButton(R.string.button_no, this)
        }
        else if(config == ISettingsDataSource.PUSH_CONFIRM_ENTRANCE) {
            if(BuildConfig.FLAVOR_region == "ru")
                builder.setMessage(R.string.label_two_factor_auth_sign_in_remonline)
            else
                builder.setMessage(R.string.label_two_factor_auth_sign_in)
            builder.setPositiveButton(R.string.button_ok, this)
            builder.setNegativeButton(R.string.button_no, this)
        }
        // Set for every config, including one that matches no branch.
        builder.setOnDismissListener { listener?.onDismiss() }

        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) { super.onCancel(dialog); listener?.onDismiss() }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> listener?.onPositive()
            DialogInterface.BUTTON_NEGATIVE -> listener?.onNegative()
            // Routed to onDismiss, the same as closing the dialog.
            DialogInterface.BUTTON_NEUTRAL -> listener?.onDismiss()
        }
    }
}
