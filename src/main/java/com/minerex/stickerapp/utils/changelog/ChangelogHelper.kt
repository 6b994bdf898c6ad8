/*
 * Shows a "What's New" bottom sheet once for each rise in the installed version code. The last
 * acknowledged version is kept in shared preferences. initialize launches work through the
 * activity's launch extension and first requires the activity to be MainActivity. It then compares
 * the stored and current version codes, waits 800 ms and shows the sheet. Pressing the button
 * dismisses the sheet and stores the current version, so the sheet stays hidden until a higher
 * version code is installed.
 */
package com.minerex.stickerapp.utils.changelog

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.setPeekHeight
import com.afollestad.materialdialogs.list.listItems
import com.minerex.stickerapp.ui.activities.MainActivity
import com.minerex.stickerapp.utils.extensions.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class ChangelogHelper(private val context: FragmentActivity) {

    /**
     * Lazy, so the preferences file is opened only when a version is first read or saved.
     */
    private val sharedPreferences by lazy { context.getSharedPreferences("appChangelogTrack", Context.MODE_PRIVATE) }

    private val listOfChanges by lazy {
        listOf(
            "The following are the changes we made in the app to increase stability & app performance.",
            "● New Release\n   We just launched this amazing app\n   that you'll absolutely love to use.",
            "● Sticker Creation\n   Yes, you can create your own stickers.",
            "● Indian Regional Stickers\n   Mm Hmm, we have those as well.",
            "\nHappy Stickering!\uFE0F\n"
        )
    }

    /**
     * Uses longVersionCode truncated to Int on API 28 and above, and versionCode below that.
     * Returns -1 if the package can't be found.
     */
    private fun getCurrentAppVersion(): Int {
        return try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                pInfo.versionCode
            }

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * The stored default is -1. On a first run with version code 5 this gives -1 < 5, which is
     * true. After saving 5 it gives 5 < 5, which is false. If the lookup fails, -1 < -1 stays
     * false and nothing is shown.
     */
    private val isNewUpdate: Boolean
        get() {
            val savedAppVersion = sharedPreferences.getInt("appSavedVersion", -1)
            val currentAppVersion = getCurrentAppVersion()
            return savedAppVersion < currentAppVersion
        }

    fun saveThisVersion() {
        val sharedPrefEdit = sharedPreferences.edit()
        sharedPrefEdit.putInt("appSavedVersion", getCurrentAppVersion())
        sharedPrefEdit.apply()
    }

    @SuppressLint("CheckResult")
    fun initialize(): Job = context.launch {

        if (context !is MainActivity) {
            throw IllegalArgumentException("This method should only be called from MainActivity")
        }

        // Ends the coroutine quietly when the stored version is already current.
        if (!isNewUpdate) return@launch

        // Suspends the coroutine for 800 ms before showing the sheet, without blocking the thread.
        delay(800)

        MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).show {
            this.title(text = "What's New")
            cornerRadius(16f)
            setPeekHeight(1300)
            // The version is saved only in the positive button handler. Any other way of closing
            // the sheet leaves isNewUpdate true, so the sheet appears again on the next
            // initialize.
            cancelOnTouchOutside(false)
            listItems(items = listOfChanges)
            positiveButton(text = "Great!") {
                it.dismiss()
                saveThisVersion()
            }
        }
    }
}
