package de.cybelio.pruefstand.target.exec;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Berechnet die Wartezeit aus einem {@code Retry-After}-Kopf.
 *
 * <p>Der Kopf darf Sekunden oder ein Datum im Format RFC 1123 enthalten. Sehr große
 * Sekundenangaben werden auf ein Jahr begrenzt.
 */
final class RetryAfter {

    /**
     * Digits only. A sign or a fraction falls through to the date parser, which rejects it and
     * returns null.
     */
    private static final Pattern SECONDS = Pattern.compile("\\d+");

    private RetryAfter() {
    }

    /**
     * Ermittelt die Wartezeit aus Kopf beziehungsweise Rückfall, gedeckelt auf die Obergrenze.
     *
     * @param header   roher Kopfwert, {@code null} wenn nicht vorhanden
     * @param fallback Wartezeit bei fehlender oder unlesbarer Angabe
     * @param cap      Obergrenze der Wartezeit
     * @param now      aktuelle Zeit, gegen die eine Datumsangabe gemessen wird
     * @return Wartezeit
     */
    static Duration waitTime(String header, Duration fallback, Duration cap, Instant now) {
        Duration wait = parse(header, now);
        if (wait == null) {
            wait = fallback;
        }
        // The cap also applies to the fallback. Example: header 120 with a cap of 60 s gives 60 s.
        return wait.compareTo(cap) > 0 ? cap : wait;
    }

    /**
     * Deutet den Kopfwert; {@code null} bei fehlender oder unlesbarer Angabe.
     *
     * @param header roher Kopfwert
     * @param now    aktuelle Zeit
     * @return nicht negative Wartezeit oder {@code null}
     */
    private static Duration parse(String header, Instant now) {
        if (header == null || header.isBlank()) {
            return null;
        }
        String value = header.strip();
        if (SECONDS.matcher(value).matches()) {
            // BigInteger takes any digit length without overflow. Values under 40 bits (below
            // 1099511627776 s) are used as given; larger ones become 365 days.
            BigInteger seconds = new BigInteger(value);
            return seconds.bitLength() < 40
                    ? Duration.ofSeconds(seconds.longValueExact())
                    : Duration.ofDays(365);
        }
        try {
            Instant at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            Duration wait = Duration.between(now, at);
            // A date in the past means retry at once.
            return wait.isNegative() ? Duration.ZERO : wait;
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Sekunden mit höchstens einer Nachkommastelle im deutschen Zahlenformat.
     *
     * @param wait Wartezeit
     * @return Zeichenkettendarstellung
     */
    static String format(Duration wait) {
        // German symbols give a decimal comma. 1500 ms formats as 1,5 and 2000 ms as 2.
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.GERMAN));
        return format.format(wait.toMillis() / 1000.0);
    }
}
