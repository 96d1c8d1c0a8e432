/*
 * Base for fragments that need the app-wide view model factory and a red, top-anchored error
 * snackbar. The factory is fetched in onAttach, so subclasses can use it from onAttach on. The
 * snackbar helper needs an attached host activity, because requireActivity and requireContext
 * throw otherwise.
 */
package com.beldaren.remonlineowner.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication

open class BaseFragment : Fragment() {

    /**
     * Null until the first attach, then kept across later detach and re-attach.
     */
    protected var viewModelFactory: ViewModelProvider.Factory? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fetched only once; a factory that is already set is not replaced.
        if (viewModelFactory == null) {
            val application: RemOnlineDirectorApplication =
                context.applicationContext as RemOnlineDirectorApplication
            viewModelFactory = application.viewModelFactory
        }
    }

    protected fun showSnackError(text: String) {
        val snackbar =
            Snackbar.make(
                requireActivity().window.decorView.findViewById(android.R.id.content),
                text,
                Snackbar.LENGTH_LONG
            )
                .setBackgroundTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.red100_mobile
                    )
                )
        // Any touch dismisses the snackbar, and the event is still passed on to the view.
        snackbar.view.setOnTouchListener { v, event ->
            v.performClick()
            snackbar.dismiss()
            v.onTouchEvent(event)
        }
        (snackbar.view.layoutParams as FrameLayout.LayoutParams).apply {
            // The snackbar appears at the top of the host activity's content frame rather than at
            // the bottom.
            gravity = Gravity.TOP
        }.let {
            snackbar.view.layoutParams = it
        }
        val textView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0)
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        textView.compoundDrawablePadding =
            resources.getDimensionPixelOffset(R.dimen.snack_icon_padding)
        snackbar.show()
    }
}
