/*
 * A clickable rounded button that inflates a label and an icon into itself. It styles them from
 * the standard background, src and text XML attributes. Its setters pass colour, text and drawable
 * changes to those inner views, and background colours go to the root layout's drawable.
 */
package com.belleren.client.android.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belleren.client.android.R

class RoundedButton(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var buttonLabel: TextView
    private lateinit var buttonImage: ImageView

    init {

        // Variable customisation.
        val attributesArray = intArrayOf(
            android.R.attr.background,
            android.R.attr.src,
            android.R.attr.text
        )
        // obtainStyledAttributes expects the attribute ids in ascending order
        attributesArray.sort()

        with (context.obtainStyledAttributes(attrs, attributesArray)) {
            // Each index comes from indexOf on the sorted array, because the typed array follows
            // the order of the array passed in. The accent colour is used when no background is
            // given.
            val backgroundAttr = getColor(attributesArray.indexOf(android.R.attr.background), context.getColor(R.color.colorAccent))
            val imageAttr = getDrawable(attributesArray.indexOf(android.R.attr.src))
            val textAttr = getText(attributesArray.indexOf(android.R.attr.text))
            // The values are copied out first, because the typed array may not be read after
            // recycle.
            recycle()

            // Inflate layout.
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.button_rounded_rectangle, this@RoundedButton, true).apply {
                    // Obtain reference to components.
                    rootLayout = findViewById<ConstraintLayout>(R.id.layout_rounded_button_root)
                    buttonLabel = findViewById<TextView>(R.id.text_view_rounded_button)
                    buttonImage = findViewById<ImageView>(R.id.image_view_rounded_button)
                }

            // The colour only changes when the root's background is a gradient, shape or colour
            // drawable.
            rootLayout.setDrawableBackgroundColor(backgroundAttr)
            buttonLabel.text = textAttr
            buttonImage.setImageDrawable(imageAttr)
        }

        setClickable(true)
        setFocusable(true)
    }

    override fun setBackgroundColor(color: Int) {
        rootLayout.setDrawableBackgroundColor(color)
    }

    fun setContentColor(color: Int) {
        buttonLabel.setTextColor(color)
        buttonImage.setColorFilter(color)
    }

    fun setDrawable(drawable: Drawable?) {
        buttonImage.setImageDrawable(drawable)
    }

    fun setText(text: CharSequence) {
        buttonLabel.text = text
    }

    /**
     * The icon takes only the list's default colour, so unlike the label it does not follow state
     * changes.
     */
    fun setTextColor(colorStateList: ColorStateList) {
        buttonLabel.setTextColor(colorStateList)
        buttonImage.setColorFilter(colorStateList.defaultColor)
    }

    fun setBackgroundColor(colorStateList: ColorStateList) {
        rootLayout.setDrawableBackgroundColor(colorStateList)
    }

    fun setText(resId: Int) {
        buttonLabel.setText(resId)
    }
}
