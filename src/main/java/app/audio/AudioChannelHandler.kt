/*
 * Connects Flutter method calls to the host activity for three jobs: handing out a pending deep
 * link, opening or saving files, and switching Android audio routing. A single onMethodCall
 * branches first on the channel number and then on the method name, and each branch replies
 * through result once, with success, error or notImplemented. The audio methods change shared
 * system state, namely the AudioManager mode and the activity's volume-control stream.
 * endAudioSession puts back the normal mode, the music stream and the default communication
 * routing that beginPlayback's earpiece branch changes.
 */
package app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build

import com.melnozo.zhIM.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles one of the activity's method channels, chosen by [channel]:
 * 0 for the initial link, 1 for file operations, anything else for the audio session.
 */
class AudioChannelHandler(
    val activity: MainActivity,
    val channel: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * Runs for every call on the channel this instance was built for, so a method name only works
     * on its own channel number and gets notImplemented on the others.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (channel) {
            0 -> {
                if (call.method == "getInitialLink") {
                    // The link is handed out once. Both fields are cleared, so a later call
                    // returns null until a new link arrives. initialDeepLink wins when both are set.
                    val link = activity.initialDeepLink ?: activity.latestDeepLink
                    activity.initialDeepLink = null
                    activity.latestDeepLink = null
                    result.success(link)
                } else {
                    result.notImplemented()
                }
            }
            1 -> {
                when (call.method) {
                    "openFile" -> {
                        // A missing argument becomes an empty string rather than failing here, and
                        // it is passed on to installOrOpenFile as is.
                        val path = call.argument<String>("path") ?: ""
                        val fileName = call.argument<String>("fileName") ?: ""
                        try {
                            activity.installOrOpenFile(path, fileName)
                            result.success(true)
                        } catch (e: Exception) {
                            // The exception's message is sent when it has one, otherwise a fixed
                            // fallback text; the error code lets the Dart side tell a failed open
                            // from a failed save.
                            result.error("OPEN_FILE_FAILED", e.message ?: "\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6", null)
                        }
                    }
                    "saveToPublic" -> {
                        val path = call.argument<String>("path") ?: ""
                        val fileName = call.argument<String>("fileName") ?: ""
                        val kind = call.argument<String>("kind") ?: ""
                        try {
                            // Whatever saveFileToStorage returns goes back unchanged as the
                            // success value.
                            result.success(activity.saveFileToStorage(path, fileName, kind))
                        } catch (e: Exception) {
                            result.error("SAVE_FILE_FAILED", e.message ?: "\u4fdd\u5b58\u5931\u8d25", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> when (call.method) {
                "beginRecording" -> {
                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Setting MODE_NORMAL before recording clears a communication mode an earlier
                    // earpiece playback may have left, and the volume keys then adjust the media
                    // stream.
                    audioManager.setMode(AudioManager.MODE_NORMAL)
                    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC)
                    // Only reports whether the device offers these effects; no effect is created
                    // or attached here.
                    result.success(
                        mapOf(
                            "automaticGainControlAvailable" to
                                AutomaticGainControl.isAvailable(),
                            "noiseSuppressorAvailable" to
                                NoiseSuppressor.isAvailable(),
                        ),
                    )
                }
                "beginPlayback" -> {
                    // Absent or non-map arguments, or a non-string route, fall back to "speaker".
                    // Any route other than "earpiece" takes the speaker branch, so a request of
                    // "bluetooth" is echoed back as requestedRoute with selectedRoute "speaker".
                    val args = call.arguments as? Map<*, *>
                    val requestedRoute = args?.get("route") as? String ?: "speaker"
                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val selectedRoute: String
                    val routeAccepted: Boolean

                    if (requestedRoute == "earpiece") {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Explicit device selection exists only from API 31; older versions
                            // use the speakerphone switch below.
                            val devices = audioManager.getAvailableCommunicationDevices()
                            // Prefer an external headset, fall back to the built-in earpiece
                            val targetDevice = devices.firstOrNull {
                                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            } ?: devices.firstOrNull {
                                it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                            }
                            // The && short-circuits, so setCommunicationDevice runs only for a
                            // found device, and its own return value decides acceptance.
                            routeAccepted = targetDevice != null &&
                                audioManager.setCommunicationDevice(targetDevice)
                            // If a wired headset is found and accepted, this gives "external"; if
                            // only the earpiece exists, "earpiece"; if nothing is found,
                            // "speaker", even though the mode stays MODE_IN_COMMUNICATION.
                            selectedRoute = when {
                                !routeAccepted -> "speaker"
                                targetDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ->
                                    "earpiece"
                                else -> "external"
                            }
                        } else {
                            @Suppress("DEPRECATION")
                            audioManager.setSpeakerphoneOn(false)
                            // Below API 31 acceptance is reported without any check on the
                            // speakerphone call.
                            routeAccepted = true
                            selectedRoute = "earpiece"
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Clearing the device drops any earpiece or headset choice from an
                            // earlier earpiece request.
                            audioManager.clearCommunicationDevice()
                        }
                        audioManager.setMode(AudioManager.MODE_NORMAL)
                        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC)
                        selectedRoute = "speaker"
                        routeAccepted = true
                    }
                    // apiLevel tells the caller which version path produced the route fields.
                    result.success(
                        mapOf(
                            "requestedRoute" to requestedRoute,
                            "selectedRoute" to selectedRoute,
                            "routeAccepted" to routeAccepted,
                            "apiLevel" to Build.VERSION.SDK_INT,
                        ),
                    )
                }
                "endAudioSession" -> {
                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Uses the same version split as beginPlayback to undo whichever earpiece
                    // routing that method applied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        audioManager.clearCommunicationDevice()
                    } else {
                        @Suppress("DEPRECATION")
                        audioManager.setSpeakerphoneOn(false)
                    }
                    audioManager.setMode(AudioManager.MODE_NORMAL)
                    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
