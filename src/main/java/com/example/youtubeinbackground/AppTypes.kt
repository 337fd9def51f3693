/*
 * Shared enums for language, audio quality and screen, plus a history entry.
 */
package com.example.youtubeinbackground

enum class AppLanguage {
    EN,
    AR;

    fun isRtl(): Boolean = this == AR
}

enum class AudioQuality { LOW, MEDIUM, HIGH }

enum class AppScreen { HOME, SETTINGS }

data class HistoryItem(val url: String, val title: String)
