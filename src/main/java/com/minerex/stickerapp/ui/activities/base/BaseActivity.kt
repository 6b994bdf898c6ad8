/*
 * Makes the Up button act like Back in every subclassing activity.
 */
package com.minerex.stickerapp.ui.activities.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity: AppCompatActivity() {
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
