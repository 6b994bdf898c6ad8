package com.minerex.stickerapp.utils

object ServerEndpoints {
    /**
     * The other URLs append paths directly, so this base must end with a slash. The system
     * property "stickers.server" overrides it (runs and tests point it at the local server).
     */
    private val primaryDomain = System.getProperty("stickers.server", "https://stickers.example/apis/")
    @JvmField val stickerDataEndpoint = "${primaryDomain}alldata.php"
    @JvmField val stickerDirectory = "${primaryDomain}userdata/"

    fun getStickerDataEndpoint(): String = stickerDataEndpoint
    fun getStickerDirectory(): String = stickerDirectory
}
