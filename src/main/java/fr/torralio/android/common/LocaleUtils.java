/*
 * Gives the default locale, with country UK rewritten as GB, and its currency; when
 * Currency.getInstance throws for that locale, euro is returned.
 */
package fr.torralio.android.common;

import java.util.Currency;
import java.util.Locale;

public final class LocaleUtils {

	public static Currency getDeviceCurrency() {
		try {
			return Currency.getInstance(getDefaultLocale());
		}
		catch (Throwable e) {
		}
		return Currency.getInstance("EUR");
	}

	public static Locale getDefaultLocale() {
		return normalizeLocale(null);
	}

	public static Locale normalizeLocale(final Locale refLocale) {
		final Locale locale = refLocale == null ? Locale.getDefault() : refLocale;
		if (locale.getCountry().equals("UK")) {
			return new Locale(locale.getLanguage(), "GB");
		}
		return locale;
	}
}
