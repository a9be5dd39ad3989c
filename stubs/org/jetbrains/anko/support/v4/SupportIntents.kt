// STAND-IN for Anko's support-v4 commons (not served): startActivity<T>() on an androidx Fragment.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

/** Starts activity T from the fragment's context. */
inline fun <reified T : Activity> Fragment.startActivity() = startActivity(Intent(requireContext(), T::class.java))
