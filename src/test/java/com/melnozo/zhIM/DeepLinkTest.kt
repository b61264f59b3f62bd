/*
 * Checks the oauth_deep_link channel: which launch links are kept, that getInitialLink hands one
 * out once, and that a link arriving while the app runs is invoked toward Dart, read back from the
 * stub channel's invokedOnDart.
 */
package com.melnozo.zhIM

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val link = "com.melnozo.zhim://oauth?code=abc"

    @Test
    fun startSetsUpTheThreeChannels() {
        val activity = launch().get()
        assertEquals(setOf(OAUTH, FILES, AUDIO), activity.channels.keys)
        // assertSame requires methodChannel to be the very instance registered under OAUTH.
        assertSame(activity.channels[OAUTH], activity.methodChannel)
    }

    @Test
    fun getInitialLinkHandsTheLaunchLinkOutOnce() {
        val activity = launch(linkIntent(link)).get()
        assertEquals(link, activity.send(OAUTH, "getInitialLink").value)
        val second = activity.send(OAUTH, "getInitialLink")
        // A handled reply with a null value, not notImplemented, tells a used-up link apart from a
        // missing handler.
        assertFalse(second.notImplemented)
        assertNull(second.value)
    }

    @Test
    fun linkOfAnotherSchemeOrHostIsNotKept() {
        for (other in listOf("https://oauth?code=abc", "com.melnozo.zhim://login?code=abc")) {
            assertNull(launch(linkIntent(other)).get().send(OAUTH, "getInitialLink").value)
        }
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        val activity = launch().get()
        for (channel in listOf(OAUTH, FILES, AUDIO)) {
            assertTrue(channel, activity.send(channel, "unknown").notImplemented)
        }
    }

    @Test
    fun linkWhileRunningReachesTheDartSide() {
        val controller = launch()
        // newIntent delivers the link to the running activity, and single() fails unless exactly
        // one call reached Dart.
        controller.newIntent(linkIntent(link))
        val call = controller.get().channels.getValue(OAUTH).invokedOnDart.single()
        assertEquals("onOAuthDeepLink", call.method)
        assertEquals(link, call.arguments)
    }
}
