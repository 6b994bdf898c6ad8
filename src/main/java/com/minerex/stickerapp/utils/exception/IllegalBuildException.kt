/*
 * Fixed exception for methods that must not run in this build type.
 */
package com.minerex.stickerapp.utils.exception

object IllegalBuildException :
    RuntimeException("A Debug method was called in Production Mode which is not Right!") {

    @JvmStatic
    fun throwIllegalBuildException() {
        throw this
    }

}
