package hippo.webterminal.android

import android.content.Intent
import androidx.activity.viewModels
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric

/** MainActivity started from the launcher intent that the manifest declares. */
fun launchMainActivity(extras: Intent.() -> Unit = {}): MainActivity {
    val context = ApplicationProvider.getApplicationContext<App>()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun MainActivity.kioskViewModel(): KioskViewModel = viewModels<KioskViewModel>().value
