/*
 * Turns numeric prices into display strings. A table maps currency codes to DecimalFormat
 * patterns, with the symbol as quoted literal text and the separator characters alongside it. A
 * second path formats coin and star amounts with one fixed pattern and a shared symbols object.
 * Both paths build a new DecimalFormat on each call, format to two fraction digits, then remove
 * the ".00" text so whole amounts show no fraction. No exception leaves either path: currencies
 * fall back to an empty string and coins or stars to the plain Float text.
 */
package cool.blaster.system.billing

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/**
 * Holds only read-only tables and functions that keep no state between calls; its properties are
 * initialised once, when the object is first used.
 */
object CurrencyFormat {

    /**
     * Looks the code up as an exact, case-sensitive map key and returns "" when it is absent. For
     * example, USD 1234.5 gives "$1,234.50" and USD 1234.0 gives "$1,234.00", which then becomes
     * "$1,234".
     */
    fun getFormattedCurrency(code: String, price: Double): String {
        // The returns inside let leave the whole function, so the final return "" runs only when
        // the code has no table entry.
        currencies[code]?.let {

            // Starts from the default locale's symbols, so any symbol not set below comes from
            // that locale: the minus sign, and the grouping character when group is null.
            val symbols = DecimalFormatSymbols()
            symbols.decimalSeparator = it.decimal
            // A null group leaves the locale's grouping character in place, while the ',' in the
            // pattern still asks for grouping every three digits.
            if (it.group != null)
                symbols.groupingSeparator = it.group

            // Any Throwable from parsing the pattern or formatting the value, such as an
            // IllegalArgumentException for a pattern DecimalFormat rejects, turns into "".
            return try {
                // The ".00" fraction forces exactly two fraction digits, rounded in
                // DecimalFormat's default half-even mode. The integer part uses only '#', so 0.5
                // prints as ".50" after any prefix.
                val decimalFormat = DecimalFormat(it.pattern, symbols)
                val formatted = decimalFormat.format(price)

                // Stripping ".00" depends on the decimal separator being '.', which every table
                // entry uses. When group is null the result also loses every ','. For example, ALL
                // 1234.0 with a ',' grouping character gives "Lek 1,234.00" and then "Lek 1234".
                if (it.group != null) {
                    formatted.replace(".00", "")
                } else
                    formatted.replace(",", "").replace(".00", "")
            } catch (e: Throwable) {
                ""
            }
        }

        return ""
    }

    /**
     * Coins use the star formatting with its default pattern and no decorator.
     */
    fun getFormattedCoins(price: Float): String = getFormattedStars(price)

    /**
     * Formats with parsedCoinsSymbols, so the decimal separator is '.' and digits are grouped with
     * a thin space: 1234.5f gives "1 234.50" and 1500f gives "1 500". The formatDecorator receives
     * the configured DecimalFormat before formatting, so callers can change rounding, digit counts
     * or similar settings.
     */
    fun getFormattedStars(
        price: Float,
        format: String = DEFAULT_PATTERN,
        formatDecorator: (DecimalFormat) -> Unit = {}
    ): String {
        // Zero returns "0" at once because the default pattern would render it as ".00", and
        // removing ".00" would then leave an empty string.
        if (price == 0f) return "0"

        return try {
            // A caller-supplied pattern that DecimalFormat rejects throws here, and the catch
            // below handles it.
            val decimalFormat = DecimalFormat(format, parsedCoinsSymbols)
            formatDecorator(decimalFormat)
            // The Float is widened to double for formatting; two-digit rounding hides the widening
            // error, so 0.1f prints as ".10".
            val formatted = decimalFormat.format(price)
            formatted.replace(".00", "")
        } catch (e: Throwable) {
            // Falls back to Kotlin's Float text, for example "1234.5", with no grouping and no
            // trimming.
            price.toString()
        }
    }

    /**
     * One table entry. currency repeats the map key. pattern is a DecimalFormat pattern whose
     * quoted parts print as literal text. symbol holds that text alone, and is null for the entry
     * whose pattern has none. decimal and group are the separators set on the symbols; a null
     * group sets none and causes commas to be stripped from the output.
     */
    data class Currency(
        val currency: String,
        val pattern: String,
        val symbol: String? = null,
        val decimal: Char = '.',
        val group: Char? = null
    )

    /**
     * Keyed by three-letter code. Where the quoted text sits in the pattern decides whether the
     * symbol comes before or after the number: EUR 99.9 gives "99.90€" and GBP 99.9 gives
     * "£99.90". ALL, RSD and RUB have a null group, and CVE's pattern has no literal text, so it
     * prints only the number.
     */
    private val currencies: Map<String, Currency> = mapOf(
        "AED" to Currency("AED", "'DH '#,###.00", "DH", '.', ','),
        "AFN" to Currency("AFN", "#,###.00'\u060b'", "\u060b", '.', ','),
        "ALL" to Currency("ALL", "'Lek '#,###.00", "Lek", '.', null),
        "AMD" to Currency("AMD", "'\u058f'#,###.00", "\u058f", '.', ','),
        "ANG" to Currency("ANG", "'f'#,###.00", "f", '.', ','),
        "AOA" to Currency("AOA", "'Kz'#,###.00", "Kz", '.', ','),
        "ARS" to Currency("ARS", "'$'#,###.00", "$", '.', ','),
        "AUD" to Currency("AUD", "'$'#,###.00", "$", '.', ','),
        "AWG" to Currency("AWG", "'Afl '#,###.00", "Afl", '.', ','),
        "AZN" to Currency("AZN", "'\u20bc'#,###.00", "\u20bc", '.', ','),
        "BAM" to Currency("BAM", "#,###.00' KM'", "KM", '.', ','),
        "BBD" to Currency("BBD", "'$'#,###.00", "$", '.', ','),
        "BDT" to Currency("BDT", "#,###.00'\u09f3'", "\u09f3", '.', ','),
        "BGN" to Currency("BGN", "#,###.00'\u043b\u0432'", "\u043b\u0432", '.', ','),
        "BHD" to Currency("BHD", "'BD '#,###.00", "BD", '.', ','),
        "BIF" to Currency("BIF", "#,###.00' FBu'", "FBu", '.', ','),
        "BMD" to Currency("BMD", "'$'#,###.00", "$", '.', ','),
        "BND" to Currency("BND", "'$'#,###.00", "$", '.', ','),
        "BOB" to Currency("BOB", "#,###.00' Bs'", "Bs", '.', ','),
        "BRL" to Currency("BRL", "'R$'#,###.00", "R$", '.', ','),
        "BSD" to Currency("BSD", "'$'#,###.00", "$", '.', ','),
        "BTN" to Currency("BTN", "'Nu '#,###.00", "Nu", '.', ','),
        "BWP" to Currency("BWP", "'P'#,###.00", "P", '.', ','),
        "BYN" to Currency("BYN", "#,###.00'P'", "P", '.', ','),
        "BYR" to Currency("BYR", "#,###.00'P'", "P", '.', ','),
        "BZD" to Currency("BZD", "'$'#,###.00", "$", '.', ','),
        "CAD" to Currency("CAD", "'$'#,###.00", "$", '.', ','),
        "CDF" to Currency("CDF", "#,###.00' FC'", "FC", '.', ','),
        "CHF" to Currency("CHF", "'CHF '#,###.00", "CHF", '.', ','),
        "CLP" to Currency("CLP", "'$'#,###.00", "$", '.', ','),
        "CNY" to Currency("CNY", "'\uffe5'#,###.00", "\uffe5", '.', ','),
        "COP" to Currency("COP", "'$'#,###.00", "$", '.', ','),
        "CRC" to Currency("CRC", "#,###.00'\u20a1''", "\u20a1", '.', ','),
        "CUC" to Currency("CUC", "'$'#,###.00", "$", '.', ','),
        "CUP" to Currency("CUP", "#,###.00'$'", "$", '.', ','),
        "CVE" to Currency("CVE", "#,###.00", null, '.', ','),
        "CZK" to Currency("CZK", "#,###.00'K\u010d'", "K\u010d", '.', ','),
        "DJF" to Currency("DJF", "#,###.00' Fdj'", "Fdj", '.', ','),
        "DKK" to Currency("DKK", "#,###.00'kr'", "kr", '.', ','),
        "DOP" to Currency("DOP", "#,###.00'$'", "$", '.', ','),
        "DZD" to Currency("DZD", "'DA '#,###.00", "DA", '.', ','),
        "EGP" to Currency("EGP", "'\u00a3'#,###.00", "\u00a3", '.', ','),
        "ERN" to Currency("ERN", "'Nfk '#,###.00", "Nfk", '.', ','),
        "ETB" to Currency("ETB", "'Br '#,###.00", "Br", '.', ','),
        "EUR" to Currency("EUR", "#,###.00'\u20ac'", "\u20ac", '.', ','),
        "FJD" to Currency("FJD", "'$'#,###.00", "$", '.', ','),
        "FKP" to Currency("FKP", "'\u00a3'#,###.00", "\u00a3", '.', ','),
        "GBP" to Currency("GBP", "'\u00a3'#,###.00", "\u00a3", '.', ','),
        "GEL" to Currency("GEL", "#,###.00'\u20be'", "\u20be", '.', ','),
        "GHS" to Currency("GHS", "'GH\u20b5'#,###.00", "GH\u20b5", '.', ','),
        "GIP" to Currency("GIP", "'\u00a3'#,###.00", "\u00a3", '.', ','),
        "GMD" to Currency("GMD", "'D'#,###.00", "D", '.', ','),
        "GNF" to Currency("GNF", "#,###.00'FG'", "FG", '.', ','),
        "GTQ" to Currency("GTQ", "#,###.00'Q'", "Q", '.', ','),
        "GYD" to Currency("GYD", "'$'#,###.00", "$", '.', ','),
        "HKD" to Currency("HKD", "'HK$'#,###.00", "HK$", '.', ','),
        "HNL" to Currency("HNL", "#,###.00'L'", "L", '.', ','),
        "HRK" to Currency("HRK", "#,###.00'kn'", "kn", '.', ','),
        "HTG" to Currency("HTG", "'G'#,###.00", "G", '.', ','),
        "HUF" to Currency("HUF", "'Ft'#,###.00", "Ft", '.', ','),
        "IDR" to Currency("IDR", "'Rp'#,###.00", "Rp", '.', ','),
        "ILS" to Currency("ILS", "#,###.00'\u20aa'", "\u20aa", '.', ','),
        "INR" to Currency("INR", "'\u20b9'#,###.00", "\u20b9", '.', ','),
        "IQD" to Currency("IQD", "'\u062f.\u0639.\u200f'#,###.00", "\u062f.\u0639.\u200f", '.', ','),
        "IRR" to Currency("IRR", "'\u0631\u06cc\u0627\u0644'#,###.00", "\u0631\u06cc\u0627\u0644", '.', ','),
        "ISK" to Currency("ISK", "#,###.00'kr'", "kr", '.', ','),
        "JMD" to Currency("JMD", "'$'#,###.00", "$", '.', ','),
        "JOD" to Currency("JOD", "'\u062f.\u0623.\u200f'#,###.00", "\u062f.\u0623.\u200f", '.', ','),
        "JPY" to Currency("JPY", "'\u00a5'#,###.00", "\u00a5", '.', ','),
        "KES" to Currency("KES", "'Ksh'#,###.00", "Ksh", '.', ','),
        "KGS" to Currency("KGS", "#,###.00'\u0441\u043e\u043c'", "\u0441\u043e\u043c", '.', ','),
        "KHR" to Currency("KHR", "'\u17db'#,###.00", "\u17db", '.', ','),
        "KMF" to Currency("KMF", "'CF'#,###.00", "CF", '.', ','),
        "KPW" to Currency("KPW", "'\u20a9'#,###.00", "\u20a9", '.', ','),
        "KRW" to Currency("KRW", "'\u20a9'#,###.00", "\u20a9", '.', ','),
        "KWD" to Currency("KWD", "'\u062f.\u0643.'#,###.00", "\u062f.\u0643.", '.', ','),
        "KYD" to Currency("KYD", "'$'#,###.00", "$", '.', ','),
        "KZT" to Currency("KZT", "'\u20b8'#,###.00", "\u20b8", '.', ','),
        "LAK" to Currency("LAK", "'\u20ad'#,###.00", "\u20ad", '.', ','),
        "LBP" to Currency("LBP", "'L\u00a3'#,###.00", "L\u00a3", '.', ','),
        "LKR" to Currency("LKR", "'Rs'#,###.00", "Rs", '.', ','),
        "LRD" to Currency("LRD", "'$'#,###.00", "$", '.', ','),
        "LSL" to Currency("LSL", "'lLS'#,###.00", "lLS", '.', ','),
        "LYD" to Currency("LYD", "'\u062f.\u0644.'#,###.00", "\u062f.\u0644.", '.', ','),
        "MAD" to Currency("MAD", "'\u062f.\u0645.'#,###.00", "\u062f.\u0645.", '.', ','),
        "MDL" to Currency("MDL", "#,###.00'L'", "L", '.', ','),
        "MGA" to Currency("MGA", "#,###.00'Ar'", "Ar", '.', ','),
        "MKD" to Currency("MKD", "'den '#,###.00", "den", '.', ','),
        "MMK" to Currency("MMK", "'K'#,###.00", "K", '.', ','),
        "MNT" to Currency("MNT", "'\u20ae'#,###.00", "\u20ae", '.', ','),
        "MOP" to Currency("MOP", "'MOP\$'#,###.00", "MOP\$", '.', ','),
        "MRO" to Currency("MRO", "'UM'#,###.00", "UM", '.', ','),
        "MRU" to Currency("MRU", "'UM'#,###.00", "UM", '.', ','),
        "MUR" to Currency("MUR", "'Rs'#,###.00", "Rs", '.', ','),
        "MWK" to Currency("MWK", "'MK'#,###.00", "MK", '.', ','),
        "MXN" to Currency("MXN", "#,###.00'$''", "$", '.', ','),
        "MYR" to Currency("MYR", "'RM'#,###.00", "RM", '.', ','),
        "MZN" to Currency("MZN", "'MTn'#,###.00", "MTn", '.', ','),
        "NAD" to Currency("NAD", "'$'#,###.00", "$", '.', ','),
        "NGN" to Currency("NGN", "'\u20a6'#,###.00", "\u20a6", '.', ','),
        "NIO" to Currency("NIO", "#,###.00'C\$'", "C\$", '.', ','),
        "NOK" to Currency("NOK", "'kr'#,###.00", "kr", '.', ','),
        "NPR" to Currency("NPR", "'Rs'#,###.00", "Rs", '.', ','),
        "NZD" to Currency("NZD", "'$'#,###.00", "$", '.', ','),
        "OMR" to Currency("OMR", "'\u0631.\u0639.'#,###.00", "\u0631.\u0639.", '.', ','),
        "PAB" to Currency("PAB", "#,###.00'B/'", "B/", '.', ','),
        "PEN" to Currency("PEN", "#,###.00'S/'", "S/", '.', ','),
        "PGK" to Currency("PGK", "'K'#,###.00", "K", '.', ','),
        "PHP" to Currency("PHP", "'\u20b1'#,###.00", "\u20b1", '.', ','),
        "PKR" to Currency("PKR", "'\u0631'#,###.00", "\u0631", '.', ','),
        "PLN" to Currency("PLN", "#,###.00'z\u0142'", "z\u0142", '.', ','),
        "PYG" to Currency("PYG", "'\u20b2'#,###.00", "\u20b2", '.', ','),
        "QAR" to Currency("QAR", "'\u0631.\u0642.\u200f'#,###.00", "\u0631.\u0642.\u200f", '.', ','),
        "RSD" to Currency("RSD", "#,###.00'\u0434\u0438\u043d'", "\u0434\u0438\u043d", '.'),
        "RUB" to Currency("RUB", "#,###.00'\u20bd'", "\u20bd", '.'),
        "RWF" to Currency("RWF", "'RF'#,###.00", "RF", '.', ','),
        "SAR" to Currency("SAR", "'SR'#,###.00", "SR", '.', ','),
        "SBD" to Currency("SBD", "'$'#,###.00", "$", '.', ','),
        "SCR" to Currency("SCR", "'SR'#,###.00", "SR", '.', ','),
        "SDG" to Currency("SDG", "'\u062c.\u0633.'#,###.00", "\u062c.\u0633.", '.', ','),
        "SEK" to Currency("SEK", "#,###.00'kr'", "kr", '.', ','),
        "SGD" to Currency("SGD", "'$'#,###.00", "$", '.', ','),
        "SHP" to Currency("SHP", "'\u00a3'#,###.00", "\u00a3", '.', ','),
        "SLL" to Currency("SLL", "'Le'#,###.00", "Le", '.', ','),
        "SOS" to Currency("SOS", "'S'#,###.00", "S", '.', ','),
        "SRD" to Currency("SRD", "'$'#,###.00", "$", '.', ','),
        "SSP" to Currency("SSP", "'\u00a3'#,###.00", "\u00a3", '.', ','),
        "STD" to Currency("STD", "'Db'#,###.00", "Db", '.', ','),
        "STN" to Currency("STN", "'Db'#,###.00", "Db", '.', ','),
        "SYP" to Currency("SYP", "'\u00a3'#,###.00", "\u00a3", '.', ','),
        "SZL" to Currency("SZL", "'E'#,###.00", "E", '.', ','),
        "THB" to Currency("THB", "'\u0e3f'#,###.00", "\u0e3f", '.', ','),
        "TMT" to Currency("TMT", "#,###.00'TMT'", "TMT", '.', ','),
        "TND" to Currency("TND", "'DT'#,###.00", "DT", '.', ','),
        "TOP" to Currency("TOP", "'T\$'#,###.00", "T\$", '.', ','),
        "TRY" to Currency("TRY", "#,###.00'\u20ba'", "\u20ba", '.', ','),
        "TTD" to Currency("TTD", "'\$'#,###.00", "\$", '.', ','),
        "TWD" to Currency("TWD", "'$'#,###.00", "$", '.', ','),
        "TZS" to Currency("TZS", "'TSh'#,###.00", "TSh", '.', ','),
        "UAH" to Currency("UAH", "#,###.00'\u20b4'", "\u20b4", '.', ','),
        "UGX" to Currency("UGX", "'USh'#,###.00", "USh", '.', ','),
        "USD" to Currency("USD", "'$'#,###.00", "$", '.', ','),
        "UYU" to Currency("UYU", "'$'#,###.00", "$", '.', ','),
        "UZS" to Currency("UZS", "#,###.00'\u0441\u045e\u043c'", "\u0441\u045e\u043c", '.', ','),
        "VEF" to Currency("VEF", "'Bs'#,###.00", "Bs", '.', ','),
        "VND" to Currency("VND", "#,###.00'\u20ab'", "\u20ab", '.', ','),
        "VUV" to Currency("VUV", "'VT'#,###.00", "VT", '.', ','),
        "WST" to Currency("WST", "'WS$'#,###.00", "WS$", '.', ','),
        "XAF" to Currency("XAF", "#,###.00'FCFA'", "FCFA", '.', ','),
        "XCD" to Currency("XCD", "'$'#,###.00", "$", '.', ','),
        "XOF" to Currency("XOF", "#,###.00'CFA'", "CFA", '.', ','),
        "XPF" to Currency("XPF", "#,###.00'CFP'", "CFP", '.', ','),
        "YER" to Currency("YER", "'\u0631.\u064a.\u200f'#,###.00", "\u0631.\u064a.\u200f", '.', ','),
        "ZAR" to Currency("ZAR", "'R'#,###.00", "R", '.', ','),
        "ZMW" to Currency("ZMW", "'K'#,###.00", "K", '.', ',')

    )

    /**
     * Always shows two fraction digits and groups the integer digits by three. Because it is a
     * compile-time constant, its use as a default argument above does not depend on the object's
     * initialisation order.
     */
    private const val DEFAULT_PATTERN = "#,###.00"

    /**
     * Built once and passed to every coin and star DecimalFormat, so those two separators stay the
     * same whatever the default locale.
     */
    private val parsedCoinsSymbols = DecimalFormatSymbols().also {
        it.decimalSeparator = '.'
        it.groupingSeparator = '\u2009' // Thin space
    }
}
