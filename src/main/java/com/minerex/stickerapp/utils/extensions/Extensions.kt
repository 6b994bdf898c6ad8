/*
 * Extension helpers for the sticker code: storage paths, connectivity and package checks, bitmap
 * shaping, zip extraction, gallery export and coroutine launching tied to lifecycles. makeSticker
 * and makeTrayIcon both pass the source bitmap through resizeTo, centre the result on a square
 * transparent canvas and then recycle the source. saveTemporary writes such a bitmap with
 * relevantCompression to one shared cache file. unzip unpacks a pack archive into a folder named
 * after the pack id. saveToInternalStorage copies a file into the device's shared pictures,
 * choosing the API by Android version.
 */
package com.minerex.stickerapp.utils.extensions

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.minerex.stickerapp.wa_content_api.Sticker

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val Context.customStickersPath: File
    get() = File(filesDir, "customStickers")

val Context.isClientOnline: Boolean
    get() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 23 the active network must report a Wi-Fi, cellular or Ethernet transport. A
        // missing network or missing capabilities yields false at once. Older versions rely on the
        // legacy connected flag.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false

            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            connectivityManager.activeNetworkInfo?.isConnected == true
        }
    }

fun Context.isPackageInstalled(packageName: String): Boolean {

    // A package that is present but disabled also returns false, because the result is the enabled
    // flag, not mere presence.
    return try {
        packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

inline fun ImageView.getBitmap(): Bitmap? = (drawable as? BitmapDrawable)?.bitmap

val Fragment.viewLifecycleScope: LifecycleCoroutineScope
    get() = viewLifecycleOwner.lifecycleScope


inline val startForResultContract: ActivityResultContracts.StartActivityForResult
    get() = ActivityResultContracts.StartActivityForResult()


/**
 * Lossless WebP is used from Android 11 onward; earlier versions fall back to the generic WebP
 * format, which is lossy at quality below 100.
 */
val relevantCompression: Bitmap.CompressFormat
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Bitmap.CompressFormat.WEBP_LOSSLESS
    } else {
        @Suppress("DEPRECATION")
        Bitmap.CompressFormat.WEBP
    }

suspend fun Bitmap.makeSticker(): Bitmap = withContext(Dispatchers.IO) {

    // The longer side becomes 512. A 1024×512 input becomes 512×256 and is drawn at x 0, y 128,
    // leaving transparent bands above and below.
    val sticker = resizeTo(this@makeSticker, 512)

    val result = createBitmap(512, 512)

    val canvas = Canvas(result)
    canvas.drawBitmap(
        sticker,
        ((512 - sticker.width) / 2).toFloat(),
        ((512 - sticker.height) / 2).toFloat(),
        null
    )

    // The receiver is recycled, so callers must not use the original bitmap after this returns.
    this@makeSticker.recycle()

    result
}

/**
 * The block is not a suspend lambda. tryCatch only surrounds the launch call itself, so exceptions
 * thrown later inside the coroutine are not caught by it.
 */
fun Fragment.launch(context: CoroutineContext = EmptyCoroutineContext, block: () -> Unit) {
    tryCatch {
        viewLifecycleScope.launch(context) {
            block()
        }
    }

}

fun FragmentActivity.launch(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) = lifecycleScope.launch(context, block = block)

private fun resizeTo(image: Bitmap, size: Int): Bitmap {

    val xRatio: Float = size.toFloat() / image.width.toFloat()
    val yRatio: Float = size.toFloat() / image.height.toFloat()

    val resizeMatrix = Matrix()
    // The smaller ratio keeps the aspect ratio and makes the whole image fit inside size×size.
    // Small images are scaled up by the same rule.
    resizeMatrix.postScale(xRatio.coerceAtMost(yRatio), xRatio.coerceAtMost(yRatio))

    return Bitmap.createBitmap(
        image, 0, 0, image.width, image.height, resizeMatrix, false
    )
}

fun Bitmap.saveTemporary(context: Context): String {
    val dir = File(context.externalCacheDir, "temporarySticker/")
    if (!dir.exists()) {
        dir.mkdirs()
    }
    // Every call overwrites the same temp.webp, so each returned path stays valid only until the
    // next call.
    val temp = File(dir, "temp.webp")
    if (temp.exists()) {
        temp.delete()
    }
    temp.createNewFile()
    val outStream = FileOutputStream(temp)
    compress(relevantCompression, 100, outStream)
    outStream.flush()
    outStream.close()

    return temp.absolutePath
}

/**
 * This works like makeSticker on a 96×96 canvas. It runs on the calling thread, and the recycle
 * inside also acts on the receiver, not on the new bitmap.
 */
fun Bitmap.makeTrayIcon(): Bitmap {
    val bitmap = resizeTo(this, 96)

    return createBitmap(96, 96)
        .applyCanvas {
            drawBitmap(
                bitmap,
                ((96 - bitmap.width) / 2).toFloat(),
                ((96 - bitmap.height) / 2).toFloat(),
                null
            )
        }.also {
            recycle()
        }
}

/**
 * Only Exception subclasses are caught and printed; Errors still propagate.
 */
fun tryCatch(tryCatchBlock: () -> Unit) {
    try {
        tryCatchBlock()
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun File.unzip(targetDirectory: File, packId: String) {

    data class ZipIO(val entry: ZipEntry, val output: File)

    // Files land in targetDirectory/packId, which is created if absent.
    val outputDir = File(targetDirectory.absolutePath, packId).apply {
        if (!exists()) mkdirs()
    }

    ZipFile(this).use { file: ZipFile ->

        file.entries().asSequence()
            .map { ZipIO(it, outputDir) }
            .filter { !it.entry.isDirectory }
            .forEach { (entry, output) ->
                file.getInputStream(entry).use { input ->
                    val path = entry.name.replace("$packId\\", "")
                    // Stripping packId followed by a backslash removes a pack-folder prefix
                    // written with Windows separators. Names with forward slashes keep their
                    // folder part, and no parent directories are created for them.
                    val outFile = File(output, path)
                    // Skip entries whose path would leave the output directory
                    if (!outFile.canonicalPath.startsWith(output.canonicalPath + File.separator)) {
                        return@forEach
                    }
                    if (!outFile.exists()) outFile.createNewFile()
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }
    }
}

/**
 * Stickers are compared by uri only. The first occurrence wins and the original order is kept; an
 * empty list returns an empty list.
 */
inline fun List<Sticker>.removeDuplicates(): List<Sticker> {
    val duplicatesRemovedList = mutableListOf<Sticker>()
    val hashSet = HashSet<Uri>()
    this.forEach { sticker ->
        if (hashSet.add(sticker.uri)) {
            duplicatesRemovedList.add(sticker)
        }
    }
    return duplicatesRemovedList
}

fun Fragment.repeatOnState(state: Lifecycle.State, block: () -> Unit): Job {

    // The block runs each time the view lifecycle reaches state. It is cancelled when the
    // lifecycle falls below that state, and ends for good with the view. The returned Job lets the
    // caller stop it early.
    return viewLifecycleScope.launch {
        viewLifecycleOwner.lifecycle.repeatOnLifecycle(state) {
            block()
        }
    }
}

fun File.saveToInternalStorage(context: Context): Boolean {
    val currentTime = System.currentTimeMillis()
    // For example, a millisecond time of 12345 and extension png give StickerImage_12345.png. The
    // MIME type may be null for an unknown extension.
    val filename = "StickerImage_$currentTime.${extension}"
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // MediaStore expects DATE_ADDED in seconds, hence the division by 1000.
            put(MediaStore.Images.Media.DATE_ADDED, currentTime / 1000) // seconds
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        }

        try {
            val uri =
                context.contentResolver.insert(collection, contentValues) ?: return false
            FileInputStream(this).use { inputStream ->
                context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    } else {
        // Before Android 10 the file is copied straight into a Stickers folder on external
        // storage. The scan then makes it visible to gallery apps.
        @Suppress("DEPRECATION")
        val directory = File(Environment.getExternalStorageDirectory(), "Stickers")

        if (!directory.exists()) {
            directory.mkdirs()
        }
        val file = File(directory, filename)

        copyTo(file)
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            null,
            null
        )
        return true
    }
}
