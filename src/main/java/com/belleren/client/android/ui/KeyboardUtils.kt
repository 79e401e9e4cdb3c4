/*
 * Hides the soft keyboard from a fragment's window, skipping the call when the fragment has no
 * activity.
 */
package com.belleren.client.android.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

fun hideKeyboard(fragment: Fragment) {
    (fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(fragment.view?.windowToken, 0)
}
