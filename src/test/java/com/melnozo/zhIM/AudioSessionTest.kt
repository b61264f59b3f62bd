/*
 * Checks how the audio_session channel sets the AudioManager mode, the communication device and
 * the activity's volume stream. Each test gets a fresh activity from launch(), and a Robolectric
 * shadow of AudioManager supplies the devices that beginPlayback picks from. Replies are compared
 * as whole maps, so key names and the apiLevel value must match exactly.
 */
package com.melnozo.zhIM

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioSessionTest {
    /**
     * JUnit makes a new instance for each test, so each test launches its own activity, and the
     * controller is kept for the lifecycle calls in the last test.
     */
    private val controller = launch()
    private val activity = controller.get()
    private val audioManager = activity.getSystemService(AudioManager::class.java)!!
    private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    private val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    private fun listDevices(vararg devices: AudioDeviceInfo) =
        shadowOf(audioManager).setAvailableCommunicationDevices(devices.toList())

    private fun playback(route: String) = activity.send(AUDIO, "beginPlayback", mapOf("route" to route)).value

    /**
     * requested defaults to earpiece, so routeMap("external", true) means the earpiece was asked
     * for, an external device was chosen and the route was accepted.
     */
    private fun routeMap(selected: String, accepted: Boolean, requested: String = "earpiece") = mapOf(
        "requestedRoute" to requested,
        "selectedRoute" to selected,
        "routeAccepted" to accepted,
        "apiLevel" to Build.VERSION.SDK_INT,
    )

    @Test
    fun beginRecordingUsesNormalModeAndMusicStream() {
        // Starting in communication mode makes the next assertion show that beginRecording itself
        // resets the mode to normal.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val reply = activity.send(AUDIO, "beginRecording").value
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        val effects = mapOf(
            "automaticGainControlAvailable" to AutomaticGainControl.isAvailable(),
            "noiseSuppressorAvailable" to NoiseSuppressor.isAvailable(),
        )
        assertEquals(effects, reply)
    }

    @Test
    fun earpieceRoutePrefersAHeadset() {
        listDevices(earpiece, headset)
        assertEquals(routeMap("external", true), playback("earpiece"))
        assertEquals(headset, audioManager.communicationDevice)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
    }

    @Test
    fun earpieceRouteFallsBackToTheEarpieceElseTheSpeaker() {
        listDevices(earpiece)
        assertEquals(routeMap("earpiece", true), playback("earpiece"))
        assertEquals(earpiece, audioManager.communicationDevice)

        // Cleared so that the null check below reflects only the call made with no devices listed.
        audioManager.clearCommunicationDevice()
        listDevices()
        // With no devices at all the reply falls back to speaker with routeAccepted false, yet the
        // mode stays in communication.
        assertEquals(routeMap("speaker", false), playback("earpiece"))
        assertNull(audioManager.communicationDevice)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
    }

    @Test
    fun speakerRouteReturnsToNormal() {
        listDevices(earpiece)
        playback("earpiece")
        // Switching to speaker after the earpiece is expected to clear the device and restore
        // normal mode and the music stream.
        assertEquals(routeMap("speaker", true, "speaker"), playback("speaker"))
        assertNull(audioManager.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
    }

    @Test
    fun endAudioSessionAndDestroyClearTheRoute() {
        listDevices(earpiece)
        playback("earpiece")
        activity.send(AUDIO, "endAudioSession")
        assertNull(audioManager.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)

        // The route is set again so that destroying the activity, after pause and stop, has a
        // route to clear.
        playback("earpiece")
        controller.pause().stop().destroy()
        assertNull(audioManager.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }
}
