package net.belteria.cibo.i18n

/**
 * Texts by language ("de", "en") and key (see Keys).
 */
interface I18nSource {
    val translations: Map<String, Map<String, String>>
}
