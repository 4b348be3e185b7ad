/*
 * Builds the currency list for a currency picker and works out a default country and currency for
 * the device. A lazily built list places the curated entries first, then one item per country and
 * currency pair drawn from the JDK locale data, then any leftover ISO currency codes. The Arabic
 * country names and a set of seen keys decide which items are skipped as duplicates. Device
 * detection tries a fixed chain of sources to get a two-letter country code, and
 * `currencyForCountryCode` turns that code into a symbol, ISO code and Arabic country name,
 * falling back to Saudi values when data is missing.
 */
package com.example.data.model

import android.content.Context
import android.telephony.TelephonyManager
import com.example.i18n.tr
import java.util.Currency
import java.util.Locale
import java.util.TimeZone

/**
 * Catalog of currencies.
 *
 * **Curated section**, shown first:
 *  - Arab currencies followed by major world currencies.
 *  - Country and currency names are localised with [tr] (Arabic or English).
 *
 * **Auto-generated section**:
 *  - One entry per (currency, country) pair from [Locale.getISOCountries],
 *    sorted by Arabic country name.
 *  - Then every remaining currency from [Currency.getAvailableCurrencies].
 *
 * Deduplication: (currency, country) pairs already in the curated list are
 * skipped, and the last section only adds ISO codes not listed yet.
 */
object WorldCurrenciesCatalog {

    // ── Curated currencies ────────────────────────────────────────────────────

    private data class CuratedEntry(
        val isoCode: String,
        val preferredSymbol: String,
        val countryName: String,
        val currencyName: String
    )

    /**
     * List order is the display order of the first section. Because `tr` runs here when the object
     * is first initialised, names and symbols keep the language that was active at that moment.
     */
    private val curatedList: List<CuratedEntry> = listOf(
        CuratedEntry("SAR", tr("ر.س", "Rs"), tr("المملكة العربية السعودية", "Kingdom of Saudi Arabia"), tr("ريال سعودي", "Saudi riyal")),
        CuratedEntry("AED", tr("د.إ", "D.E"), tr("الإمارات العربية المتحدة", "United Arab Emirates"), tr("درهم إماراتي", "Emirati dirham")),
        CuratedEntry("MAD", tr("د.م", "blood"), tr("المغرب", "Morocco"), tr("درهم مغربي", "Moroccan dirham")),
        CuratedEntry("EGP", tr("ج.م", "J.M"), tr("مصر", "Egypt"), tr("جنيه مصري", "Egyptian pound")),
        CuratedEntry("KWD", tr("د.ك", "KWD"), tr("الكويت", "Kuwait"), tr("دينار كويتي", "Kuwaiti dinar")),
        CuratedEntry("QAR", tr("ر.ق", "Q.R"), tr("قطر", "Qatar"), tr("ريال قطري", "Qatari riyal")),
        CuratedEntry("BHD", tr("د.ب", "bear"), tr("البحرين", "Bahrain"), tr("دينار بحريني", "Bahraini dinar")),
        CuratedEntry("OMR", tr("ر.ع", "R.O"), tr("سلطنة عُمان", "Sultanate of Oman"), tr("ريال عماني", "Omani Riyal")),
        CuratedEntry("JOD", tr("د.أ", "D.A"), tr("الأردن", "Jordan"), tr("دينار أردني", "Jordanian dinar")),
        CuratedEntry("DZD", tr("د.ج", "D.J"), tr("الجزائر", "Algeria"), tr("دينار جزائري", "Algerian dinar")),
        CuratedEntry("TND", tr("د.ت", "D.T"), tr("تونس", "Tunisia"), tr("دينار تونسي", "Tunisian dinar")),
        CuratedEntry("LYD", tr("د.ل", "D.L"), tr("ليبيا", "Libya"), tr("دينار ليبي", "Libyan dinar")),
        CuratedEntry("IQD", tr("د.ع", "D.A"), tr("العراق", "Iraq"), tr("دينار عراقي", "Iraqi dinar")),
        CuratedEntry("LBP", tr("ل.ل", "L.L"), tr("لبنان", "Lebanon"), tr("ليرة لبنانية", "LL")),
        CuratedEntry("SYP", tr("ل.س", "L.S"), tr("سوريا", "Syria"), tr("ليرة سورية", "Syrian pounds")),
        CuratedEntry("YER", tr("ر.ي", "irrigation"), tr("اليمن", "Yemen"), tr("ريال يمني", "Yemeni riyal")),
        CuratedEntry("SDG", tr("ج.س", "J.S"), tr("السودان", "Sudan"), tr("جنيه سوداني", "Sudanese pound")),
        CuratedEntry("MRU", tr("أ.م", "or"), tr("موريتانيا", "Mauritania"), tr("أوقية موريتانية", "Mauritanian ouguiya")),
        CuratedEntry("SOS", tr("ش.ص", "fishhook"), tr("الصومال", "Somalia"), tr("شلن صومالي", "Somali shilling")),
        CuratedEntry("DJF", tr("ف.ج", "F.G"), tr("جيبوتي", "Djibouti"), tr("فرنك جيبوتي", "Djiboutian franc")),
        CuratedEntry("KMF", tr("ف.ق", "F.Q"), tr("جزر القمر", "Comoros"), tr("فرنك قمري", "Comorian franc")),
        CuratedEntry("USD", "$", tr("الولايات المتحدة", "US"), tr("دولار أمريكي", "US dollars")),
        CuratedEntry("EUR", "€", tr("منطقة اليورو", "Eurozone"), tr("يورو", "euro")),
        CuratedEntry("GBP", "£", tr("المملكة المتحدة", "UK"), tr("جنيه إسترليني", "British pounds")),
        CuratedEntry("TRY", "₺", tr("تركيا", "Türkiye"), tr("ليرة تركية", "Turkish lira")),
        CuratedEntry("CHF", "CHF", tr("سويسرا", "Switzerland"), tr("فرنك سويسري", "Swiss franc")),
        CuratedEntry("CAD", "CA$", tr("كندا", "Canada"), tr("دولار كندي", "Canadian dollar")),
        CuratedEntry("AUD", "A$", tr("أستراليا", "Australia"), tr("دولار أسترالي", "Australian dollar")),
        CuratedEntry("JPY", "¥", tr("اليابان", "Japan"), tr("ين ياباني", "JPY")),
        CuratedEntry("CNY", "¥", tr("الصين", "China"), tr("يوان صيني", "CNY")),
        CuratedEntry("INR", "₹", tr("الهند", "India"), tr("روبية هندية", "Indian rupee")),
        CuratedEntry("PKR", "Rs", tr("باكستان", "Pakistan"), tr("روبية باكستانية", "Pakistani rupee")),
        CuratedEntry("MYR", "RM", tr("ماليزيا", "Malaysia"), tr("رينغيت ماليزي", "Malaysian ringgit")),
        CuratedEntry("IDR", "Rp", tr("إندونيسيا", "Indonesia"), tr("روبية إندونيسية", "Indonesian rupiah")),
        CuratedEntry("RUB", "₽", tr("روسيا", "Russia"), tr("روبل روسي", "Russian ruble")),
        CuratedEntry("BRL", "R$", tr("البرازيل", "Brazil"), tr("ريال برازيلي", "Brazilian real")),
        CuratedEntry("ZAR", "R", tr("جنوب أفريقيا", "South Africa"), tr("راند جنوب أفريقي", "South African rand")),
    )

    // ── Auto-generated set ────────────────────────────────────────────────────

    val allCountriesCurrencies: List<WorldCurrencyItem> by lazy {
        // The Arabic locale is used for sorting and for country names whatever the app language
        // is. The English locale only feeds search keywords and the comparison with curated names.
        val arLocale = Locale.forLanguageTag("ar")
        val enLocale = Locale.ENGLISH

        // Curated entries by ISO code, used to skip pairs the curated list already covers.
        val curatedByIso: Map<String, CuratedEntry> = curatedList.associateBy { it.isoCode }
        // Holds keys in the form "ISO_country", for example "SAR_السعودية". `add` returning false
        // is what marks a duplicate in the second section.
        val seenCountryCurrency = mutableSetOf<String>()
        val result = mutableListOf<WorldCurrencyItem>()

        // Each curated entry becomes exactly one item, even when its country text covers several
        // countries, as the Eurozone entry does. Its key is recorded first so that later sections
        // can skip it.
        curatedList.forEach { entry ->
            seenCountryCurrency += "${entry.isoCode}_${entry.countryName}"
            // If the runtime does not recognise the code, `getInstance` throws, and the English
            // name falls back to an empty string instead of stopping the whole build.
            val enName = runCatching { Currency.getInstance(entry.isoCode).getDisplayName(enLocale) }
                .getOrDefault("")
            // The stored symbol is capped at 12 characters, but the keywords below use the full
            // preferred symbol.
            val safeSymbol = entry.preferredSymbol.take(12)
            result += WorldCurrencyItem(
                symbol = safeSymbol,
                isoCode = entry.isoCode,
                currencyNameAr = entry.currencyName,
                countryNameAr = entry.countryName,
                searchKeywords = "${entry.countryName} ${entry.currencyName} ${entry.isoCode} ${entry.preferredSymbol} $enName"
                    .lowercase(enLocale)
            )
        }

        // ── Section 2: Country-specific + auto-generated currencies ──────────

        // Iterate all countries sorted by Arabic name so results are grouped naturally.
        val countryCodes = Locale.getISOCountries()
            .sortedWith(compareBy { code -> Locale("", code).getDisplayCountry(arLocale) })

        // Visits every ISO country once, in Arabic name order. A country can add at most one item,
        // for its main currency as reported by `Currency.getInstance(Locale)`.
        for (countryCode in countryCodes) {
            val countryLocale = Locale("", countryCode)
            // This call throws for unsupported regions and returns null for regions that have no
            // currency. Both cases skip the country.
            val currency = (try {
                Currency.getInstance(countryLocale)
            } catch (e: IllegalArgumentException) {
                null
            }) ?: continue
            val isoCode = currency.currencyCode ?: continue

            // A blank Arabic display name falls back to the raw code, such as "XK". That keeps the
            // key and the label non-empty.
            val countryAr = countryLocale.getDisplayCountry(arLocale).ifBlank { countryCode }
            val countryEn = countryLocale.getDisplayCountry(enLocale)

            // Skip pair already present in the curated list.
            val curated = curatedByIso[isoCode]
            // A curated entry suppresses a country pair only when its country text equals the
            // display name in the app's language exactly. For EUR, "منطقة اليورو" never matches a
            // member state, so every euro country still gets its own entry.
            if (curated != null && curated.countryName == tr(countryAr, countryEn)) continue

            // The key uses the Arabic name even in English mode. Two countries with the same
            // Arabic name and the same currency collapse into one item.
            val countryCurrencyKey = "${isoCode}_${countryAr}"
            if (!seenCountryCurrency.add(countryCurrencyKey)) continue

            // Preferred symbol: curated > Arabic symbol > locale symbol > ISO code.
            val symbol = curated?.preferredSymbol
                ?: currency.getSymbol(arLocale).takeIf { it.isNotBlank() && it.length <= 8 }
                ?: currency.getSymbol(countryLocale).takeIf { it.isNotBlank() && it.length <= 8 }
                ?: isoCode

            // Curated names take priority, so a country that shares a curated currency but is not
            // suppressed above still shows the curated currency name.
            val currencyAr = curated?.currencyName
                ?: currency.getDisplayName(arLocale).takeIf { it.isNotBlank() }
                ?: isoCode

            // The English display name is used only for search and is not checked for blank.
            val currencyEn = currency.getDisplayName(enLocale)
            // Trimming can empty a symbol made only of spaces, so the ISO code is used again. The
            // 12-character cap also bounds the curated symbols, which skip the 8-character check
            // above.
            val safeSymbol = symbol.trim().ifBlank { isoCode }.take(12)

            // Keywords hold both languages, the ISO code, the symbol and the country code,
            // lowercased with the English locale so that matching does not depend on device locale
            // case rules.
            result += WorldCurrencyItem(
                symbol = safeSymbol,
                isoCode = isoCode,
                currencyNameAr = currencyAr,
                countryNameAr = countryAr,
                searchKeywords = "$countryAr $countryEn $currencyAr $currencyEn $isoCode $safeSymbol $countryCode"
                    .lowercase(enLocale)
            )
        }

        // ── Section 3: All remaining ISO 4217 currencies not yet in the list ──
        // This guarantees every available currency code is searchable, even if
        // it has no specific country entry.

        val addedIsos = result.map { it.isoCode }.toHashSet()

        // Sorting by code makes this last section stable and alphabetical. Only codes never added
        // by the two earlier sections pass the `addedIsos` check.
        val allAvailable = Currency.getAvailableCurrencies().sortedBy { it.currencyCode }
        for (currency in allAvailable) {
            val isoCode = currency.currencyCode ?: continue
            if (isoCode in addedIsos) continue

            // These entries have no country, so the Arabic display name or the ISO code becomes
            // the main label.
            val currencyAr = currency.getDisplayName(arLocale).takeIf { it.isNotBlank() } ?: isoCode
            val currencyEn = currency.getDisplayName(enLocale)
            val symbol = currency.getSymbol(arLocale).trim().ifBlank { isoCode }.take(12)
            // Every leftover currency gets the same shared label in place of a country name.
            val internationalLabel = tr("دولي / متعدد البلدان", "International/Multi-country")

            // Keywords here leave out any country text, so these items are found only by currency
            // name, code or symbol.
            result += WorldCurrencyItem(
                symbol = symbol,
                isoCode = isoCode,
                currencyNameAr = currencyAr,
                countryNameAr = internationalLabel,
                searchKeywords = "$currencyAr $currencyEn $isoCode $symbol".lowercase(enLocale)
            )
        }

        // The list is built once on first access, and later reads return the same instance.
        result
    }

    /**
     * This lookup matches the one built inside the lazy list but is kept as its own field for
     * `currencyForCountryCode`. With `associateBy`, a repeated ISO code keeps its last entry.
     */
    private val curatedByIsoCode: Map<String, CuratedEntry> by lazy { curatedList.associateBy { it.isoCode } }

    /**
     * Used only as the last detection step. Zones not listed here give null, and detection then
     * falls through to the default.
     */
    private val timeZoneCountryMap: Map<String, String> = mapOf(
        "Asia/Riyadh" to "SA",
        "Asia/Dubai" to "AE",
        "Africa/Casablanca" to "MA",
        "Africa/El_Aaiun" to "MA",
        "Africa/Cairo" to "EG",
        "Asia/Kuwait" to "KW",
        "Asia/Qatar" to "QA",
        "Asia/Bahrain" to "BH",
        "Asia/Muscat" to "OM",
        "Asia/Amman" to "JO",
        "Africa/Algiers" to "DZ",
        "Africa/Tunis" to "TN",
        "Africa/Tripoli" to "LY",
        "Asia/Baghdad" to "IQ",
        "Asia/Beirut" to "LB",
        "Asia/Damascus" to "SY",
        "Asia/Aden" to "YE",
        "Africa/Khartoum" to "SD",
        "Africa/Nouakchott" to "MR",
        "Europe/London" to "GB",
        "Europe/Paris" to "FR",
        "Europe/Berlin" to "DE",
        "Europe/Madrid" to "ES",
        "Europe/Rome" to "IT",
        "Europe/Istanbul" to "TR",
        "Europe/Zurich" to "CH",
        "Asia/Tokyo" to "JP",
        "Asia/Shanghai" to "CN",
        "Asia/Kolkata" to "IN",
        "Asia/Karachi" to "PK",
        "Asia/Kuala_Lumpur" to "MY",
        "Asia/Jakarta" to "ID",
        "Europe/Moscow" to "RU",
        "America/Sao_Paulo" to "BR",
        "Africa/Johannesburg" to "ZA",
        "America/Toronto" to "CA",
        "Australia/Sydney" to "AU",
        "America/New_York" to "US",
        "America/Chicago" to "US",
        "America/Denver" to "US",
        "America/Los_Angeles" to "US"
    )

    /**
     * Accepts only two ASCII letters after trimming and uppercasing. For example, " sa " becomes
     * "SA", while "419", "" or null give null.
     */
    private fun validCountryCode(code: String?): String? {
        val clean = code?.trim()?.uppercase(Locale.ENGLISH) ?: return null
        return clean.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
    }

    /**
     * The sources are tried in order: network country, SIM country, first configuration locale,
     * default locale, then time zone. The first valid code wins, and "SA" is returned when none of
     * them gives one.
     */
    fun detectDeviceCountryCode(context: Context): String {
        // `runCatching` guards the service lookup. The safe cast yields null if the service is
        // missing or of another type, which makes the first two checks fall through.
        val telephonyManager = runCatching {
            context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        }.getOrNull()

        validCountryCode(telephonyManager?.networkCountryIso)?.let { return it }
        validCountryCode(telephonyManager?.simCountryIso)?.let { return it }
        // `runCatching` covers a locale list that is empty or throws. `validCountryCode` then
        // rejects an empty country string.
        validCountryCode(runCatching { context.resources.configuration.locales[0]?.country }.getOrNull())?.let { return it }
        validCountryCode(Locale.getDefault().country)?.let { return it }
        runCatching { TimeZone.getDefault().id }.getOrNull()?.let { timeZoneCountryMap[it] }?.let { return it }
        return "SA"
    }

    /**
     * Invalid input falls back to "SA". A country with no currency keeps its own code but reports
     * "SAR", so `countryCode` and `isoCode` may refer to different countries.
     */
    fun currencyForCountryCode(countryCode: String): DetectedCountryCurrency {
        val arLocale = Locale.forLanguageTag("ar")
        val cleanCode = validCountryCode(countryCode) ?: "SA"
        val countryLocale = Locale("", cleanCode)
        // A region without currency can return null, and an unsupported one makes the call throw.
        // Both leave `currency` null.
        val currency = runCatching { Currency.getInstance(countryLocale) }.getOrNull()
        val isoCode = currency?.currencyCode ?: "SAR"
        val curated = curatedByIsoCode[isoCode]
        // Same priority as the catalog: curated symbol, then the Arabic or country-locale symbol
        // of 8 characters or fewer, then the ISO code. For the "SAR" fallback, the curated entry
        // supplies the symbol even when `currency` is null.
        val symbol = curated?.preferredSymbol
            ?: currency?.getSymbol(arLocale)?.trim()?.takeIf { it.isNotBlank() && it.length <= 8 }
            ?: currency?.getSymbol(countryLocale)?.trim()?.takeIf { it.isNotBlank() && it.length <= 8 }
            ?: isoCode
        // The JDK Arabic name is tried first. The curated country text is used only when that name
        // is blank, then the code itself.
        val countryName = countryLocale.getDisplayCountry(arLocale).ifBlank {
            curated?.countryName ?: cleanCode
        }

        return DetectedCountryCurrency(
            countryCode = cleanCode,
            countryNameAr = countryName,
            symbol = symbol.trim().ifBlank { tr("ر.س", "Rs") }.take(12),
            isoCode = isoCode
        )
    }

    /**
     * Detection and lookup are chained, so every fallback described above applies, and the result
     * is never empty.
     */
    fun detectDeviceCountryCurrency(context: Context): DetectedCountryCurrency {
        return currencyForCountryCode(detectDeviceCountryCode(context))
    }
}
