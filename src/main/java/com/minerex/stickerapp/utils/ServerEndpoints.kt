package com.minerex.stickerapp.utils

object ServerEndpoints {
    /**
     * The other URLs append paths directly, so this base must end with a slash.
     */
    private val primaryDomain = "https://stickers.example/apis/"
    private val stickerDataEndpoint = "${primaryDomain}alldata.php"
    private val stickerDirectory = "${primaryDomain}userdata/"

    fun getStickerDataEndpoint(): String = stickerDataEndpoint
    fun getStickerDirectory(): String = stickerDirectory
}
