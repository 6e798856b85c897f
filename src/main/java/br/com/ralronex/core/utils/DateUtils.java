/*
 * Converts, builds, formats and compares dates across the legacy Date/Calendar API and java.time.
 * dateFromISO, getCurrentDate and getDateTimeFrom pin the America/Sao_Paulo zone, while
 * fromLocalDate, toLocalDate, atEndOfDay and parseDate use the JVM default zone, so conversions
 * mixing the two groups agree only when the default zone is São Paulo. The format methods return
 * an empty string for a null value, and the month-boundary helpers return null instead of throwing
 * for rejected arguments.
 */
package br.com.ralronex.core.utils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public final class DateUtils {
	private static final int PRIMEIRO_DIA_DO_MES = 1;

	public static final String PATTERN_BR = "dd/MM/yyyy";
	public static final String DATE_TIME_PATTERN_BR = "dd/MM/yyyy HH:mm:ss";
	public static final String PATTERN_DEFAULT = "yyyy-MM-dd";
	private static final ZoneId ZONE_ID_SAO_PAULO = ZoneId.of("America/Sao_Paulo");
	public static final TimeZone TIMEZONE_SAO_PAULO = TimeZone.getTimeZone(ZONE_ID_SAO_PAULO);
	public static final Locale LOCALE = Locale.of("pt", "BR");

	private DateUtils() {
		// Construtor privado
	}

	/**
	 * ISO_DATE_TIME needs a time part, and ZonedDateTime needs an offset or zone in the text, so a
	 * bare local date-time fails with DateTimeParseException.
	 */
	public static GregorianCalendar calendarFromISO(final String isoDate) {
		var zonedDateTime = ZonedDateTime.parse(isoDate, DateTimeFormatter.ISO_DATE_TIME);
		return GregorianCalendar.from(zonedDateTime);
	}

	/**
	 * Keeps the calendar day as seen in the input's own offset and returns São Paulo midnight of
	 * that day; e.g. 01:00 at offset +09:00 keeps its own day although that instant is still the
	 * previous day in São Paulo.
	 */
	public static Date dateFromISO(final String isoDate) {
		GregorianCalendar calendar = calendarFromISO(isoDate);
		Instant instant = calendar.toZonedDateTime().toLocalDate().atStartOfDay().atZone(ZONE_ID_SAO_PAULO).toInstant();
		return Date.from(instant);
	}

	public static String dateBRToISO(final String data) {
		var dataStr = data;
		// indexOf greater than zero requires a slash after the first character; other text is
		// returned unchanged. The three parts are reversed without padding, so d/M/yyyy input
		// gives yyyy-M-d.
		if (data.indexOf('/') > 0) {
			String[] partes = data.split("/");
			dataStr = partes[2] + "-" + partes[1] + "-" + partes[0];
		}
		return dataStr;
	}

	/**
	 * Recupera a data atual no início do dia, no fuso America/Sao_Paulo
	 * 
	 * @return data atual à meia-noite
	 */
	public static Date getCurrentDate() {
		return Date.from(LocalDate.now(ZONE_ID_SAO_PAULO).atStartOfDay().atZone(ZONE_ID_SAO_PAULO).toInstant());
	}

	public static Date getDateTimeFrom(int year, int month, int day, int hour, int minute, int second) {
		// The calendar starts at the current instant and each field is overwritten; milliseconds
		// are zeroed because they would otherwise keep the current value. The calendar is lenient,
		// so out-of-range values roll over, e.g. day 32 of month 1 lands on day 1 of month 2.
		Calendar cal = new GregorianCalendar(TIMEZONE_SAO_PAULO);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1); // 0 .. 11
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date getDateFrom(int year, int month, int day) {
		return getDateTimeFrom(year, month, day, 0, 0, 0);
	}

	public static LocalDateTime getLocalDateTimeNow() {
		return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
	}

	public static String formatDate(final String pattern, final Date date) {
		if (Objects.isNull(date)) {
			return "";
		}
		// A new SimpleDateFormat per call means no formatter state is shared; it uses the JVM
		// default locale and zone, not LOCALE or São Paulo.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	public static String formatDateBr(final Date date) {
		return formatDate(PATTERN_BR, date);
	}

	public static String formatDateBr(final LocalDate date) {
		if (Objects.isNull(date)) {
			return "";
		}

		return date.format(DateTimeFormatter.ofPattern(PATTERN_BR));
	}

	public static String formatDateMouthYearBr(final LocalDate date) {
		if (Objects.isNull(date)) {
			return "";
		}
		final String displayName = date.getMonth().getDisplayName(TextStyle.SHORT_STANDALONE, LOCALE)
				.replace(".", "");
		return displayName + "/" + date.getYear();
	}

	public static Date fromLocalDate(final LocalDate localDate) {
		return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static LocalDate firstDayOfMonth(int month, int year) {
		// NumberUtils.isBiggerThanZero rejecting either value gives null; a month above 12 still
		// reaches LocalDate.of and throws DateTimeException.
		if (!NumberUtils.isBiggerThanZero(month) || !NumberUtils.isBiggerThanZero(year)) {
			return null;
		}
		return LocalDate.of(year, month, PRIMEIRO_DIA_DO_MES);
	}

	public static LocalDate firstDayOfMonth(LocalDate data) {
		if (Objects.isNull(data)) {
			return null;
		}
		return LocalDate.of(data.getYear(), data.getMonth(), PRIMEIRO_DIA_DO_MES);
	}

	public static LocalDate lastDayOfMonth(int month, int year) {
		if (!NumberUtils.isBiggerThanZero(month) || !NumberUtils.isBiggerThanZero(year)) {
			return null;
		}

		int ultimoDiaDoMes = YearMonth.of(year, month).lengthOfMonth();
		return LocalDate.of(year, month, ultimoDiaDoMes);
	}

	public static LocalDate toLocalDate(final Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public static boolean isBeforeOrEquals(final LocalDate dataInicial, final LocalDate dataFinal) {
		return dataInicial.isBefore(dataFinal) || dataInicial.isEqual(dataFinal);
	}

	public static boolean isAfterOrEquals(final LocalDate dataInicial, final LocalDate dataFinal) {
		return dataInicial.isAfter(dataFinal) || dataInicial.isEqual(dataFinal);
	}

	public static boolean isBetween(LocalDate dataReferencia, LocalDate dataInicial, LocalDate dataFinal) {
		return isAfterOrEquals(dataReferencia, dataInicial) && isBeforeOrEquals(dataReferencia, dataFinal);
	}

	public static boolean isSameMonthAndYear(final LocalDate dateRef, final LocalDate dateCompare) {
		return dateRef.getMonthValue() == dateCompare.getMonthValue() && dateRef.getYear() == dateCompare.getYear();
	}

	/**
	 * Null or a value outside 1 to 12 yields an empty string; otherwise the full pt-BR month name
	 * with its first letter upper-cased.
	 */
	public static String getMonthName(Integer mes) {
		return Optional.ofNullable(mes)
				.filter(m -> m >= Month.JANUARY.getValue() && m <= Month.DECEMBER.getValue())
				.map(m -> Month.of(mes).getDisplayName(TextStyle.FULL, LOCALE))
				.map(StringUtils::capitalize)
				.orElse("");
	}

	public static String formatDateTimeBr(final LocalDateTime dateTime) {
		if (Objects.isNull(dateTime)) {
			return "";
		}

		return dateTime.format(DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_BR));
	}

	public static Date atEndOfDay(final LocalDate date) {
		if (Objects.isNull(date)) {
			return null;
		}

		// LocalTime.MAX carries nanoseconds, but Date keeps milliseconds, so the result is
		// 23:59:59.999 in the default zone.
		return Date.from(date.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
	}

	public static Date parseDate(String valor) {
		// Only yyyy-MM-dd text parses; any other shape throws DateTimeParseException, and the
		// result is default-zone midnight via fromLocalDate.
		TemporalAccessor accessor = DateTimeFormatter.ofPattern(PATTERN_DEFAULT).parse(valor);
		LocalDate date = LocalDate.from(accessor);
		return DateUtils.fromLocalDate(date);
	}
}
