/*
 * Extension helpers for an Android app. They convert dates between epoch milliseconds, Date and
 * UTC ISO-style strings, and format numbers, currency and phone numbers. Phone masks use '#' for
 * each digit slot and '?' to mark where the optional digits begin. Locale is picked from a stored
 * preference, the build flavor and the system locale. The Calendar helpers build day and preset
 * ranges by changing the receiver in place, so each call needs its own Calendar instance; toDate
 * uses startDay and start to label today, yesterday and tomorrow.
 */
package com.beldaren.remonlineowner.extentions

import android.content.Context
import android.content.res.Resources
import android.text.Html
import android.text.Spanned
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.beldaren.remonlineowner.BuildConfig
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.DatePreset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.reflect.KClass

/**
 * Фикс чувствительности ViewPager2
 */
internal fun ViewPager2.reduceDragSensitivity() {
    // getDeclaredField finds private members by name and throws NoSuchFieldException if a library
    // version has no field with that name.
    val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
    recyclerViewField.isAccessible = true
    val recyclerView = recyclerViewField.get(this) as RecyclerView

    val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
    touchSlopField.isAccessible = true
    val touchSlop = touchSlopField.get(recyclerView) as Int
    // Raising the slop eightfold makes a drag travel eight times farther before the pager takes it
    // as a page swipe; a slop of 16 px becomes 128 px.
    touchSlopField[recyclerView] = touchSlop * 8
}

/**
 * Конвертация даты из мс в человеческий формат
 */
internal fun Long?.toStringISO(pattern: String = "yyyy-MM-dd'T'HH:mm:ss'Z'", isUts: Boolean = true): String {
    // A null receiver formats the current time. The 'Z' is a quoted literal, so it is printed even
    // when isUts is false and the time is local.
    val format = SimpleDateFormat(pattern, Locale.getDefault())

    if (isUts)
        format.timeZone = TimeZone.getTimeZone("UTC")

    return format.format(this?.let { Date(it) } ?: Date())
}

/**
 * Проверка даты из человеческого формата в формат Date
 */
fun String?.toDateTime(isUtc: Boolean = true): Date {

    // A null string yields the current time. A string that does not match the pattern makes parse
    // throw ParseException rather than fall back.
    if (this == null) return Date()

    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())

    if (isUtc)
        format.timeZone = TimeZone.getTimeZone("UTC") // set default tz to UTC so that strings are parsed properly

    return format.parse(this) ?: Date()
}
/**
 * Проверка даты из человеческого формата в формат Date
 */
internal fun String?.toDateTimeNull(isUtc: Boolean = true): Date? {

    // Unlike toDateTime, null input gives null instead of the current time.
    if (this == null) return null

    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())

    if (isUtc)
        format.timeZone = TimeZone.getTimeZone("UTC") // set default tz to UTC so that strings are parsed properly

    return format.parse(this)
}

/**
 * Формат вывода двойного
 */
fun Double?.formatNumber(): String {
    // Whole values print with no decimals and others with two, using the Russian comma separator:
    // 5.0 gives "5" and 5.256 gives "5,26". A null receiver fails the rem check and is formatted
    // by %.2f as "null".
    return if (this?.rem(1) == 0.0) {
        String.format(Locale("ru", "RU"), "%.0f", this)
    } else {
        String.format(Locale("ru", "RU"), "%.2f", this)
    }
}

/**
 * Конвертация в формат ISO
 */
fun Date.toStringISO(pattern: String = "yyyy-MM-dd'T'HH:mm:ss'Z'", isUts: Boolean = true): String {
    // Same formatting rules as the Long? overload, without the null fallback.
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    if (isUts)
        format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(this)
}

/**
 * Разметка текста
 */
fun String.toHtmlSpan(): Spanned =
    Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)

/**
 * Преобразовать данные из значения к Enum
 */
fun <T: Enum<*>> KClass<T>.fromOrdinal(ordinal: Int?): T? =
    java.enumConstants.firstOrNull { it.ordinal == ordinal }

/**
 * Формат отображения номера
 */

fun String.phoneByMask(mask: String): String {

    // The "?" marker is dropped for the slots; the length check below still gets it, so the digits
    // after it stay optional.
    val maskCleaned = mask.replace("?", "")

    val builder = StringBuilder()
    var index = 0

    // Each '#' takes the next digit of the prepared phone and every other mask character is
    // copied. Mask "+7 (###) ###-##-##" with "79161234567" gives "+7 (916) 123-45-67".
    val phone = preparedPhone(mask)

    maskCleaned.forEach {
        if (it != '#') {
            builder.append(it)
        } else {
            // Slots beyond the available digits are left empty, but the index still advances so
            // later literals are printed.
            if (phone.getOrNull(index) != null)
                builder.append(phone[index])
            index++
        }
    }
    // Digits beyond the last slot are dropped. When preparedPhone returns the raw input, its
    // non-digit characters fill slots too.
    return builder.toString()
}


fun String.preparedPhone(mask: String): String {
    // All digits of the mask joined together, for example "7" for "+7 (###) ###-##-##" or "48" for
    // "+48 ###...".
    val defaultCode = mask.filter { it.isDigit() }
    val newPhone = this.filter { it.isDigit() }
    return if (newPhone.validePhoneByMask(mask)) {
        // Drops as many leading digits as the mask has literal digits, because the mask prints
        // those itself, but only where the phone starts with them and still fits the slots without them.
        if (newPhone.startsWith(defaultCode) &&
            newPhone.substring(defaultCode.length).validePhoneByMask(mask.filterNot { it.isDigit() }))
            newPhone.substring(defaultCode.length, newPhone.length)
        else newPhone
    } else {
        // An invalid length returns the original string unchanged, including spaces, brackets or a
        // plus sign.
        this
    }
}

fun String.validePhoneByMask(mask: String): Boolean {
    val noFormatMask = mask.filterNot { it.isDigit() }
    val codeMask = mask.filter { it.isDigit() }

    // noFormatMask holds no digits, so after '#' becomes '1' the digit count equals the slot
    // count. For "+48 ###-###-###?##", the minimum (slots before '?') is 9 and the maximum is 11.
    val validParams = noFormatMask.substringBefore("?").replace("#", "1").filter { it.isDigit() }
    val allMask = noFormatMask.replace("#", "1").filter { it.isDigit() }

    // A length passes if it fits the slot range as is, or after removing the mask's code digits.
    // With mask "+7 (###) ###-##-##", 11 digits fail the first test (max 10) but pass the second
    // (11 - 1 = 10).
    return (length >= validParams.length && length <= allMask.length) ||
            (length - codeMask.length >= validParams.length && length - codeMask.length <= allMask.length)
}


/**
 * Задать формат денежной единице
 */
internal fun String?.formatCurrency(currency: String, isLeft: Boolean): String {
    // A null amount is interpolated as the text "null".
    return if (isLeft) "$currency $this"
    else "$this $currency"
}

/**
 * Возвращает текущий язык
 */
fun Context.getLocale(): Locale {

    // Resolution order: a stored language code from the flavor's list, then the system locale if
    // its tag contains a supported code, then the flavor default.
    val prefs = getSharedPreferences(
        getString(R.string.prefs_name),
        Context.MODE_PRIVATE
    )

    val langFb = resources.getString(R.string.prefs_locale)
    // "none" is returned when nothing is stored; it matches no branch, so the system locale is
    // checked.
    val localeLang = prefs.getString(langFb, "none")
    // The check uses substring matching on the whole tag, so a tag such as "ru-RU" or "en-GB"
    // matches.
    val localeRaw = resources.configuration.locales[0].toLanguageTag()

    // The "ru" flavor accepts ru, uk, en, tr and pl and falls back to Russian. Every other flavor
    // accepts en, pl and es and falls back to English.
    return if (BuildConfig.FLAVOR == "ru") {
        when (localeLang) {
            "ru" -> Locale("ru", "RU")
            "uk" -> Locale("uk", "UK")
            "en" -> Locale("en")
            "tr" -> Locale("tr", "TR")
            "pl" -> Locale("pl", "PL")
            else -> {
                if (localeRaw.contains("ru") || localeRaw.contains("uk")
                    || localeRaw.contains("pl") || localeRaw.contains("en")
                    || localeRaw.contains("tr")
                ) {
                    // The system locale is returned whole, keeping its region, unlike the fixed
                    // locales above.
                    resources.configuration.locales[0]
                } else {
                    Locale("ru", "RU")
                }
            }
        }
    } else {
        when (localeLang) {
            "en" -> Locale("en")
            "pl" -> Locale("pl", "PL")
            "es" -> Locale("es", "ES")
            else -> {
                if (localeRaw.contains("en") || localeRaw.contains("pl") || localeRaw.contains("es")
                ) {
                    resources.configuration.locales[0]
                } else {
                    Locale("en")
                }
            }
        }
    }
}

/**
 * Преобразовать формат времени
 */
fun Long?.toDate(
    pattern: String = "dd MMMM yyyy",
    isRemoveCurrentYear: Boolean = false,
    context: Context,
    isTodayModificate: Boolean = false
): String {
    // A null timestamp skips all formatting and ends in label_not_selected.
    val date = this?.let { convertLong ->
        val dateNow = Date(convertLong)
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val year = Calendar.getInstance()
        year.time = dateNow
        var dateFormat: String? = null

        val localeRaw = context.resources.configuration.locales[0].toLanguageTag()
        val prefs = context.getSharedPreferences(
            context.getString(R.string.prefs_name),
            Context.MODE_PRIVATE
        )
        val languageFB = context.resources.getString(R.string.prefs_locale)
        val localeLang = prefs.getString(languageFB, "none")

        // Same selection rules as getLocale, worked out again here from the given context.
        val locale =
            if (BuildConfig.FLAVOR == "ru") {
                when (localeLang) {
                    "ru" -> Locale("ru", "RU")
                    "uk" -> Locale("uk", "UK")
                    "en" -> Locale("en")
                    "tr" -> Locale("tr", "TR")
                    "pl" -> Locale("pl", "PL")
                    else -> {
                        if (localeRaw.contains("ru") || localeRaw.contains("uk")
                            || localeRaw.contains("pl") || localeRaw.contains("en")
                            || localeRaw.contains("tr")
                        ) {
                            context.resources.configuration.locales[0]
                        } else {
                            Locale("ru", "RU")
                        }
                    }
                }
            } else {
                when (localeLang) {
                    "en" -> Locale("en")
                    "pl" -> Locale("pl", "PL")
                    "es" -> Locale("es", "ES")
                    else -> {
                        if (localeRaw.contains("en") || localeRaw.contains("pl") || localeRaw.contains(
                                "es"
                            )
                        ) {
                            context.resources.configuration.locales[0]
                        } else {
                            Locale("en")
                        }
                    }
                }
            }

        // The date is marked as today, yesterday or tomorrow by comparing local-midnight
        // milliseconds, so any time within the same day matches.
        if (isTodayModificate) {
            val dateItem = Calendar.getInstance()
            dateItem.timeInMillis = convertLong
            val checkDateToday = dateItem.startDay()
            val todayDateStart = Calendar.getInstance().startDay()
            // start returns a Date; .time turns it back into milliseconds so it compares with
            // startDay's Long.
            val todayDateYesterday = Calendar.getInstance().start(DatePreset.YESTERDAY).time
            val todayDateTomorrow = Calendar.getInstance().start(DatePreset.TOMORROW).time

            dateFormat = when (checkDateToday) {
                todayDateStart -> {
                    context.getString(R.string.label_today)
                }
                todayDateYesterday -> {
                    context.getString(R.string.label_yesterday)
                }
                todayDateTomorrow -> {
                    context.getString(R.string.label_tomorrow)
                }
                else -> {
                    // The year is compared in the default time zone; a timestamp from the current
                    // year drops the year part of the pattern.
                    if (isRemoveCurrentYear && year.get(Calendar.YEAR) == currentYear) {
                        // Only the "yyyy" token is removed, not its separators: "dd MMMM yyyy"
                        // becomes "dd MMMM " with a trailing space.
                        val newPattern = pattern.replace("yyyy", "")
                        SimpleDateFormat(newPattern, locale).format(dateNow)
                    } else {
                        SimpleDateFormat(pattern, locale).format(dateNow)
                    }
                }
            }
        } else {
            dateFormat = if (isRemoveCurrentYear && year.get(Calendar.YEAR) == currentYear) {
                val newPattern = pattern.replace("yyyy", "")
                SimpleDateFormat(newPattern, locale).format(dateNow)
            } else {
                SimpleDateFormat(pattern, locale).format(dateNow)
            }
        }
        return@let dateFormat
    }
    return date ?: context.getString(R.string.label_not_selected)
}

/** Функция возвращает начало дня */
fun Calendar.startDay(): Long {
    // Changes the receiver to local midnight and returns that instant in milliseconds.
    this.set(Calendar.HOUR_OF_DAY, 0)
    this.set(Calendar.MINUTE, 0)
    this.set(Calendar.SECOND, 0)
    this.set(Calendar.MILLISECOND, 0)
    return this.timeInMillis
}

/** Функция возвращает конец дня */
fun Calendar.endDay(): Long {
    // Sets only hour and minute, so seconds and milliseconds keep the receiver's values.
    this.set(Calendar.HOUR_OF_DAY, 23)
    this.set(Calendar.MINUTE, 59)
    return this.timeInMillis
}

/** Функция возвращает конец дня с форматом Date */
fun Calendar.endDayDate(): Date {
    this.set(Calendar.HOUR_OF_DAY, 23)
    this.set(Calendar.MINUTE, 59)
    return this.time
}

/** Функция возвращает начало timeRange */
fun Calendar.start(preset: DatePreset): Date {
    when (preset) {
        DatePreset.THIS_WEEK -> {
            // Moves back to the week's first day. With Monday first, a Wednesday goes back 2 days;
            // a Sunday, which is below firstDayOfWeek, goes back 6 days to Monday.
            this.add(Calendar.DATE, -(if (this[Calendar.DAY_OF_WEEK] >= this.firstDayOfWeek) this[Calendar.DAY_OF_WEEK] - this.firstDayOfWeek else 6))
        }
        DatePreset.THIS_MONTH -> {
            this.set(Calendar.DAY_OF_MONTH, this.getActualMinimum(Calendar.DAY_OF_MONTH))
        }
        DatePreset.PAST_WEEK -> {
            // Calendar is lenient by default, so day 3 minus 7 rolls back into the previous month
            // before the week start is found.
            this.set(Calendar.DAY_OF_MONTH, this[Calendar.DAY_OF_MONTH] - 7)
            this.add(Calendar.DATE, -(if (this[Calendar.DAY_OF_WEEK] >= this.firstDayOfWeek) this[Calendar.DAY_OF_WEEK] - this.firstDayOfWeek else 6))
        }
        DatePreset.PAST_MONTH -> {
            this.set(Calendar.MONTH, this[Calendar.MONTH] - 1)
            this.set(Calendar.DAY_OF_MONTH, this.getActualMinimum(Calendar.DAY_OF_MONTH))
        }
        DatePreset.TOMORROW -> {
            // Lenient rollover carries past month end, so January 31 plus one becomes February 1.
            this.set(Calendar.DAY_OF_MONTH, this[Calendar.DAY_OF_MONTH] + 1)
        }
        DatePreset.YESTERDAY -> {
            this.set(Calendar.DAY_OF_MONTH, this[Calendar.DAY_OF_MONTH] - 1)
        }
        else -> {}
    }
    // Every preset ends at local midnight; presets without a case keep the receiver's date and
    // only reset the time.
    this.set(Calendar.HOUR_OF_DAY, 0)
    this.set(Calendar.MINUTE, 0)
    this.set(Calendar.SECOND, 0)
    this.set(Calendar.MILLISECOND, 0)
    return this.time
}

/** Функция возвращает конец timeRange */
fun Calendar.end(preset: DatePreset): Date {
    when (preset) {
        DatePreset.THIS_WEEK -> {
            // Adds 6 days to whatever date the receiver holds. It gives the week's last day only
            // if the receiver is already on the week's first day, as start(THIS_WEEK) leaves it.
            this.add(Calendar.DATE, 6)
        }
        DatePreset.THIS_MONTH -> {
            // getActualMaximum gives 28 to 31 depending on the receiver's month and year.
            this.set(Calendar.DAY_OF_MONTH, this.getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        DatePreset.PAST_WEEK -> {
            // Like THIS_WEEK, this counts 6 days from the receiver, so the receiver must already
            // be on the past week's first day.
            this.add(Calendar.DATE, 6)
        }
        DatePreset.PAST_MONTH -> {
            // Moves back a month itself, so the receiver must still be in the current month.
            // Day 1 first, so a day 29-31 cannot roll the past month over into this one.
            this.set(Calendar.DAY_OF_MONTH, 1)
            this.set(Calendar.MONTH, this[Calendar.MONTH] - 1)
            this.set(Calendar.DAY_OF_MONTH, this.getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        DatePreset.TOMORROW -> {
            this.set(Calendar.DAY_OF_MONTH, this[Calendar.DAY_OF_MONTH] + 1)
        }
        DatePreset.YESTERDAY -> {
            this.set(Calendar.DAY_OF_MONTH, this[Calendar.DAY_OF_MONTH] - 1)
        }
        else -> {}
    }
    // Seconds and milliseconds are not reset, as in endDay.
    this.set(Calendar.HOUR_OF_DAY, 23)
    this.set(Calendar.MINUTE, 59)
    return this.time
}

/** Открыть/закрыть нижнее меню */
internal fun BottomSheetBehavior<View>.openHideBottomSheet() {
    // Collapsed, half-expanded or hidden sheets all go to expanded; only an expanded sheet is
    // hidden.
    if (state != BottomSheetBehavior.STATE_EXPANDED) {
        state = BottomSheetBehavior.STATE_EXPANDED
    } else {
        state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/** Закрыть меню */
internal fun BottomSheetBehavior<View>.hideBottomSheet() {
    if (state != BottomSheetBehavior.STATE_HIDDEN) {
        state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/** Преобразование DP в Int */
internal val Int.dpToInt: Int
    get() {
        // Uses the system display density rather than a Context's, and adds 0.5 to round half up:
        // 5 dp at density 1.5 is 7.5 + 0.5, giving 8.
        val density = Resources.getSystem().displayMetrics.density
        return (this * density + 0.5f).toInt()
    }
