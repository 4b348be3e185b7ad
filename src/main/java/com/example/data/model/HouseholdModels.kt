/*
 * Supported currencies as symbol and label pairs, both passed through tr.
 */
package com.example.data.model

import com.example.i18n.tr

/**
 * Built once at first access, so tr is not rerun if the language changes later; the first entry
 * repeats Household's default currency call.
 */
val SupportedCurrencies: List<Pair<String, String>> = listOf(
    tr("ر.س", "Rs") to tr("ريال سعودي (ر.س)", "Saudi Riyal (SAR)"),
    tr("د.إ", "D.E") to tr("درهم إماراتي (د.إ)", "UAE Dirham (AED)"),
    tr("د.م", "blood") to tr("درهم مغربي (د.م)", "Moroccan Dirham (Dh.M.)"),
    tr("ج.م", "J.M") to tr("جنيه مصري (ج.م)", "Egyptian Pound (EGP)"),
    tr("د.ك", "KWD") to tr("دينار كويتي (د.ك)", "Kuwaiti Dinar (KD)"),
    tr("د.أ", "D.A") to tr("دينار أردني (د.أ)", "Jordanian Dinar (JD)"),
    tr("ر.ق", "Q.R") to tr("ريال قطري (ر.ق)", "Qatari Riyal (QAR)"),
    "$" to tr("دولار أمريكي ($)", "US dollars ($)"),
    "€" to tr("يورو (€)", "Euro (€)")
)
