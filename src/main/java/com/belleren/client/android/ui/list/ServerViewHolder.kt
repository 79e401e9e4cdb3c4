/*
 * Binds one server row, showing the server's name and whether this row is the selected one.
 */
package com.belleren.client.android.ui.list

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belleren.client.android.R
import com.belleren.client.android.objects.Group

class ServerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val serverNameTextView = itemView.findViewById<TextView>(R.id.text_view_server)
    private val selectedIndicator = itemView.findViewById<ImageView>(R.id.image_view_selected_indicator)

    /**
     * INVISIBLE keeps the indicator's space, so toggling the selection does not resize the row.
     */
    fun setSelectedIndicatorVisible(visible: Boolean) {
        selectedIndicator.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun bind(context: Context, server: Group.Server?, selected: Boolean) {
        setSelectedIndicatorVisible(selected)
        // A null server and a server without a name both show the same load-failure text, so no
        // name from an earlier bound row is left in the view.
        if (server == null) {
            serverNameTextView.text = context.getString(R.string.server_picker_item_load_fail)
        } else {
            serverNameTextView.text = server.name ?: context.getString(R.string.server_picker_item_load_fail)
        }
    }
}
