/*
 * Dialog that inflates dialog_message and puts into tvMessage the string whose resource id the
 * caller stored in messageResId, or text_not_netword when none was set.
 */
package com.bridavel.kdksw

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.yn.magnifier.leying.R

class MessageDialogFragment : DialogFragment() {

    /**
     * Must be set before the view is created; as a plain field it is lost when the fragment is
     * recreated, and the fallback text then shows.
     */
    var messageResId:Int?=null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvMessage: TextView = requireView().findViewById(R.id.tvMessage)
        tvMessage.setText(getString(messageResId?:R.string.text_not_netword))
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
