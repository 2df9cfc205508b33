package cytavik.stream_app_final

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIns

// The README's start command (`mvn -q test -Dtest=StartApp`, left out of the default test run): starts the stand-ins
// and the app under Robolectric from its launcher activity, and prints the texts its first screen shows.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // This class has no @BeforeClass, so it starts the StandIns itself.
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        // !! fails the run when the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launcher).setup().get()
        System.err.println(screen.simpleName + " shows:")
        texts(activity.window.decorView).forEach { System.err.println("  $it") }
    }

    // Visible texts; an empty field shows its hint in brackets
    private fun texts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        !view.isShown -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // A null hint prints as "[]".
        view is TextView -> listOf(view.text.toString().ifEmpty { "[${view.hint ?: ""}]" })
        else -> listOf()
    }
}
