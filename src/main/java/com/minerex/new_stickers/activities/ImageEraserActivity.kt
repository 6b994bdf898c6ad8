package com.minerex.new_stickers.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * Named in BaseApp's app-open ad list; nothing in the app starts it.
 */
class ImageEraserActivity : AppCompatActivity()
