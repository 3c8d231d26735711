/*
 * Extension helpers that read screen and system-bar measurements and switch an activity window
 * between immersive and normal display. Package info and rotation are read through whichever API
 * the running SDK level offers, and bar heights come from named framework resources. hideSystemUI
 * and showSystemUI are a pair: each sets legacy visibility flags only below API 30, then on every
 * level changes decor fitting and bar visibility through the AndroidX insets controller.
 */
package cloud.ixmerio.sdk.common.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleOwner

internal fun Activity.getNotchHeight(): Int {
        // Only the first cutout rectangle's height counts. With no insets, no cutout or an empty
        // rectangle list, the result is 0.
        return window.decorView.rootWindowInsets?.displayCutout?.let { cutout ->  cutout.boundingRects.takeIf { it.isNotEmpty() }?.let { return@let it[0].height() }
            } ?: 0
    }

    internal fun Context.getPackageInfo() : PackageInfo {
        // From API 33 the flags are wrapped in PackageInfoFlags, while older levels take the plain
        // int. Here the flags are 0, so no extra data is requested.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        else packageManager.getPackageInfo(packageName, 0)
    }

internal fun Activity.getRotation(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // When no display is returned, 0 is used, which is the natural orientation.
        this.display?.rotation ?: 0
    } else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.rotation ?: 0
    }
}

internal fun Context.getSoftNavigationHeight(): Int {
    // Whether a soft navigation bar is shown comes from the framework's own boolean resource. Its
    // height is read only when that boolean is true.
    val hasNavBar: Boolean =
        resources.getBoolean(resources.getIdentifier("config_showNavigationBar", "bool", "android"))
    return if (hasNavBar) {
        val resourceID: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        resources.getDimensionPixelOffset(resourceID)
    } else {
        0
    }
}

internal fun Context.getStatusBarHeight(): Int {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 for a missing resource, so an unknown name yields a height of 0.
    return if(id > 0) resources.getDimensionPixelSize(id) else 0
}

internal fun Activity.hideSystemUI() {
    when {
        // Below API 30 the legacy flags hide both bars, keep the layout stable and let content
        // draw beneath the bars. Sticky immersive mode shows the bars only briefly after a swipe.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> window.decorView?.systemUiVisibility =
            ((View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    ))
    }

    // On every level, content is allowed to draw behind the bars. The controller then hides the
    // status and navigation bars and reveals them temporarily on a swipe.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    ViewCompat.getWindowInsetsController(window.decorView)?.let { controller ->
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}

internal fun Activity.isRotationScreenEnabled() : Boolean {
    // ACCELEROMETER_ROTATION is 1 while auto-rotate is switched on.
    return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
}

internal fun Context.isTablet(): Boolean {
    // The mask keeps only the size bits of screenLayout. Large and xlarge count as tablets, so
    // small and normal screens return false.
    val size = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE
}

internal fun Activity.makeStatusBarTransparent() {
    window.apply {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // statusBarColor takes effect only while the window draws system bar backgrounds and
        // translucent status is cleared.
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = Color.TRANSPARENT
        // LIGHT_STATUS_BAR makes the status icons dark for light content, and LAYOUT_FULLSCREEN
        // lets content sit under the bar. The assignment replaces any other visibility flags.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

/** The LifecycleOwner this context is or wraps, such as the activity under a dialog's theme wrapper. */
internal fun Context.lifecycleOwner(): LifecycleOwner? =
    this as? LifecycleOwner ?: (this as? ContextWrapper)?.baseContext?.lifecycleOwner()

internal fun Context.screenHeight(): Int = resources.displayMetrics.heightPixels

internal fun Context.screenWidth(): Int = resources.displayMetrics.widthPixels

/**
 * A finishing activity is skipped. A non-activity context adds FLAG_ACTIVITY_NEW_TASK so the share
 * chooser can start outside an activity task.
 */
internal fun Context.showShareDialog(shareUrl: String) {
    (this.takeIf { it !is Activity || !it.isFinishing })
        ?.run { Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_TEXT, shareUrl) }.apply { type = "text/plain" }.also { startActivity(Intent.createChooser(it, null).apply { if (this@run !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) } }
}

internal fun Activity.showSystemUI() {
    when  {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> window.decorView?.systemUiVisibility = 0
    }
    // Undoes hideSystemUI: legacy flags are cleared below API 30, decor fitting is turned back on
    // and both bars are shown.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    ViewCompat.getWindowInsetsController(window.decorView)?.let { controller ->
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
