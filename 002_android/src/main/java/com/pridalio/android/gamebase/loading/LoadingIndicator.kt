/*
 * Shows a looping frame animation centred over an activity's content and later takes it away.
 * show() adds a transparent full-screen FrameLayout holding one ImageView, and hide() stops the
 * animation and detaches that layer; both post their work to the main looper. The three fields are
 * shared between the calls, so hide() acts on whatever show() last created.
 */
package com.pridalio.android.gamebase.loading

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.pridalio.android.gamebase.R

/**
 * LoadingIndicator
 *
 */
open class LoadingIndicator {

    /**
     * Animation drawable id
     *
     * @return animation drawable id
     */
    open fun loadingAnimationResource(): Int = R.drawable.gamebase_member_webview_login_loading_animation

    /**
     * Loading container
     */
    private var container: FrameLayout? = null

    /**
     * Loading ImageView
     */
    private var imageView: ImageView? = null

    /**
     * Loading AnimationDrawable
     */
    private var animation: AnimationDrawable? = null

    /**
     * Show loading indicator.
     */
    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            container = FrameLayout(activity)
            activity.addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            container?.setBackgroundColor(Color.TRANSPARENT)

            imageView = ImageView(activity)
            // The 100 by 100 size is in pixels, not density-independent units.
            container?.addView(imageView, FrameLayout.LayoutParams(100, 100, Gravity.CENTER))
            imageView?.setBackgroundResource(loadingAnimationResource())
            // The cast requires loadingAnimationResource() to name an animation-list drawable, or
            // it throws.
            animation = imageView?.background as AnimationDrawable
            animation?.start()
        }
    }

    /**
     * Hide loading indicator.
     */
    fun hide() {
        Handler(Looper.getMainLooper()).post {
            animation?.stop()
            container?.visibility = View.INVISIBLE
            container?.removeView(imageView)

            // When show() has not run, container is null and this removal does nothing.
            val manager = container?.parent as ViewManager?
            manager?.removeView(container)
        }
    }
}
