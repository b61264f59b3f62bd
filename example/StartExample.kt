// The start (`mvn -q test -Pstart`): Robolectric, the Android host, launches MainActivity from an
// OAuth link, and this example plays the Dart side over the channels that the app set up, printing
// each call and the reply that the app's own code gave.
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import com.melnozo.zhIM.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Scheme com.melnozo.zhim with host oauth is the form DeepLinkTest expects to be kept, so
        // the first getInitialLink below replies with this link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.melnozo.zhim://oauth?code=demo"))
        // setup() drives the activity through create, start and resume, so configureChannels has
        // filled channels before it is printed.
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        println("channels: ${activity.channels.keys}")

        // The host's part: a viewer app for text, and the built-in earpiece, as a device would have.
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.TextViewer")
        // Registering the viewer with an ACTION_VIEW filter for text/plain lets the view intent
        // for notes.txt resolve to an activity.
        shadowOf(activity.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            viewer,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("text/plain")
            },
        )
        val audioManager = activity.getSystemService(AudioManager::class.java)
        // With only the earpiece listed, the earpiece route below is expected to select it, as
        // AudioSessionTest checks.
        shadowOf(audioManager).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()),
        )

        // getValue throws for a channel name that was never registered, and the printed reply is
        // Reply.toString(), such as "success null" or "error code: message".
        fun play(channel: String, method: String, arguments: Any? = null) =
            println("$channel $method${arguments?.let { " $it" } ?: ""} -> ${activity.channels.getValue(channel).send(method, arguments)}")

        play("mms/oauth_deep_link", "getInitialLink")
        // Asked twice to show that the link is given out once: the second reply is success with a
        // null value.
        play("mms/oauth_deep_link", "getInitialLink")

        val text = File(activity.filesDir, "notes.txt").apply { writeText("hello") }
        play("mms/file_open", "openFile", mapOf("path" to text.path, "fileName" to text.name))
        // nextStartedActivity takes the oldest intent the shadow recorded and removes it, and the
        // chooser is expected to wrap the view intent in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        println("  started: ${chooser.action} \"${chooser.getStringExtra(Intent.EXTRA_TITLE)}\" for ${view?.action} ${view?.data} ${view?.type}")

        val image = File(activity.filesDir, "photo").apply { writeBytes(ByteArray(16) { it.toByte() }) }
        play("mms/file_open", "saveToPublic", mapOf("path" to text.path, "fileName" to text.name, "kind" to "file"))
        play("mms/file_open", "saveToPublic", mapOf("path" to image.path, "fileName" to image.name, "kind" to "image"))

        play("mms/audio_session", "beginRecording")
        play("mms/audio_session", "beginPlayback", mapOf("route" to "earpiece"))
        play("mms/audio_session", "beginPlayback", mapOf("route" to "speaker"))
        play("mms/audio_session", "endAudioSession")
    }
}
