/*
 * Shows one sticker pack, fetches and unpacks its stickers when they are not all present locally,
 * and asks WhatsApp to enable the pack. onCreate looks the pack up in StickerBook by the id in the
 * launching intent and derives the zip name, folder id and download URL from its identifier.
 * downloadStickers and addPack read those fields, so they must not run before onCreate sets them.
 * A button click shows the interstitial if one is loaded, and its close callback runs addPack;
 * otherwise addPack runs directly. The WhatsApp reply comes back through startForResult, and
 * onResume queries WhatsApp's whitelist provider to set the button state.
 */
package com.minerex.stickerapp.ui.activities

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarelix.acv.AdContainerView
import com.brarelix.legacy_admob.interstitial.InterstitialAdCompat
import com.brarelix.legacy_admob.listener.AdListenerCompat
import com.minerex.stickerapp.BuildConfig
import com.minerex.stickerapp.R
import com.minerex.stickerapp.adapters.StickerPreviewAdapter
import com.minerex.stickerapp.utils.ServerEndpoints
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.utils.extensions.startForResultContract
import com.minerex.stickerapp.utils.extensions.isClientOnline
import com.minerex.stickerapp.utils.extensions.isPackageInstalled
import com.minerex.stickerapp.utils.extensions.tryCatch
import com.minerex.stickerapp.utils.extensions.unzip
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler
import com.minerex.stickerapp.wa_content_api.StickerPack
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@SuppressLint("SetTextI18n")
class StickerDetailActivity : AppCompatActivity(R.layout.loader_sticker_pack_details) {

    /**
     * Set in onCreate. onResume and the result callback read stickerPack and materialButton, so
     * they rely on onCreate having run first.
     */
    private lateinit var stickerPack: StickerPack
    private lateinit var materialButton: MaterialButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var mProgressDialog: ProgressDialog
    private var stickerPreviewAdapter: StickerPreviewAdapter? = null
    private var mInterstitialAd: InterstitialAdCompat? = null
    /**
     * These three start empty and are all derived from the pack identifier in onCreate.
     * downloadStickers uses zipFileName and packId.
     */
    private var zipFileName: String = ""
    private var packId: String = ""
    private var urlPath: String = ""

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. It receives the reply to the ENABLE_STICKER_PACK intent
     * built in addStickerPackToWhatsApp.
     */
    private val startForResult =
        registerForActivityResult(startForResultContract) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // Results other than RESULT_OK are ignored, so an error extra on a cancelled
                // result shows no toast.
                val error = result.data?.getStringExtra("validation_error")
                val keys = result.data?.extras?.keySet()
                // Only the presence of the "add_successful" key is checked, not its value. Finding
                // it marks the pack as added and disables the button.
                keys?.forEach {
                    if (it == "add_successful") {
                        stickerPack.isWhitelisted = true
                        materialButton.isEnabled = false
                        materialButton.text = "Added"
                    }
                }
                if (error != null) {
                    Toast.makeText(this, "Error Adding Sticker Pack", Toast.LENGTH_SHORT).show()
                }
            }
        }

    /**
     * There are three cases. A pack not yet downloaded is downloaded, and the download itself ends
     * by launching the add intent. A downloaded pack with at least 3 stickers is added directly.
     * Anything else gets an explanatory dialog. Callers launch this from lifecycleScope, so the
     * dialog calls run on the main thread while the download runs on IO.
     */
    private suspend fun addPack() {
        if (stickerPack.isDownloaded == 0) {
            mProgressDialog.show()
            withContext(Dispatchers.IO) {
                downloadStickers(urlPath)
            }
            mProgressDialog.dismiss()
        }
        else if (stickerPack.stickers.size >= 3) {
            addStickerPackToWhatsApp(stickerPack)
        } else {
            MaterialAlertDialogBuilder(this)
                .setNegativeButton("Ok") { dialog, _ ->
                    dialog.dismiss()
                }
                .setTitle("Invalid Action")
                .setMessage("In order to be applied to WhatsApp, the sticker pack must have at least 3 stickers. Please add more stickers first.")
                .show()
        }
    }

    /**
     * The authority extra tells WhatsApp which content provider serves this pack's data.
     * ActivityNotFoundException is thrown when no installed app handles the action.
     */
    private fun addStickerPackToWhatsApp(sp: StickerPack) {
        val intent = Intent()
        intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
        intent.putExtra(EXTRA_STICKER_PACK_ID, sp.identifier)
        intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, BuildConfig.CONTENT_PROVIDER_AUTHORITY2)
        intent.putExtra(EXTRA_STICKER_PACK_NAME, sp.name)
        try {
            startForResult.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The download and the unzip-and-scan run as two separately wrapped steps. Both run on the
     * caller's thread, which is Dispatchers.IO in every call shown here.
     */
    private fun downloadStickers(url: String) {
        val root = filesDir.absoluteFile.toString()

        tryCatch {
            // The response body is written to filesDir/zipFileName. FileOutputStream truncates any
            // earlier file with that name.
            val conn: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11")
            conn.requestMethod = "GET"
            conn.doOutput = false
            conn.connect()

            val stickerDir = File(root)
            if (!stickerDir.exists()) {
                stickerDir.mkdirs()
            }

            val outputFile = File(stickerDir, zipFileName)
            FileOutputStream(outputFile).use { fos ->
                conn.inputStream.use { inputStream ->
                    val buffer = ByteArray(1024)
                    var byteCount: Int
                    // read returns -1 at the end of the stream, and also stores how many bytes it
                    // got. Writing only byteCount bytes means a final 300-byte chunk writes 300
                    // bytes, not the whole 1024-byte buffer.
                    while (inputStream.read(buffer).also { byteCount = it } != -1) {
                        fos.write(buffer, 0, byteCount)
                    }
                }
            }
        }

        tryCatch {
            val file = File(root)
            var trayFound = false
            val source = File(file, zipFileName)

            // The archive is extracted under filesDir using packId, which equals
            // stickerPack.identifier, so the scan below reads the folder that was just filled.
            source.unzip(this.filesDir, packId)

            // Called before the scan adds every sticker found in the folder.
            stickerPack.blankStickerPack()

            // Reads from filesDir/<identifier>, the same id passed to unzip as packId.
            val directory = this.filesDir.toString() + "/" + stickerPack.identifier
            val dir = File(directory)
            // only the first 31 directory entries are considered
            for ((index, stick) in (dir.listFiles() ?: emptyArray()).withIndex()) {
                // index counts every entry, including the skipped logo and tray files, so only
                // entries 0 to 30 are eligible. listFiles gives no guaranteed order, so which
                // files fall inside that limit depends on the file system.
                if (index <= 30 && stick.name != "Logo.png" && stick.name != stickerPack.identifier + "-trayImage.webp") {
                    Log.d("Files", "FileName:" + stick.name)
                    val fileName = stick.toString()
                    // The extension keeps its dot and is compared case-sensitively. "01.webp"
                    // gives ".webp", while "01.WEBP" is not picked up.
                    val ext = fileName.substring(fileName.lastIndexOf("."))
                    if (ext == ".webp") {
                        val uri = Uri.fromFile(stick)
                        // The size check uses integer division in kilobytes. A file of 51,199
                        // bytes gives 49 and qualifies; one of 51,200 bytes gives 50 and does not.
                        // The tray pick is still added as a sticker too.
                        if (!trayFound && stick.length() / 1024 < 50) {
                            stickerPack.trayImageUri = uri
                            trayFound = true
                        }
                        stickerPack.addSticker(uri)
                        // Set only once a .webp file is found. If none is found, the flag stays 0,
                        // and the next addPack downloads again.
                        stickerPack.isDownloaded = 1
                        Log.i("MEMBER", JSONArray(StickerBook.getAllStickerPacks()).toString())
                    }
                }
            }

            println("Downloaded Sticker Size: " + stickerPack.count)
            // A download started from onCreate also ends by asking WhatsApp to add the pack, on the
            // main thread as this runs on IO.
            runOnUiThread { addStickerPackToWhatsApp(stickerPack) }
        }
    }

    /**
     * Returns true when WhatsApp is not installed, which leaves the button disabled and showing
     * "Added". Returns false when the whitelist provider cannot be resolved, the query returns no
     * cursor, or no row comes back.
     */
    private fun isWhitelisted(identifier: String): Boolean {
        if (!isPackageInstalled("com.whatsapp")) {
            return true
        }
        packageManager.resolveContentProvider(
            "com.whatsapp.provider.sticker_whitelist_check",
            PackageManager.GET_META_DATA
        )
            ?: return false
        val uri =
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.whatsapp.provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY2)
                .appendQueryParameter("identifier", identifier)
                .build()
        val cursor = contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            cursor.use {
                if (it.moveToFirst()) {
                    // A row whose "result" column equals 1 means WhatsApp already has this pack.
                    // getColumnIndexOrThrow throws if that column is absent.
                    return it.getInt(it.getColumnIndexOrThrow("result")) == 1
                }
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loader_sticker_pack_details)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        mProgressDialog = ProgressDialog(this)
        mProgressDialog.setMessage("Downloading")

        //Advert code
        val adContainer = findViewById<AdContainerView>(R.id.adContainerView)
        // Ads are set up only for users without the purchase. Otherwise mInterstitialAd stays null
        // and the button goes straight to addPack.
        if (!InAppPurchasesHandler.isPurchased()) {
            adContainer.insertAdView(getString(R.string.AdmobBanner))

            // Interstitial Advert before adding to Whatsapp
            val anInterstitialAd = InterstitialAdCompat(this)
            anInterstitialAd.setAdUnitId(getString(R.string.AddToWhatsAppInterstitial))
            anInterstitialAd.setAdListener(object : AdListenerCompat() {
                // addPack runs once the ad is dismissed, and a new ad is then requested so a later
                // click can show one again.
                override fun onAdClosed() {
                    // Perform action when ads closed
                    lifecycleScope.launch {
                        addPack()
                        anInterstitialAd.loadAd(AdRequest.Builder().build())
                    }
                } //onAdClosed

                override fun onAdFailedToLoad(adErr: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    println(adErr.message)
                }
            }) //setAdListener
            anInterstitialAd.loadAd(AdRequest.Builder().build())
            mInterstitialAd = anInterstitialAd
        }


        // The caller must pass EXTRA_STICKER_PACK_DATA holding an id that StickerBook knows. A
        // missing extra or an unknown id throws here.
        stickerPack = StickerBook.getStickerPackById(intent.getStringExtra(EXTRA_STICKER_PACK_DATA)!!)!!
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = stickerPack.name
        }
        val publisherTextView = findViewById<TextView>(R.id.author)
        val trayImage = findViewById<ImageView>(R.id.tray_image)
        materialButton = findViewById(R.id.add_to_whatsapp_button)
        val layoutManager = GridLayoutManager(this, 3)
        recyclerView = findViewById(R.id.sticker_list)
        recyclerView.layoutManager = layoutManager
        // For example, identifier "abc" gives zip "abc.zip" and URL stickerDirectory + "abc.zip".
        zipFileName = stickerPack.identifier + ".zip"
        packId = stickerPack.identifier
        urlPath = ServerEndpoints.stickerDirectory + zipFileName

        //load the stickers into the preview
        if (stickerPreviewAdapter == null) {
            // When fewer stickers are present than getStickerCount() reports, the pack is
            // downloaded first and previewed once the download ends.
            if (stickerPack.count < stickerPack.getStickerCount()) {
                // The adapter is created only after the download, so the preview sees the
                // downloaded stickers. The download also launches the add intent when it ends.
                lifecycleScope.launch {
                    mProgressDialog.show()
                    withContext(Dispatchers.IO) {
                        downloadStickers(urlPath)
                    }
                    mProgressDialog.dismiss()
                    stickerPreviewAdapter = StickerPreviewAdapter(stickerPack)
                    recyclerView.adapter = stickerPreviewAdapter
                }
            } else {
                stickerPreviewAdapter = StickerPreviewAdapter(stickerPack)
                recyclerView.adapter = stickerPreviewAdapter
            }
        }

        publisherTextView.text = "Sticker by: " + stickerPack.publisher
        // The header image is the pack's 01.webp on the server, not the locally chosen tray image.
        val trayUrl = ServerEndpoints.stickerDirectory + stickerPack.identifier + "/01.webp"

        // Get the Coil ImageLoader
        val context  = trayImage.context
        val imageLoader = Coil.imageLoader(context)

        val request = ImageRequest.Builder(context)
            .data(trayUrl)
            .target(trayImage)
            .placeholder(R.drawable.loading)
            .build()

        // Enqueue the image request
        imageLoader.enqueue(request)

        materialButton.setOnClickListener {
            lifecycleScope.launch {
                // A loaded interstitial defers addPack to its onAdClosed callback; otherwise the
                // pack is added without an ad.
                if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.showAd()
                } else {
                    addPack()
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, so all menu selections count as handled; only Home closes
        // the screen.
        return true
    }

    override fun onResume() {
        super.onResume()
        // When offline, the screen closes 800 ms after the toast, and the return skips the
        // whitelist query.
        if (!isClientOnline) {
            Toast.makeText(this, "Not Connected to Internet", Toast.LENGTH_SHORT).show()
            Handler(mainLooper).postDelayed({finish()}, 800)
            return
        }
        // Re-checked on every resume, so coming back from WhatsApp refreshes the button even if no
        // result extra was read.
        stickerPack.isWhitelisted = isWhitelisted(stickerPack.identifier)
        if (stickerPack.isWhitelisted) {
            materialButton.isEnabled = false
            materialButton.text = "Added"
        } else {
            materialButton.isEnabled = true
            materialButton.text = "Add to WhatsApp"
        }
    }

    companion object {
        /**
         * The key of the launching intent's extra that holds the pack id. The other three keys
         * name extras placed on the intent sent to WhatsApp.
         */
        const val EXTRA_STICKER_PACK_DATA = "sticker_pack"
        const val EXTRA_STICKER_PACK_ID = "sticker_pack_id"
        const val EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority"
        const val EXTRA_STICKER_PACK_NAME = "sticker_pack_name"
    }
}
