/*
 * Tests for the DateUtils static helpers. These parse ISO and Brazilian date text, convert between
 * Date, Calendar and java.time types, format in Brazilian style with Portuguese month names, and
 * compute month bounds and comparisons. Some helpers work in the America/Sao_Paulo zone and others
 * in the JVM default zone, so each expected value is built in the matching zone. Null or
 * out-of-range input gives an empty string or null rather than an exception.
 */
package br.com.ralronex.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	/**
	 * Zone that the São Paulo-based helpers are expected to use, whatever the machine's default
	 * zone is.
	 */
	private static final ZoneId SAO_PAULO = ZoneId.of("America/Sao_Paulo");
	private static final LocalDate DIA = LocalDate.of(2024, 3, 15);

	private static Date inSaoPaulo(LocalDateTime dateTime) {
		// Builds the expected Date by reading a local date-time as São Paulo wall-clock time.
		return Date.from(dateTime.atZone(SAO_PAULO).toInstant());
	}

	@Test
	void parsesAndConvertsDates() {
		Calendar calendar = DateUtils.calendarFromISO("2024-03-15T23:30:00+09:00");
		// calendarFromISO keeps the exact instant, offset included.
		assertEquals(ZonedDateTime.parse("2024-03-15T23:30:00+09:00").toInstant(), calendar.toInstant());
		// dateFromISO drops the time and gives midnight of the day in São Paulo. At the +09:00
		// offset this instant is 11:30 in São Paulo, still the same day.
		assertEquals(inSaoPaulo(DIA.atStartOfDay()), DateUtils.dateFromISO("2024-03-15T23:30:00+09:00"));

		// Brazilian day/month/year text becomes ISO year-month-day, and text already in ISO form
		// passes through unchanged.
		assertEquals("2024-03-15", DateUtils.dateBRToISO("15/03/2024"));
		assertEquals("2024-03-15", DateUtils.dateBRToISO("2024-03-15"));

		assertEquals(DIA, DateUtils.toLocalDate(DateUtils.parseDate("2024-03-15")));
		assertEquals(DateUtils.fromLocalDate(DIA), DateUtils.parseDate("2024-03-15"));
		// atEndOfDay takes the last instant of the day in the system zone; Date keeps only
		// milliseconds, so the comparison is on epoch millis, which end in 999.
		assertEquals(DIA.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				DateUtils.atEndOfDay(DIA).getTime());
		// Null input gives null rather than an exception.
		assertNull(DateUtils.atEndOfDay(null));

		// Months are 1-based here, and the Date is built from São Paulo wall-clock time.
		assertEquals(inSaoPaulo(DIA.atTime(10, 30, 5)), DateUtils.getDateTimeFrom(2024, 3, 15, 10, 30, 5));
		assertEquals(inSaoPaulo(DIA.atStartOfDay()), DateUtils.getDateFrom(2024, 3, 15));
		// The current date-time carries whole seconds only, so its nanosecond part is zero.
		assertEquals(0, DateUtils.getLocalDateTimeNow().getNano());
	}

	@Test
	void currentDateIsTodayInSaoPauloWhateverTheMachineZone() {
		TimeZone original = TimeZone.getDefault();
		try {
			// Kiritimati is UTC+14 and São Paulo UTC-3, so their calendar dates differ for 17
			// hours of each day, and a result based on the default zone would usually fail.
			TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
			assertEquals(inSaoPaulo(LocalDate.now(SAO_PAULO).atStartOfDay()), DateUtils.getCurrentDate());
		} finally {
			// The default zone is JVM-wide, so it is restored even when the assertion fails.
			TimeZone.setDefault(original);
		}
	}

	@Test
	void formatsInBrazilianStyle() {
		assertEquals("15/03/2024", DateUtils.formatDateBr(DIA));
		assertEquals("15/03/2024", DateUtils.formatDateBr(DateUtils.fromLocalDate(DIA)));
		// The month-year form is the lowercase three-letter Portuguese month abbreviation, a slash
		// and the year.
		assertEquals("fev/2024", DateUtils.formatDateMouthYearBr(LocalDate.of(2024, 2, 1)));
		// Hours, minutes and seconds are zero-padded to two digits on a 24-hour clock.
		assertEquals("15/03/2024 08:05:09", DateUtils.formatDateTimeBr(DIA.atTime(8, 5, 9)));
		// Month names are 1-based, in Portuguese, capitalized and with accents.
		assertEquals("Março", DateUtils.getMonthName(3));
	}

	@Test
	void formatsNullOrOutOfRangeAsEmpty() {
		// The casts select the Date or the LocalDate overload, between which a bare null would be
		// ambiguous.
		assertEquals("", DateUtils.formatDateBr((Date) null));
		assertEquals("", DateUtils.formatDateBr((LocalDate) null));
		assertEquals("", DateUtils.formatDateMouthYearBr(null));
		assertEquals("", DateUtils.formatDateTimeBr(null));
		assertEquals("", DateUtils.getMonthName(null));
		// Only months 1 to 12 give a name; 0 and 13 give an empty string.
		assertEquals("", DateUtils.getMonthName(0));
		assertEquals("", DateUtils.getMonthName(13));
	}

	@Test
	void monthBounds() {
		// Month comes before year in these overloads. February ends on the 29th in a leap year and
		// on the 28th otherwise.
		assertEquals(LocalDate.of(2024, 2, 1), DateUtils.firstDayOfMonth(2, 2024));
		assertEquals(LocalDate.of(2024, 2, 29), DateUtils.lastDayOfMonth(2, 2024));
		assertEquals(LocalDate.of(2023, 2, 28), DateUtils.lastDayOfMonth(2, 2023));
		assertEquals(LocalDate.of(2024, 3, 1), DateUtils.firstDayOfMonth(DIA));

		// A zero month or a zero year gives null rather than an exception.
		assertNull(DateUtils.firstDayOfMonth(0, 2024));
		assertNull(DateUtils.firstDayOfMonth(2, 0));
		assertNull(DateUtils.lastDayOfMonth(0, 2024));
		assertNull(DateUtils.firstDayOfMonth(null));
	}

	@Test
	void comparisonsIncludeTheEdges() {
		LocalDate inicio = LocalDate.of(2024, 3, 1);
		LocalDate fim = LocalDate.of(2024, 3, 31);

		// Both ends of the range count as inside, and one day beyond either end is outside.
		assertTrue(DateUtils.isBetween(inicio, inicio, fim));
		assertTrue(DateUtils.isBetween(fim, inicio, fim));
		assertFalse(DateUtils.isBetween(fim.plusDays(1), inicio, fim));
		assertFalse(DateUtils.isBetween(inicio.minusDays(1), inicio, fim));

		assertTrue(DateUtils.isSameMonthAndYear(inicio, fim));
		// The same month in a different year does not match, so the year is compared as well.
		assertFalse(DateUtils.isSameMonthAndYear(inicio, inicio.plusYears(1)));
	}
}
