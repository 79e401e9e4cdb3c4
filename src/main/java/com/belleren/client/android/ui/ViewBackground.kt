package com.belleren.client.android.ui

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View

/**
 * Sets the background colour of this [View] when its background is a [GradientDrawable],
 * [ShapeDrawable] or [ColorDrawable]. Other backgrounds are left unchanged.
 *
 * @param colour colour to apply
 */
fun View.setDrawableBackgroundColor(colour: Int) {

    // Held in a local so the type checks below can smart-cast it. The property getter can't be
    // smart-cast.
    val background = this.background
    when {
        // Handle shape based customisation
        background is GradientDrawable -> {
            // Set colour for inside of background
            background.setColor(colour)
        }
        // Handle ShapeDrawable backgrounds
        background is ShapeDrawable -> {
            // Only the paint colour changes. The shape itself is kept.
            background.paint.color = colour
        }
        // Handle block colour.
        background is ColorDrawable -> {
            background.color = colour
        }
    }
}

/**
 * Sets the background colour of this [View] from a [ColorStateList] when its background is a
 * [GradientDrawable]. Other backgrounds are left unchanged.
 *
 * @param colorStateList colours to apply
 */
fun View.setDrawableBackgroundColor(colorStateList: ColorStateList) {

    val background = this.background
    // Only GradientDrawable takes a colour list. The colour shown then follows the drawable's
    // state.
    when {
        // Handle shape based customisation
        background is GradientDrawable -> {
            // Set colour for inside of background
            background.setColor(colorStateList)
        }
    }
}
