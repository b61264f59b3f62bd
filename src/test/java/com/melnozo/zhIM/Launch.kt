/*
 * Shared helpers for the tests: launch starts MainActivity, linkIntent builds a view intent for a
 * link, and send plays Dart on one of the three named channels.
 */
package com.melnozo.zhIM

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

const val OAUTH = "mms/oauth_deep_link"
const val FILES = "mms/file_open"
const val AUDIO = "mms/audio_session"

/**
 * Launches MainActivity as Android does, from [intent]. Each test is a new app process with a data
 * dir of its own, so FileProvider's static cache of the last one's roots is emptied first.
 */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
    // sCache is private and static, so it is read by reflection with a null receiver, and a
    // renamed field would throw NoSuchFieldException here.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun linkIntent(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

/** Plays the Dart side: sends [method] on [channel] and returns the app's reply. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): MethodChannel.Reply =
    channels.getValue(channel).send(method, arguments)
