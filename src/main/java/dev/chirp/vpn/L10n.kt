/*
 * Maps each Str key to display text for an AppLocale: Russian when the locale is AppLocale.RU,
 * English for any other value. The whole lookup is one stateless when expression, so any screen
 * can call it in any order without setup.
 */
package dev.chirp.vpn

object L10n {
    /**
     * The when is the returned expression and has no else branch, so every Str constant needs a
     * branch here or the code will not compile. A new AppLocale value gets the English text until
     * some branch checks for it.
     */
    fun get(key: Str, locale: AppLocale): String {
        // This is computed once, so each branch only chooses between two literals.
        val ru = locale == AppLocale.RU
        return when (key) {
            // The status labels from READY to UNAVAILABLE are all uppercase in both locales.
            Str.READY -> if (ru) "ГОТОВ" else "READY"
            Str.CONNECTING -> if (ru) "ПОДКЛЮЧЕНИЕ" else "CONNECTING"
            Str.CONNECTED -> if (ru) "ПОДКЛЮЧЕНО" else "CONNECTED"
            Str.RECONNECTING -> if (ru) "ПЕРЕПОДКЛЮЧЕНИЕ" else "RECONNECTING"
            Str.DISCONNECTING -> if (ru) "ОТКЛЮЧЕНИЕ" else "DISCONNECTING"
            // In Russian this has the same text as OFFLINE, so the two keys look identical to
            // Russian users.
            Str.UNAVAILABLE -> if (ru) "НЕДОСТУПНО" else "UNAVAILABLE"
            // The three tap hints are sentence case, unlike the uppercase status labels above.
            Str.TAP_TO_CONNECT -> if (ru) "Нажмите для подключения" else "Tap to connect"
            Str.TAP_TO_CANCEL -> if (ru) "Нажмите для отмены" else "Tap to cancel"
            Str.TAP_TO_DISCONNECT -> if (ru) "Нажмите для отключения" else "Tap to disconnect"
            Str.LOCATIONS -> if (ru) "ЛОКАЦИИ" else "LOCATIONS"
            Str.SETTINGS -> if (ru) "НАСТРОЙКИ" else "SETTINGS"
            Str.DONE -> if (ru) "Готово" else "Done"
            Str.SEARCH_LOCATIONS -> if (ru) "Поиск локаций" else "Search locations"
            Str.AUTO -> if (ru) "АВТО" else "AUTO"
            Str.AUTO_SUBTITLE -> if (ru) "Самый быстрый сервер" else "Fastest available server"
            // The caller must fill the %s placeholder. For example, String.format on the English
            // text with a server named Tokyo gives Now: Tokyo, and if the text is shown
            // unformatted the literal %s appears.
            Str.AUTO_PICK -> if (ru) "Сейчас: %s" else "Now: %s"
            Str.REFRESH -> if (ru) "Обновить" else "Refresh"
            Str.LIVE -> if (ru) "АКТИВНО" else "LIVE"
            Str.OFFLINE -> if (ru) "НЕДОСТУПНО" else "OFFLINE"
            Str.FAST_BADGE -> if (ru) "БЫСТРЫЙ" else "FAST"
            Str.NO_SERVERS -> if (ru) "Нет доступных локаций" else "No locations available"
            Str.EDIT -> if (ru) "Изменить" else "Edit"
            Str.EDIT_LOCATION -> if (ru) "ИЗМЕНИТЬ СЕРВЕР" else "EDIT LOCATION"
            Str.ADD_LOCATION -> if (ru) "ДОБАВИТЬ СЕРВЕР" else "ADD LOCATION"
            Str.IMPORT -> if (ru) "ИМПОРТ" else "IMPORT"
            Str.SERVER_NAME -> if (ru) "Название" else "Name"
            Str.SERVER_ADDRESS -> if (ru) "Адрес сервера (IP:Порт)" else "Server Address (IP:Port)"
            Str.SERVER_PSK -> if (ru) "Ключ доступа (PSK)" else "Access Key (PSK)"
            Str.SERVER_REG_PSK -> if (ru) "Ключ регистрации (опц.)" else "Registration Key (optional)"
            // Both locales get the same text here, and ru is ignored, as it also is for DNS.
            Str.SERVER_SNI -> "SNI"
            Str.SERVER_FP -> if (ru) "Отпечаток сертификата (опц.)" else "Certificate Fingerprint (optional)"
            Str.SAVE -> if (ru) "СОХРАНИТЬ" else "SAVE"
            Str.CANCEL -> if (ru) "ОТМЕНА" else "CANCEL"
            Str.DELETE -> if (ru) "Удалить" else "Delete"
            Str.CATALOG_URL -> if (ru) "Ссылка подписки" else "Subscription URL"
            Str.FETCH_CATALOG -> if (ru) "Загрузить по ссылке" else "Import from URL"
            // In Russian this matches the CONNECTING status text word for word.
            Str.CONNECTION -> if (ru) "ПОДКЛЮЧЕНИЕ" else "CONNECTION"
            Str.AUTO_CONNECT -> if (ru) "Подключаться при запуске" else "Connect on launch"
            Str.AUTO_CONNECT_DESC -> if (ru) "Включать защиту сразу после открытия Chirp" else "Protect your connection as soon as Chirp opens"
            Str.ALWAYS_ON -> if (ru) "Всегда включён" else "Always-on"
            Str.ALWAYS_ON_DESC -> if (ru) "Автоматически переподключаться при обрыве или смене сети" else "Reconnect automatically if connection drops"
            Str.BYPASS -> if (ru) "Обход российских сайтов" else "Bypass Russian sites"
            Str.BYPASS_DESC -> if (ru) "Российские сайты открываются напрямую, остальное — через VPN" else "Russian sites open directly, everything else stays protected"
            Str.DNS -> "DNS"
            Str.DNS_HINT -> if (ru) "Включает встроенную поддержку Gemini, ChatGPT и ИИ-сервисов." else "Includes built-in support for Gemini, ChatGPT & AI apps."
            Str.APP -> if (ru) "ПРИЛОЖЕНИЕ" else "APP"
            Str.LANGUAGE -> if (ru) "Язык" else "Language"
            Str.SHARE -> if (ru) "Поделиться" else "Share"
            Str.SHARE_CHIRP -> if (ru) "Поделиться Chirp" else "Share Chirp"
            Str.SHARE_TEXT -> if (ru) "Попробуй Chirp VPN — https://app.example/download" else "Try Chirp VPN — https://app.example/download"
            Str.ABOUT -> if (ru) "О ПРИЛОЖЕНИИ" else "ABOUT"
            Str.VERSION -> if (ru) "Версия" else "Version"
            Str.CHECK_FOR_UPDATES -> if (ru) "Проверить обновления" else "Check for updates"
            Str.CHECKING_UPDATES -> if (ru) "Проверка..." else "Checking..."
            Str.UP_TO_DATE -> if (ru) "Установлена актуальная версия" else "Up to date"
            // UPDATE_AVAILABLE and UPDATE_ACTION are uppercase, while the progress texts below are
            // sentence case and end in three dots.
            Str.UPDATE_AVAILABLE -> if (ru) "ДОСТУПНО ОБНОВЛЕНИЕ" else "UPDATE AVAILABLE"
            Str.UPDATE_ACTION -> if (ru) "ОБНОВИТЬ" else "UPDATE"
            Str.DOWNLOADING -> if (ru) "Загрузка..." else "Downloading..."
            Str.INSTALLING -> if (ru) "Установка..." else "Installing..."
            Str.UPDATE_FAILED -> if (ru) "Ошибка обновления" else "Update failed"
            Str.ALLOW_INSTALL_HINT -> if (ru) "Разрешите установку для завершения обновления" else "Allow app installs to finish updating"
            Str.PROTOCOL_UPDATED -> if (ru) "Протокол обновлён" else "Protocol updated"
            Str.DISCONNECT -> if (ru) "Отключить" else "Disconnect"
            // This is the only full-sentence error message here, and it ends with a period in both
            // locales, unlike the uppercase status labels.
            Str.CONNECTION_FAILED -> if (ru) "Не удалось подключиться. Попробуйте снова." else "Could not connect. Please try again."
        }
    }
}
