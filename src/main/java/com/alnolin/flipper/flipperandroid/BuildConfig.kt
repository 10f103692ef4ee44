package com.alnolin.flipper.flipperandroid

/**
 * Build settings of the app.
 */
object BuildConfig {
    /**
     * The languages the web client offers, as language tags.
     */
    @JvmField
    val AVAILABLE_LANGUAGES = arrayOf(
        "en-US", "da-DK", "de-DE", "es-ES", "fr-FR", "it-IT", "ja-JP", "ko-KR", "nl-NL", "pt-BR", "zh-Hans", "zh-Hant"
    )
}
