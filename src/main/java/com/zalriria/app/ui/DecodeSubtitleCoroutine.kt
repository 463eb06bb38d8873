/*
 * Turns raw subtitle bytes plus their file name into converted subtitle data through
 * SubtitleDecoder.
 */
package com.zalriria.app.ui

import kotlinx.coroutines.CoroutineScope

import unnamed.SubtitleDecoder

/**
 * Decodes and converts the subtitle bytes; yields null if that fails.
 */
class DecodeSubtitleCoroutine(private val bytes: ByteArray, private val name: String) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(p1: CoroutineScope): Any? {
        // runCatching covers both decode and convert, so an exception in either step gives null.
        return runCatching {
            val decoder = SubtitleDecoder
            decoder.convert(decoder.decode(bytes, name))
        }.getOrNull()
    }

}
