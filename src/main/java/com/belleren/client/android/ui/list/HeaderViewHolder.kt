/*
 * Wraps one list row's view, finds its heading text view once, and replaces that text whenever a
 * heading string is set.
 */
package com.belleren.client.android.ui.list

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belleren.client.android.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Looked up once per holder, so rebinding a recycled row only assigns text.
     */
    private val headingTextView = itemView.findViewById<TextView>(R.id.text_view_header)

    fun setHeading(headingTitle: String) {
        headingTextView.text = headingTitle
    }
}
