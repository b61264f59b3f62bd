package compat

import android.content.pm.PackageManager

/** The flags that the API 33+ queryIntentActivities takes, for what the older call passes as an int. */
object ResolveInfoFlagsCompat {
    @JvmStatic
    fun create(): PackageManager.ResolveInfoFlags =
        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
}
