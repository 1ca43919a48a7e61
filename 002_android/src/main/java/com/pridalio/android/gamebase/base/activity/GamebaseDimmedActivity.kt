/*
 * Shows a full-screen dimmed backdrop with fade transitions, launches a target activity named in
 * its intent extras, and passes that activity's result back to its own caller. onCreate reads the
 * extras, copies the caller's UI visibility flags and a background color, and stores the request
 * code in dimmedRequestCode. onActivityResult checks results against that code. If the returned
 * data asks to stay alive, the target is started again with the original and returned extras
 * merged; otherwise the backdrop finishes. With no extras, or no target class and request code, it
 * finishes at once.
 */
package com.pridalio.android.gamebase.base.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.ViewGroup
import android.view.Window
import com.pridalio.android.gamebase.base.R
import com.pridalio.android.gamebase.base.log.Logger

class GamebaseDimmedActivity : Activity() {
    
    /**
     * Stays -1 until a target is launched, and onActivityResult ignores any result whose request
     * code differs from this value.
     */
    private var dimmedRequestCode = -1

    override fun onCreate(savedInstanceState: Bundle?) {

        // SDK 21 이상인 경우에만 적용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A window feature has to be requested before any content is added, so this runs ahead
            // of setContentView below.
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.enterTransition = Fade()
            window.exitTransition = Fade()
        }

        Logger.d("GamebaseDimmedActivity", "GamebaseDimmedActivity.onCreate()")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dimmed_fullscreen)

        // Extras 처리
        val extras = intent.extras
        if (extras != null) {

            // 호출한 Activity 의 SystemUiVisibility 를 현재 Activity 에 반영
            if (extras.containsKey("parentActivitySystemUiVisibility") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    val decorView = window.decorView
                    val currentUiVisibility = decorView.systemUiVisibility
                    val parentActivityUiVisibility = extras.get("parentActivitySystemUiVisibility") as Int
                    // The caller's UI flags are joined to this window's flags. A missing or non-Int
                    // value is ignored, so the dimmed screen still opens.
                    decorView.systemUiVisibility = currentUiVisibility or parentActivityUiVisibility
                } catch (e: Exception) {
                }
            }

            // DimmedColor 설정
            if (extras.containsKey("dimmedColor")) {
                val view = findViewById<ViewGroup>(R.id.activity_dimmed_fullscreen)
                if (view != null) {
                    val dimmedColor = extras.get("dimmedColor") as Int
                    view.setBackgroundColor(dimmedColor)
                }
            }

            // 실행할 Activity 와 setResult 용 RequestCode 가 넘어왔을 때,
            if (extras.containsKey("activityAfterDimmed") &&
                extras.containsKey("requestCodeAfterDimmed")) {
                dimmedRequestCode = extras.getInt("requestCodeAfterDimmed")
                val activityClass = extras.get("activityAfterDimmed") as Class<*>
                val intent = Intent(this, activityClass)
                // Every extra, including the target class and request code, is also passed on to
                // the launched activity.
                intent.putExtras(extras)
                startActivityForResult(intent, dimmedRequestCode)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == dimmedRequestCode) {
            // The child's result code and data go unchanged to the activity that started this one,
            // whether or not the target is launched again.
            setResult(resultCode, data)

            // keepActivityAlive 가 true 이면 Activity 를 다시 실행
            val isKeep = data?.getBooleanExtra("keepActivityAlive", false)
            if (isKeep == null || !isKeep) {
                finish()
            } else {
                dimmedRequestCode = intent.getIntExtra("requestCodeAfterDimmed", 0)
                val activityClass = intent.extras?.get("activityAfterDimmed") as Class<*>
                val newIntent = Intent(this, activityClass)
                intent.extras?.let { newIntent.putExtras(it) }
                // Returned extras are added after the original ones, so a key present in both
                // takes the returned value; for example, keepActivityAlive=true is carried into
                // the next launch.
                data?.extras?.let { newIntent.putExtras(it) }
                startActivityForResult(newIntent, dimmedRequestCode)
            }
        }
    }
}
