package com.minerex.stickerapp.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.minerex.stickerapp.utils.ServerEndpoints
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.utils.extensions.isClientOnline
import com.minerex.stickerapp.wa_content_api.StickerPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

class StickersViewModel(application: Application) : AndroidViewModel(application) {
    private val loadingState = MutableLiveData(ERROR)
    private val stickersList = MutableLiveData<List<StickerPack>>()
    private var stickerPackList: List<StickerPack> = StickerBook.getAllStickerPacks()

    private fun checkIfStickersExists() = stickerPackList.isNotEmpty()

    /**
     * Runs on viewModelScope's main dispatcher, so LiveData can be set with value even though the
     * caller runs on IO.
     */
    private fun compareStickerSets(cloudArray: JSONArray) = viewModelScope.launch {

        val newStickersArray: ArrayList<StickerPack> = arrayListOf()

        try {
            for (index in 0 until cloudArray.length()) {
                cloudArray.getJSONObject(index)?.let { stickerPacks ->
                    newStickersArray.add(downloadStickerPack(stickerPacks.toString()))
                }
            }
        } catch (e: JSONException) {
            loadingState.value = ERROR
            return@launch
        }

        // Set before diffing, so LOADED is reported even when the cloud array is empty.
        loadingState.value = LOADED

        //to figure out which downloaded stickers have been deleted, compare to existing
        if (newStickersArray.size < stickerPackList.size) {
            // Deletions are only looked for when the cloud has fewer packs than are held; matching
            // is by identifier only.
            val deletions = stickerPackList.minus(newStickersArray) { it.identifier }
            deletions.forEach { sticker ->
                StickerBook.removeSticker(sticker.identifier)
            }
        }

        //to figure out which stickers are new, compare to existing
        val newList = newStickersArray.toMutableList()
        newStickersArray.forEach { cloud ->
            stickerPackList.forEach { downloaded ->
                if (cloud.identifier == downloaded.identifier) {
                    // Drops cloud packs whose identifier is already held, leaving only new ones.
                    newList.remove(cloud)
                }
            }
        }

        // Observers of stickersList hear nothing when no new packs arrived.
        if (newList.size > 0) {
            StickerBook.addStickersPackExisting(newList)
            stickersList.value = newList
        }

    }

    /**
     * Every key read here is required; a missing one throws JSONException, which ends the whole
     * comparison with ERROR before any other state changes.
     */
    private suspend fun downloadStickerPack(stickerPackJson: String) = withContext(Dispatchers.IO) {
        /**
         * Parse the JSON response for each sticker pack
         * identifier: A code identifying the stickerPack
         * name: The name of the pack
         * publisher: The pack author
         * trayImage: String handle(with file extension) of the image found in sticker directory
         */
        val stickerPackObject = JSONObject(stickerPackJson)
        val identifier = stickerPackObject.getString("identifier")
        val trayImage = stickerPackObject.getString("tray_image_file")
        val name = stickerPackObject.getString("name")
        val publisher = stickerPackObject.getString("publisher")
        val stickerLanguage = stickerPackObject.getString("language")
        // For identifier "cats" and tray "tray.png" this gives stickerDirectory + "cats/tray.png".
        val trayUri = Uri.parse(ServerEndpoints.stickerDirectory + identifier + '/' + trayImage)
        val stickersArray = stickerPackObject.getJSONArray("stickers")

        val newStickerPack = StickerPack(
            identifier, name, publisher, trayUri
        )
        newStickerPack.setStickerLanguage(stickerLanguage)
        for (index in 0 until stickersArray.length()) {
            val stickerImage = stickersArray.getJSONObject(index).getString("image_file")
            // The image_file value has no extension; for identifier "cats" and image "smile" this
            // gives stickerDirectory + "cats_small/smile.webp".
            val stickerUri = Uri.parse(ServerEndpoints.stickerDirectory + identifier + "_small/" + stickerImage + ".webp")
            newStickerPack.addSticker(stickerUri)
        }

        newStickerPack
    }

    private fun startFetchProcess() {
        val context = this.getApplication<Application>()

        if (!context.isClientOnline) {
            // postValue because this runs on an IO thread.
            loadingState.postValue(NETWORK_ERROR)
            return
        }

        //load the JSON
        var data = ""
        try {
            // HTTP error bodies are returned as text and, lacking sticker_packs, become ERROR below;
            // thrown exceptions leave data empty, which becomes ERROR.
            data = Jsoup.connect(ServerEndpoints.stickerDataEndpoint).ignoreContentType(true)
                .ignoreHttpErrors(true).get().text()
        } catch (e: Exception) {
            println(e)
        }

        if (data.isEmpty()) {
            loadingState.postValue(ERROR)
        } else {
            val rawCloudArray = try {
                JSONObject(data).getJSONArray("sticker_packs") // array of JSON objects, each one representing a stickerpack, from the cloud
            } catch (e: JSONException) {
                loadingState.postValue(ERROR)
                return
            }
            compareStickerSets(rawCloudArray) //find the differences
        }
    }

    /**
     * Only the offline case counts; ERROR returns false.
     */
    fun isError(): Boolean {
        return loadingState.value == NETWORK_ERROR
    }

    fun loadStickers(freshFetch: Boolean = false): Job = viewModelScope.launch {
        if (freshFetch) {
            // Clearing the in-memory list makes every cloud pack count as new and skips deletions;
            // StickerBook itself is not cleared here.
            stickerPackList = emptyList()
            withContext(Dispatchers.IO) {
                startFetchProcess()
            }
        } else {
            // Held packs are shown at once, then the fetch runs to add new ones.
            if (!checkIfStickersExists()) { //if there are no existing stickers, show the loading state
                loadingState.value = LOADING
            } else {
                stickersList.value = stickerPackList
            }

            withContext(Dispatchers.IO) {
                startFetchProcess()
            }
        }
    }

    //Elements of this collection whose selector value matches none of the given elements
    fun <T, R> Collection<T>.minus(
        elements: Collection<T>,
        selector: (T) -> R
    ): List<T> = filter { x -> elements.none { selector(it) == selector(x) } }

    fun observe(
        owner: LifecycleOwner,
        language: String,
        listener: (List<StickerPack>) -> Unit
    ) {


        //observe the stickerLiveData list and call the listener
        stickersList.observe(owner, {


            // Only packs in the requested language reach the listener, newest-added first.
            listener(
                it
                    .filter { sticker ->
                        sticker.language == language
                    }
                    .reversed()
            ) //send the filtered list in reverse order
        })
    }

    fun observeLoadingState(owner: LifecycleOwner, listener: (Int) -> Unit) {
        //observe the loadingState variable and call the listener
        loadingState.observe(owner, {
            listener(it)

        })
    }

    companion object {
        const val NETWORK_ERROR = -1 // During a network error
        const val LOADING = 0 // In the loading state
        const val LOADED = 1 // In the loaded state
        const val ERROR = 2 // In the error state
    }
}
