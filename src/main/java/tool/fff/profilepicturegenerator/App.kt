package tool.fff.profilepicturegenerator

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import kotlin.reflect.KClass

/** State shared by the screens of this process: the rendered picture and, once saved, its Uri. */
object App {
    var renderedBitMap: Bitmap? = null
    var renderedBitMapUri: Uri? = null
}

/** Starts the given activity and ends the current one. */
fun switchTo(activity: Activity, target: KClass<out Activity>) {
    activity.startActivity(Intent(activity, target.java))
    activity.finish()
}

@JvmName("switchFrom")
fun Activity.switchTo(target: KClass<out Activity>) = switchTo(this, target)
