/*
 * Backs the Flutter side with Android work on downloaded files, OAuth deep links and method
 * channels. A downloaded file is either installed, after an APK sanity check and, on Android 8 and
 * later, a detour to the unknown-sources settings screen, or opened through an app chooser.
 * onResume resumes a pending install once the user comes back with install permission granted.
 * Files can also be copied into shared Pictures, Movies or Downloads under an mms folder, through
 * MediaStore on Android 10 and later or by direct file writes before that. OAuth links seen in
 * onCreate are kept in fields, and later ones are pushed to Flutter over the first channel once it
 * exists.
 */
package com.melnozo.zhIM

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import app.audio.AudioChannelHandler

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import host.BaseFlutterActivity

class MainActivity : BaseFlutterActivity() {
    companion object {
        const val UNSET_CODE = 0

        @JvmStatic
        @Throws(IOException::class)
        fun verifyApkFile(file: File) {
            // Anything under 1 KiB is rejected before the file is opened; for example, a 500-byte
            // truncated download fails here.
            if (file.length() < 1024L) {
                throw IllegalArgumentException("APK 文件无效或下载不完整")
            }
            FileInputStream(file).use { input ->
                // An APK is a ZIP archive, which starts with "PK"
                val header = ByteArray(2)
                // A single read may return fewer than two bytes, so the count is checked along
                // with the bytes themselves.
                val readCount = input.read(header)
                if (readCount != 2 || header[0].toInt() != 0x50 || header[1].toInt() != 0x4B) {
                    throw IllegalArgumentException("下载的文件不是有效的 APK")
                }
            }
        }
    }

    val oauthChannelName = "mms/oauth_deep_link"
    val fileOpenChannelName = "mms/file_open"
    val mainHandler = Handler(Looper.getMainLooper())
    var methodChannel: MethodChannel? = null
    var initialDeepLink: String? = null
    var latestDeepLink: String? = null
    /**
     * Set only while waiting for the user to grant install permission; onResume reads it and
     * clears it again.
     */
    var pendingInstallPath: String? = null
    var pendingInstallName: String? = null
    /**
     * Stops onResume from queuing a second delayed install while one is already scheduled.
     */
    var installPromptShown = false

    fun openDownloadedFile(file: File, name: String, isApk: Boolean, ext: String) {
        // The file must sit under a path that the app's FileProvider exposes, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        if (isApk) {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                    data = uri
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                }
            } else {
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(
                        uri,
                        "application/vnd.android.package-archive"
                    )
                }
            }
            // The read grant lets the installer or viewer open the content URI, and NEW_TASK
            // starts it outside this activity's task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            return
        }

        val baseMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
        val mimeCandidates = if (baseMime == "*/*" || baseMime == "application/octet-stream") {
            listOf(baseMime, "application/octet-stream")
        } else {
            listOf(baseMime, "*/*", "application/octet-stream")
        }.distinct()

        for (mime in mimeCandidates) {
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                // ClipData carries the URI as well, so the read grant reaches the target through
                // the chooser.
                clipData = ClipData.newUri(contentResolver, name, uri)
            }
            val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryIntentActivities(
                    openIntent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.queryIntentActivities(
                    openIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
            }
            // The chooser opens for the first MIME type that some app can handle; if none can, the
            // loop ends in the exception below.
            if (list.isNotEmpty()) {
                startActivity(Intent.createChooser(openIntent, "打开文件"))
                return
            }
        }
        throw IllegalStateException("没有可用的应用打开此文件类型")
    }

    @Throws(IOException::class)
    fun installOrOpenFile(path: String, name: String) {
        val file = File(path)
        if (!file.isFile) {
            throw IllegalArgumentException("文件不存在")
        }
        val fileName = if (name.isBlank()) file.name else name
        // The extension is the text after the last dot, lowercased, so "Setup.APK" counts as an
        // APK. A name with no dot gives an empty extension.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        val isApk = ext == "apk"

        if (isApk) {
            verifyApkFile(file)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.canRequestPackageInstalls()
            ) {
                // The target is remembered so onResume can retry the install after the settings
                // screen returns.
                pendingInstallPath = file.absolutePath
                pendingInstallName = fileName
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(settingsIntent)
                return
            }
        }

        if (isApk) {
            // Permission is present at this point, so any earlier pending install is dropped
            // before the installer opens.
            pendingInstallPath = null
            pendingInstallName = null
        }
        openDownloadedFile(file, name, isApk, ext)
    }

    @Throws(IOException::class)
    fun saveFileToStorage(path: String, name: String, type: String): String {
        val file = File(path)
        if (!file.isFile || file.length() <= 0L) {
            throw IllegalArgumentException("文件不存在")
        }

        // Any type other than image or video is treated as a generic file.
        val mediaKind = type.lowercase().let {
            when (it) {
                "image", "video", "file" -> it
                else -> "file"
            }
        }

        var displayName = if (name.isBlank()) file.name else name
        displayName = displayName.trim().ifEmpty { "file" }
        // Characters that file systems reject are replaced, for example "a/b:c.txt" becomes
        // "a_b_c.txt".
        displayName = displayName.replace(Regex("[\\\\/:*?\"<>|]"), "_")

        // Only images and videos get a default extension when the name has none; generic files
        // keep their bare name.
        if (displayName.indexOf('.') < 0) {
            val fallbackExt = when (mediaKind) {
                "image" -> ".jpg"
                "video" -> ".mp4"
                else -> ""
            }
            if (fallbackExt.isNotEmpty()) {
                displayName += fallbackExt
            }
        }

        val ext = displayName.substringAfterLast('.', "").lowercase()
        var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        if (mimeType.isNullOrBlank()) {
            mimeType = when (mediaKind) {
                "image" -> "image/jpeg"
                "video" -> "video/mp4"
                else -> "application/octet-stream"
            }
        }

        // The returned label names the destination the caller can report: the album for media, the
        // downloads folder otherwise.
        val resultType = when (mediaKind) {
            "image", "video" -> "相册"
            else -> "下载"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val relativeDir = when (mediaKind) {
                "image" -> Environment.DIRECTORY_PICTURES
                "video" -> Environment.DIRECTORY_MOVIES
                else -> Environment.DIRECTORY_DOWNLOADS
            }
            val collectionUri: Uri = when (mediaKind) {
                "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }

            val resolver = contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$relativeDir/mms")
                // IS_PENDING hides the entry from other apps until the copy finishes; it is
                // cleared after the write below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val itemUri = resolver.insert(collectionUri, values)
                ?: throw IllegalStateException("无法创建保存条目")
            try {
                resolver.openOutputStream(itemUri)?.use { output ->
                    FileInputStream(file).use { input ->
                        input.copyTo(output)
                    }
                } ?: throw IllegalStateException("无法写入文件")
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(itemUri, values, null, null)
            } catch (e: Exception) {
                // On any failure the half-written entry is removed, so no broken file is left in
                // the collection, and the error is rethrown.
                resolver.delete(itemUri, null, null)
                throw e
            }
            return resultType
        }

        val baseDir = when (mediaKind) {
            "image" -> Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            "video" -> Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES
            )
            else -> Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
        }
        val targetDir = File(baseDir, "mms")
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw IllegalStateException("无法创建保存目录")
        }

        var targetFile = File(targetDir, displayName)
        // Before Android 10 the app does its own name collision handling: "photo.jpg" becomes
        // "photo (1).jpg", then "photo (2).jpg", and so on. Because dotIndex must be above 0,
        // ".hidden" is treated as having no extension and becomes ".hidden (1)".
        if (targetFile.exists()) {
            val dotIndex = displayName.lastIndexOf('.')
            val namePart = if (dotIndex > 0) displayName.substring(0, dotIndex) else displayName
            val extPart = if (dotIndex > 0) displayName.substring(dotIndex) else ""
            var index = 1
            while (true) {
                val candidate = File(targetDir, "$namePart ($index)$extPart")
                if (!candidate.exists()) {
                    targetFile = candidate
                    break
                }
                index++
            }
        }

        FileInputStream(file).use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        }

        // Scanning makes the new file show up in galleries and file browsers without waiting for a
        // full media rescan.
        MediaScannerConnection.scanFile(
            this,
            arrayOf(targetFile.absolutePath),
            arrayOf(mimeType),
            null
        )
        return resultType
    }

    override fun configureChannels() {
        // Only the first channel is kept in a field, because onNewIntent uses it to push later
        // OAuth links.
        methodChannel = MethodChannel(this, oauthChannelName).apply {
            setMethodCallHandler(AudioChannelHandler(this@MainActivity, 0))
        }
        MethodChannel(this, fileOpenChannelName)
            .setMethodCallHandler(AudioChannelHandler(this, 1))
        MethodChannel(this, "mms/audio_session")
            .setMethodCallHandler(AudioChannelHandler(this, 2))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a link with this app's scheme and the oauth host is recorded when the activity is
        // first created.
        intent?.data?.let { uri ->
            if (uri.scheme == "com.melnozo.zhim" && uri.host == "oauth") {
                val link = uri.toString()
                initialDeepLink = link
                latestDeepLink = link
            }
        }
    }

    override fun onDestroy() {
        // The audio mode is reset to normal, and on Android 12 and later the communication device
        // is cleared, so the app leaves no routing in place when it goes away.
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice()
        }
        am.mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see the new link, not the launch
        // intent.
        setIntent(intent)
        val uri = intent.data ?: return
        if (uri.scheme == "com.melnozo.zhim" && uri.host == "oauth") {
            val link = uri.toString()
            val channel = methodChannel
            // Before the channel is set up, the link is only stored in the fields, as in onCreate.
            if (channel == null) {
                latestDeepLink = link
                initialDeepLink = link
                return
            }
            channel.invokeMethod("onOAuthDeepLink", link, null)
        }
    }

    override fun onResume() {
        super.onResume()
        val path = pendingInstallPath ?: return
        if (installPromptShown) return
        // Before Android 8 no per-app install permission exists, so the install can proceed right
        // away.
        val canInstall =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                packageManager.canRequestPackageInstalls()
        if (!canInstall) return
        installPromptShown = true
        // The retry runs after a 300 ms delay on the main thread. The pending fields are cleared
        // first, and installOrOpenFile sets them again if permission has gone missing in the
        // meantime.
        mainHandler.postDelayed({
            val name = pendingInstallName
            pendingInstallPath = null
            pendingInstallName = null
            if (name.isNullOrBlank()) {
                installPromptShown = false
                return@postDelayed
            }
            try {
                installOrOpenFile(path, name)
            } catch (e: Exception) {
                // The file went or became invalid while away: nothing to install.
            } finally {
                installPromptShown = false
            }
        }, 300L)
    }
}
