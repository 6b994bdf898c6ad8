/*
 * Gates entry to the app on storage permission and a one-time onboarding flag. onCreate requests
 * read and write external storage unless write access is already held. A grant leads to
 * startMainActivity, which shows a paper onboarding pager until the "isShown" flag in the
 * "onBoarding" preferences is set; after that it opens MainActivity and finishes. Swiping right
 * out of the pager sets the flag and calls startMainActivity again, which now goes through. A
 * denial shows a dialog whose button asks again with the same request code, so the result comes
 * back here.
 */
package com.minerex.stickerapp.ui.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.minerex.stickerapp.R
import com.minerex.stickerapp.utils.extensions.tryCatch
import com.ramotion.paperonboarding.PaperOnboardingFragment
import com.ramotion.paperonboarding.PaperOnboardingPage

class RequestPermissions : AppCompatActivity() {
    /**
     * Lazy, so the preferences are first read inside a lifecycle callback, when the activity
     * context is usable.
     */
    private val sharedPreference: SharedPreferences by lazy { getSharedPreferences("onBoarding", Context.MODE_PRIVATE) }
    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, though both storage permissions are requested
     * together.
     */
    private fun askForPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1 must match the check in onRequestPermissionsResult, or the result is
            // ignored.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                1
            )
        } else {
            startMainActivity()
        }
    }

    private fun onBoarding() {
        // Starts with the first page's background color so the status bar matches the opening
        // page.
        window.statusBarColor = Color.parseColor("#678FB4")
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_splash_onboarding)
        val elements: ArrayList<PaperOnboardingPage> = arrayListOf(
            PaperOnboardingPage(
                "Stickers",
                "Tons of Amazing Stickers\nat your disposal.",
                Color.parseColor("#678FB4"),
                R.drawable.big_emotions,
                R.drawable.outline_emoji_emotions
            ),
            PaperOnboardingPage(
                "Languages",
                "Stickers developed in multiple\nIndian regional languages.",
                Color.parseColor("#65B0B4"),
                R.drawable.big_language,
                R.drawable.outline_language
            ),
            PaperOnboardingPage(
                "Image Stickers",
                "You can create your amazing\nstickers & share them.",
                Color.parseColor("#9B90BC"),
                R.drawable.big_awesome,
                R.drawable.outline_auto_awesome
            ),
            PaperOnboardingPage(
                "Text Stickers",
                "Create Text Stickers with Ease!",
                Color.parseColor("#678FB4"),
                R.drawable.big_quote,
                R.drawable.outline_format_quote
            ),
            PaperOnboardingPage(
                "Free",
                "All of these amazing features,\nare completely for FREE! \uD83E\uDD73\n\nSwipe Right to Explore the App",
                Color.parseColor("#65B0B4"),
                R.drawable.big_fix_high,
                R.drawable.outline_auto_fix_high
            )
        )
        val fragment = PaperOnboardingFragment.newInstance(elements)
        // element is the newly selected page index, used to read that page's bgColor from
        // elements; the color change is posted 435 ms later on the main looper.
        fragment.setOnChangeListener { _, element ->
            Handler(mainLooper).postDelayed({
                window.statusBarColor = elements[element].bgColor
            }, 435
            )
        }
        // Writing isShown before calling startMainActivity is what makes that call open
        // MainActivity instead of rebuilding the onboarding. apply updates the in-memory value at
        // once, so the immediate read sees true.
        fragment.setOnRightOutListener {
            val editor = sharedPreference.edit()
            editor.putBoolean("isShown", true)
            editor.apply()
            startMainActivity()
        }
        // replace, not add: an onboarding fragment restored after a recreation gives way to this one
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commit()

    }

    /**
     * Entry point after permission is granted, and again after onboarding ends; the isShown flag
     * decides which branch runs.
     */
    internal fun startMainActivity() {
        if (!sharedPreference.getBoolean("isShown", false)) {
            onBoarding()
            return
        }
        startActivity(Intent(this, MainActivity::class.java).apply {
            // FLAG_ACTIVITY_CLEAR_TOP combined with finish() keeps this activity from remaining
            // below MainActivity, so Back does not return to it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        finish()
    }

    /**
     * Same check as askForPermission, but with no else branch: when write access is already held,
     * it does nothing.
     */
    internal fun verifyStoragePermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                1
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        askForPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1, used by both permission requests in this class, is handled.
        if (requestCode == 1) {
            tryCatch {
                // grantResults[0] is the READ_EXTERNAL_STORAGE result, the first permission
                // requested. An empty result array (an interrupted request) counts as denied.
                if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                    // The button calls verifyStoragePermissions, which asks again and brings the
                    // result back here. Each new denial therefore shows this dialog again.
                    AlertDialog.Builder(this).apply {
                        setPositiveButton(
                            "Let's Go"
                        ) { _, _ -> verifyStoragePermissions() }
                    }.create().apply {
                        setTitle("Notice!")
                        setMessage("We've recognized you denied the storage access permission for this app. \nIn order for this app to work, storage access is required.")
                        show()
                    }
                } else startMainActivity()
            }
        }
    }
}
