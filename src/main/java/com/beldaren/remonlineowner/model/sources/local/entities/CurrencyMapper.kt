/*
 * Maps a three-letter currency code to the suffix shown after an amount. The table is built once,
 * the first time mapCurrency reads it, and is only read after that. Every suffix starts with a
 * space, so it can be appended straight after a number.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

class CurrencyMapper {
    companion object {
        /**
         * The lookup is exact and case-sensitive. For example, "UAH" gives " грн", so 100 is shown
         * as "100 грн". A lowercase code, or any code not in the table, gives null, and callers
         * must handle a missing suffix.
         */
        fun mapCurrency(curr: String): String? {
            return currencyMap[curr]
        }

        /**
         * By default, lazy initializes under synchronization. The apply block fills the map
         * exactly once, and it is the only place the map is written.
         */
        private val currencyMap: HashMap<String, String> by lazy {
            hashMapOf<String, String>().apply {
                // Keys follow ISO 4217 codes. Several codes share one suffix; for example, USD,
                // ARS, CAD and MXN all map to " $". Because of that, a code cannot be recovered
                // from its suffix.
                put("UAH", " грн")
                put("RUB", " руб")
                put("USD", " $")
                put("AMD", " ֏")
                put("EUR", " €")
                put("GEL", " ₾")
                put("TRY", " ₺")
                put("AZN", " man.")
                put("MDL", " lei")
                put("UZS", " сўм")
                put("KGS", " сом")
                put("KZT", " тг")
                put("PLN", " zł")
                put("ILS", " ₪")
                put("ALL", " L")
                put("DZD", " دج")
                put("AOA", " Kz")
                put("ARS", " $")
                put("AUD", " A$")
                put("BHD", " .د.ب")
                put("BDT", " ৳")
                put("BYN", " руб")
                put("BZD", " $")
                put("BOB", " $")
                put("BAM", " KM")
                put("BWP", " P")
                put("BRL", " R$")
                put("BGN", " лв")
                put("KHR", " ៛")
                put("XAF", " ₣")
                put("CAD", " $")
                put("CLP", " $")
                put("CNY", " ¥")
                put("COP", " $")
                put("CRC", " ₡")
                put("HRK", " kn")
                put("CUC", " $")
                put("CZK", " Kč")
                put("DKK", " kr")
                put("XCD", " $")
                put("DOP", " RD$")
                put("EGP", " EGP")
                put("FJD", " FJ$")
                put("GTQ", " Q")
                put("GYD", " GY$")
                put("HNL", " L")
                put("ISK", " kr")
                put("INR", " ₹")
                put("IDR", " Rp")
                put("IRR", " ﷼")
                put("IQD", " ع.د")
                put("JMD", " $")
                put("JPY", " ¥")
                put("JOD", " د.ا")
                put("KES", " KSh")
                put("KRW", " ₩")
                put("KWD", " د.ك")
                put("LAK", " ₭")
                put("LBP", " ل.ل")
                put("LYD", " ل.د")
                put("CHF", " ₣")
                put("MKD", " ден")
                put("MYR", " RM")
                put("MVR", " Rf")
                put("MXN", " $")
                put("MNT", " ₮")
                put("MAD", " MAD")
                // This entry and the TJS entry are written as Unicode escapes rather than literal
                // characters, but they still begin with the leading space.
                put("MMK", " \u041a")
                put("NAD", " N$")
                put("NZD", " $")
                put("NIO", " C$")
                put("NGN", " ₦")
                put("NOK", " kr")
                put("OMR", " ر.ع.")
                put("PKR", " ₨")
                put("PAB", " B")
                put("PGK", " K")
                put("PYG", " ₲")
                put("PEN", " S")
                put("PHP", " ₱")
                put("QAR", " ر.ق")
                put("RON", " lei")
                put("SAR", " SR")
                put("RSD", " дин.")
                put("SGD", " S$")
                put("ZAR", " R")
                put("LKR", " රු")
                put("SSP", " SSP")
                put("SEK", " kr")
                put("SYP", " £S")
                put("TWD", " NT$")
                put("TJS", " \u0441")
                put("THB", " ฿")
                put("TND", " د.ت")
                put("TMT", " m")
                put("AED", " د.إ")
                put("GBP", " £")
                put("UYU", " $")
                put("VEF", " Bs")
                put("VND", " ₫")
                put("YER", " YR")
                // Calling put again with an existing key silently replaces the earlier suffix, so
                // check for the code before adding an entry.
                put("ZMW", " K")
            }
        }
    }
}
