/*
 * Invisible host screen for the remove-ads purchase: it sets no layout and starts the purchase
 * flow in onCreate when billing is supported. Its finish overrides turn off the exit animation, so
 * closing it looks seamless.
 */
package com.minerex.stickerapp.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler

class BlankActivity : AppCompatActivity() {
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun finishAffinity() {
        super.finishAffinity()
        overridePendingTransition(0, 0)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Remove Ads"
        if (InAppPurchasesHandler.isBillingSupported()) {
            InAppPurchasesHandler.purchase(
                this,
                {
                    // Clears this activity and those below it in the task, then opens a fresh
                    // MainActivity.
                    finishAffinity()
                    startActivity(Intent(this, MainActivity::class.java))
                },
                {
                    // Closes 50 ms later on the main looper rather than inside the callback
                    // itself.
                    Handler(mainLooper).postDelayed({ finish() }, 50)
                }
            )
        } else {
            finish()
            Toast.makeText(this, "Billing is not supported on this device.", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
