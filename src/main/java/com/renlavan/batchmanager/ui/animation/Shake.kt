package com.renlavan.batchmanager.ui.animation

import android.content.Context
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation

object Shake {

    /**
     * A short side-to-side shake, to draw the eye to a view.
     */
    fun run(context: Context): Animation {
        val distance = 8 * context.resources.displayMetrics.density
        val shake = TranslateAnimation(0f, distance, 0f, 0f)
        shake.duration = 500
        shake.interpolator = CycleInterpolator(4f)
        return shake
    }
}
