/*
 * Lets the user build a named custom sticker pack, stored as numbered webp files in a folder under
 * customStickersPath, and offer it to an external app through an enable-pack intent. Stickers
 * arrive in onActivityResult, either from the creation activity or from CutOut. Each one is
 * converted with makeSticker and saved as the lowest free N.webp, and the first one also yields
 * trayImage.png. The inner CustomAdapter keeps its file list and the StickerPack's sticker list in
 * step, so every add or delete goes through it. The add button unlocks at three stickers and shows
 * "Added" once the app reports the pack whitelisted. It reopens when the pack has grown past the
 * count stored at the last successful add.
 */
package com.minerex.stickerapp.ui.activities.custom

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.request.Disposable

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.github.gabrielbb.cutout.CutOut
import com.google.android.gms.ads.AdRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarelix.acv.AdContainerView
import com.brarelix.legacy_admob.interstitial.InterstitialAdCompat
import com.brarelix.legacy_admob.listener.AdListenerCompat
import com.minerex.new_stickers.activities.CreateOwnStickerActivity
import com.minerex.stickerapp.BuildConfig
import com.minerex.stickerapp.R
import com.minerex.stickerapp.ui.activities.StickerDetailActivity
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.utils.extensions.customStickersPath
import com.minerex.stickerapp.utils.extensions.relevantCompression
import com.minerex.stickerapp.utils.extensions.isPackageInstalled
import com.minerex.stickerapp.utils.extensions.makeSticker
import com.minerex.stickerapp.utils.extensions.makeTrayIcon
import com.minerex.stickerapp.utils.extensions.saveToInternalStorage
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler
import com.minerex.stickerapp.wa_content_api.StickerPack

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

/**
 * Screen for one custom pack. Its name comes from the "customPackName" extra and is used as the
 * folder name and as the id under which StickerBook looks up an existing pack.
 */
@SuppressLint("SetTextI18n")
class CustomPackDetailActivity : AppCompatActivity(R.layout.activity_custom_pack_details) {

    /**
     * Stays null when InAppPurchasesHandler reports a purchase, so the add button then calls
     * addStickerPackToWhatsApp directly.
     */
    private var interstitialAd: InterstitialAdCompat? = null
    private lateinit var stickerPack: StickerPack
    /**
     * True unless the launching intent passes "isNewSticker" as false. It decides whether a fresh
     * pack is registered or an existing pack and its files are loaded.
     */
    private var isNewSticker = true
    lateinit var fab: FloatingActionButton
    private lateinit var textStickersFab: FloatingActionButton
    lateinit var adapter: CustomAdapter
    lateinit var addToWa: MaterialButton
    lateinit var trayImage: ImageView
    var name = ""
    /**
     * Holds each pack's sticker count at its last successful add, under the key identifier +
     * "_previousCount". onResume compares it with the current count, and addStickerPackToWhatsApp
     * adds it to the data version.
     */
    private val sharedPreferences by lazy { getSharedPreferences("stickersUpdateData", MODE_PRIVATE) }
    /**
     * Handles the reply to the enable-pack intent. An extra key "add_successful", or
     * "already_added" set to true, marks the pack whitelisted, locks the button as "Added" and
     * stores the current count. A "validation_error" extra shows the toast even if an add key was
     * also present.
     */
    private val startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val error = result.data?.getStringExtra("validation_error")
        result.data?.extras?.let {
            for (i in it.keySet()) {
                if (i == "add_successful" || (i == "already_added" && result.data?.extras?.get("already_added") == true)) {
                    addToWa.text = "Added"
                    addToWa.isEnabled = false
                    stickerPack.isWhitelisted = true
                    sharedPreferences.edit().putInt(stickerPack.identifier + "_previousCount", stickerPack.count).apply()
                }
            }
        }
        if (error != null) Toast.makeText(this, "Error Adding Sticker Pack! Please add 3 or more stickers", Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the enable-pack intent with the pack id, this app's provider authority and the pack
     * name, and launches it through startForResult so the reply reaches the handler above. If no
     * activity handles the action, a toast is shown instead. The stored count is added on every
     * call, e.g. version 1 with a stored count of 5 becomes 6.
     */
    private fun addStickerPackToWhatsApp(pack: StickerPack) {
        // Append the sticker count of the last add to the data version
        pack.imageDataVersion += sharedPreferences.getInt(stickerPack.identifier + "_previousCount", 0)
        val intent = Intent()
        intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
        intent.putExtra(StickerDetailActivity.EXTRA_STICKER_PACK_ID, pack.identifier)
        intent.putExtra(StickerDetailActivity.EXTRA_STICKER_PACK_AUTHORITY, BuildConfig.CONTENT_PROVIDER_AUTHORITY2)
        intent.putExtra(StickerDetailActivity.EXTRA_STICKER_PACK_NAME, pack.name)
        try {
            startForResult.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Folder holding this pack's N.webp stickers and trayImage.png; the confirmation dialog
     * deletes it as a whole.
     */
    private fun getCustomStickerDirectory(): File {
        return File(customStickersPath, name)
    }

    /**
     * Asks the external app's whitelist provider whether the pack with this identifier, under this
     * app's authority, is enabled, reading 1 in the first row's "result" column as yes. It returns
     * false if the provider does not resolve or the cursor is null or empty. It returns true when
     * the package is not installed.
     */
    private fun isWhitelisted(identifier: String): Boolean {
        return if (isPackageInstalled("com.whatsapp")) {
            packageManager.resolveContentProvider("com.whatsapp.provider.sticker_whitelist_check", PackageManager.GET_META_DATA) ?: return false
            val uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.whatsapp.provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY2)
                .appendQueryParameter("identifier", identifier)
                .build()

            val cursor = contentResolver.query(uri, null, null, null, null)

            // use closes the cursor on every path, including the early return from inside the
            // block.
            cursor?.use {
                if (it.moveToFirst()) {
                    return it.getInt(it.getColumnIndexOrThrow("result")) == 1
                }
            }

            false
        } else true
    }

    /**
     * Shared by the back press with fewer than three stickers and by the delete menu item. The
     * positive button only dismisses, while "Delete" removes the whole pack folder and finishes
     * the activity. The dialog cannot be cancelled by back or an outside tap.
     */
    private fun showConfirmation(message: String, positiveButtonText: String) {
        val confirm = MaterialAlertDialogBuilder(this).setMessage(message).setPositiveButton(positiveButtonText, null).setCancelable(false).setNegativeButton("Delete") { _, _ -> getCustomStickerDirectory().deleteRecursively(); finish() }.create()
        confirm.show()
        // The dialog's buttons exist only after show, so the all-caps change has to come after it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both creation buttons in onCreate use request code 123, and their result carries the
        // created image's path in the "file_uri" extra.
        if ((requestCode == 12 || requestCode == 123) && resultCode == RESULT_OK) {
            lifecycleScope.launch {
                val mainSticker = File(data?.getStringExtra("file_uri") ?: "")

                // Finds the lowest free N.webp. With 1.webp and 2.webp present, the loop visits 1,
                // then 2, and stops at 3.webp; in an empty folder it keeps 1.webp.
                var outputFile = File(customStickersPath, "$name/1.webp")
                var count = 1
                while (outputFile.exists()) {
                    outputFile = File(customStickersPath, "$name/$count.webp")
                    count++
                }

                // The first sticker also becomes the tray icon. It is written to the trayImage.png
                // path the StickerPack was created with and is shown in trayImage.
                if (outputFile.name == "1.webp") {
                    val tray = BitmapFactory.decodeFile(mainSticker.absolutePath).makeTrayIcon()
                    FileOutputStream(File(customStickersPath, "$name/trayImage.png")).use { tray.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }

                val sticker = BitmapFactory.decodeFile(mainSticker.absolutePath).makeSticker()
                // Saves at quality 95 with relevantCompression; the bitmap is recycled right after
                // because only the file is kept.
                FileOutputStream(outputFile).use { sticker.compress(relevantCompression, 95, it) }
                sticker.recycle()

                // Goes through the adapter so that the file list and the pack's sticker list both
                // gain the file.
                adapter.addSticker(outputFile)

                if (outputFile.name == "1.webp") trayImage.load(outputFile)

                // Three stickers is the minimum used throughout to enable the add button. At 30
                // the new-sticker button is hidden.
                if (adapter.itemCount >= 3) {
                    addToWa.isEnabled = true
                    addToWa.text = "Add to WhatsApp"
                }


                if (adapter.itemCount >= 30) fab.visibility = View.GONE

                // The source image is only needed for the conversion and is removed once the webp
                // exists.
                mainSticker.delete()
            }

        }


        // Same conversion steps for an image returned by CutOut. Its result Uri is turned into a
        // file with toFile, which needs a file-scheme Uri.
        if (requestCode == 368 && resultCode == RESULT_OK) {
            lifecycleScope.launch {
                val mainSticker = CutOut.getUri(data)
                var outputFile = File(customStickersPath, "$name/1.webp")
                var count = 1
                while (outputFile.exists()) {
                    outputFile = File(customStickersPath, "$name/$count.webp")
                    count++
                }
                if (outputFile.name == "1.webp") {
                    val tray = BitmapFactory.decodeFile(mainSticker.toFile().absolutePath).makeTrayIcon()
                    FileOutputStream(File(customStickersPath, "$name/trayImage.png")).use { tray.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                val sticker = BitmapFactory.decodeFile(mainSticker.toFile().absolutePath).makeSticker()
                FileOutputStream(outputFile).use { sticker.compress(relevantCompression, 95, it) }
                sticker.recycle()
                adapter.addSticker(outputFile)
                if (outputFile.name == "1.webp") trayImage.load(outputFile)
                if (adapter.itemCount >= 3) {
                    addToWa.isEnabled = true
                    addToWa.text = "Add to WhatsApp"
                }
                if (adapter.itemCount >= 30) fab.visibility = View.GONE
            }
        }
    }

    /**
     * Leaving with fewer than three stickers asks first: Delete removes the partial pack, and Add
     * keeps the user on this screen.
     */
    override fun onBackPressed() {
        if (adapter.itemCount < 3) showConfirmation("Add a minimum of 3 Stickers to Save this Pack", "Add") else super.onBackPressed()
    }


    @SuppressLint("SetTextI18n")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only without a purchase. It inserts the banner and preloads an interstitial;
        // closing that ad triggers the add and then loads the next ad.
        fun initAds() {
            // Banner Ad
            val adContainerView = findViewById<AdContainerView>(R.id.adContainerView)
            if (!InAppPurchasesHandler.isPurchased()) {
                adContainerView.insertAdView(getString(R.string.AdmobBanner))
                val ad = InterstitialAdCompat(this@CustomPackDetailActivity)
                ad.setAdUnitId(getString(R.string.AddToWhatsAppInterstitial))
                ad.setAdListener(object: AdListenerCompat() {
                    override fun onAdClosed() {
                        addStickerPackToWhatsApp(stickerPack)
                        ad.loadAd(AdRequest.Builder().build())
                    }
                })
                ad.loadAd(AdRequest.Builder().build())
                interstitialAd = ad
            }
        }
        initAds()

        name = intent.getStringExtra("customPackName") ?: ""

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = name
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        isNewSticker = intent.getBooleanExtra("isNewSticker", true)
        // A new pack points at the future trayImage.png and is registered in StickerBook. An
        // existing pack is fetched by name, and the !! throws if StickerBook has no pack with that
        // id.
        stickerPack = if (isNewSticker) {
            StickerPack(name, name, "Sticker Crafter", Uri.fromFile(File(customStickersPath, "$name/trayImage.png"))).apply {
                StickerBook.addStickerPackExisting(this)
            }
        } else {
            StickerBook.getStickerPackById(name)!!
        }
        trayImage = findViewById(R.id.tray_image)
        val stickerName = findViewById<TextView>(R.id.sticker_name)
        val stickerList = findViewById<RecyclerView>(R.id.sticker_list)
        val menu = findViewById<FloatingActionMenu>(R.id.menuFab)
        fab = findViewById(R.id.new_stickers)
        textStickersFab = findViewById(R.id.text_stickers)
        addToWa = findViewById(R.id.add_to_whatsapp_button)

        stickerName.text = "Pack: $name"

        textStickersFab.visibility = View.VISIBLE
        fab.visibility = View.VISIBLE
        textStickersFab.setOnClickListener {
            menu.close(true)
            startActivityForResult(Intent(this, CreateOwnStickerActivity::class.java).putExtra("isOnlyText", true), 123)
        }
        fab.setOnClickListener {
            menu.close(true)
            startActivityForResult(Intent(this, CreateOwnStickerActivity::class.java), 123)
        }
        adapter = CustomAdapter(this)
        stickerList.layoutManager = GridLayoutManager(this, 3)

        stickerList.adapter = adapter

        if (!isNewSticker) {
            // Files sort by name as text, so 10.webp lists before 2.webp. Only webp files become
            // stickers, and 1.webp is shown as the tray.
            getCustomStickerDirectory().listFiles()?.sortedBy { it.name }?.forEach {
                if (it.extension.contains("webp")) adapter.addSticker(it)
                if (it.nameWithoutExtension == "1") trayImage.load(it)
            }
        }

        // The button starts disabled below three stickers; onResume later sets its state again
        // from the whitelist check.
        if (adapter.itemCount < 3) {
            addToWa.isEnabled = false
            addToWa.text = "Add min. 3 Stickers"
        }

        addToWa.setOnClickListener {
            // Checks the pack's count rather than the adapter's; both grow together through
            // addSticker.
            if (stickerPack.count < 3) Toast.makeText(this, "Add atleast 3 Stickers.", Toast.LENGTH_SHORT).show()
            else {
                // The local copy lets the nullable field be smart-cast. When the ad is loaded, the
                // add waits for the ad to close, through the listener set in initAds.
                val interstitialAd = interstitialAd

                if (interstitialAd != null && interstitialAd.isLoaded) {
                    interstitialAd.showAd()
                } else {
                    addStickerPackToWhatsApp(this.stickerPack)
                }
            }
        }
    }

    /**
     * The delete item is offered only if the pack had three or more stickers when the menu was
     * built.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (adapter.itemCount >= 3)
            menuInflater.inflate(R.menu.delete_sticker, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.action_delete_sticker) {
            // Here the positive "Cancel" just closes the dialog, and "Delete" removes the pack.
            showConfirmation("Are you sure to delete this Sticker?\nThis \"may\" also delete the Images or Stickers from WhatsApp\n\nThis action cannot be undone.", "Cancel")
        }

        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including after the enable intent, so the button
        // follows the app's current whitelist state.
        stickerPack.isWhitelisted = isWhitelisted(stickerPack.identifier)
        if (stickerPack.isWhitelisted) {
            addToWa.isEnabled = false
            addToWa.text = "Added"
        } else {
            addToWa.isEnabled = true
            // When the pack is not whitelisted, the button stays enabled even below three
            // stickers. Its label then reads "Add min. 3 Stickers", and the click handler's count
            // check shows a toast instead of adding.
            addToWa.text = if (adapter.itemCount >= 3) "Add to WhatsApp" else "Add min. 3 Stickers"
        }

        // One second later, a pack with more than three stickers that has grown past its saved
        // count is offered again. For example, a saved 4 and a current 6 re-enable the button even
        // if it showed "Added". The list built here only feeds println.
        Handler(mainLooper).postDelayed({
            if (adapter.itemCount > 3) {
                val previousCount = sharedPreferences.getInt(stickerPack.identifier + "_previousCount", 0)
                if (previousCount < stickerPack.count) {
                    arrayListOf(
                        sharedPreferences.getInt(stickerPack.identifier + "_previousCount", 0),
                        stickerPack.count
                    ).apply {
                        println(this)
                        addToWa.text = "Add to WhatsApp"
                        addToWa.isEnabled = true
                    }
                }
            }
        }, 1000)
    }

    /**
     * Owns the sticker files shown in the three-column grid and keeps the StickerPack's stickers
     * in step with them. It also has its own interstitial, shown before a sticker is saved to
     * storage.
     */
    inner class CustomAdapter(context: Context) : RecyclerView.Adapter<CustomAdapter.ViewHolder>() {
        private val filePaths = ArrayList<File>()
        /**
         * After the ad closes, the pending save runs once and is then cleared so a later close
         * does not repeat it, and a new ad is loaded.
         */
        private val interstitialAdCompat = InterstitialAdCompat(context).apply {
            setAdListener(object: AdListenerCompat() {
                override fun onAdClosed() {
                    interstitialDismissCallback?.run()
                    interstitialDismissCallback = null
                    this@apply.loadAd()
                }
            })
        }
        /**
         * Set by the save button to the work to run after the ad closes.
         */
        private var interstitialDismissCallback: Runnable? = null

        init {
            interstitialAdCompat.loadAd()
        }

        /**
         * Appends to both lists and notifies only the new last row.
         */
        fun addSticker(file: File) {
            filePaths.add(file)
            stickerPack.addSticker(Uri.fromFile(file))
            notifyItemInserted(itemCount - 1)
        }

        override fun getItemCount(): Int {
            return filePaths.size
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position is captured at bind time. After a delete, notifyDataSetChanged rebinds
            // every row so the captured indexes match the shorter list again.
            val bindingPosition = holder.bindingAdapterPosition
            holder.bind(filePaths[bindingPosition].toUri())
            holder.itemView.setOnClickListener {
                Dialog(it.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(R.layout.custom_dialouge)

                    // An alpha of 225 out of 255 gives a mostly opaque black backdrop.
                    window?.setBackgroundDrawable(ColorDrawable(ColorUtils.setAlphaComponent(Color.BLACK, 225)))

                    val imageView = findViewById<ImageView>(R.id.preview)
                    val deleteButton = findViewById<MaterialButton>(R.id.delete)
                    val saveButton = findViewById<MaterialButton>(R.id.save_to_gallery)

                    imageView.load(filePaths[bindingPosition])

                    // Removes the file from disk and from filePaths, refreshes every row and
                    // closes the preview.
                    deleteButton.setOnClickListener { _ ->
                        filePaths[bindingPosition].delete()
                        filePaths.removeAt(bindingPosition)
                        // The pack is refilled from the remaining files, so it no longer holds the deleted one.
                        stickerPack.blankStickerPack()
                        filePaths.forEach { file -> stickerPack.addSticker(Uri.fromFile(file)) }
                        notifyDataSetChanged()
                        dismiss()
                    }

                    // With an ad loaded, the save waits for the ad's close callback; otherwise it
                    // runs at once. Either way the toast reports whether saveToInternalStorage
                    // succeeded, and the preview closes. The save uses position, the value passed
                    // to this bind.
                    saveButton.setOnClickListener { view ->
                        interstitialDismissCallback = Runnable {
                            val saved = filePaths[position].saveToInternalStorage(view.context)
                            Toast.makeText(view.context, if (saved) "Sticker Saved" else "Unable to Save Sticker", Toast.LENGTH_SHORT).show()
                            dismiss()
                        }

                        if (interstitialAdCompat.isLoaded) {
                            interstitialAdCompat.showAd()
                        } else {
                            val saved = filePaths[position].saveToInternalStorage(view.context)
                            Toast.makeText(view.context, if (saved) "Sticker Saved" else "Unable to Save Sticker", Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    }

                    // Tapping the backdrop outside the buttons closes the preview.
                    findViewById<View>(R.id.parent).setOnClickListener { dismiss() }
                    show()
                }
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(View.inflate(parent.context, R.layout.loader_sticker_image, null))

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.sticker_preview)

            // Returns Coil's Disposable for the load, which the adapter does not keep.
            fun bind(uri: Uri?): Disposable {
                return imageView.load(uri)
            }
        }

    }
}
