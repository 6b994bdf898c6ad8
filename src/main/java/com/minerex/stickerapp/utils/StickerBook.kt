/*
 * Process-wide in-memory registry of sticker packs. Packs are looked up by identifier, and packs
 * flagged for removal are filtered out whenever the full list is read.
 */
package com.minerex.stickerapp.utils

import com.minerex.stickerapp.wa_content_api.StickerPack

object StickerBook {
    /**
     * During initialisation this field is still null, so it starts as a new empty list.
     */
    private var allStickerPacks: MutableList<StickerPack>? = checkIfPacksAreNull()

    @JvmStatic
    fun addStickerPackExisting(sp: StickerPack) {
        allStickerPacks?.add(sp)
    }

    private fun checkIfPacksAreNull(): ArrayList<StickerPack> {
        return allStickerPacks?.toCollection(ArrayList()) ?: ArrayList()
    }

    @JvmStatic
    fun getAllStickerPacks(): ArrayList<StickerPack> {
        // Flagged packs are removed from the registry itself, and then a copy is returned so
        // callers cannot change the stored list.
        allStickerPacks!!.removeAll { it.isRemove }
        return allStickerPacks!!.toCollection(ArrayList())
    }

    @JvmStatic
    fun getStickerPackById(stickerPackId: String): StickerPack? {
        for (sp in allStickerPacks!!) {
            if (sp.identifier == stickerPackId) {
                return sp
            }
        }
        return null
    }

    fun addStickersPackExisting(packs: List<StickerPack>) {
        // A pack whose identifier is already held is not added again.
        packs.filter { getStickerPackById(it.identifier) == null }.forEach(this::addStickerPackExisting)
    }

    /**
     * Removes every pack with a matching identifier through the iterator's own remove, which keeps
     * iteration valid while deleting.
     */
    fun removeSticker(identifier: String): MutableIterator<StickerPack>? {
        return allStickerPacks?.run {
            iterator().apply {
                forEach {
                    if (identifier == it.identifier) {
                        remove()
                    }
                }
            }
        }
    }
}
