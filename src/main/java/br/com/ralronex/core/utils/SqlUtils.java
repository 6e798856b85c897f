/*
 * Builds SQL fragments starting with AND or ORDER BY, meant to be appended to a query string; most
 * return an empty string when their input is missing, so callers can concatenate them
 * unconditionally. Values are embedded as quoted literals after escape, while field and parameter
 * names are inserted as given.
 */
package br.com.ralronex.core.utils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class SqlUtils {
	private SqlUtils() {
		// Construtor privado
	}

	/**
	 * Emits named parameters the caller must bind, e.g. field d with ini and fim gives AND d
	 * BETWEEN :ini AND :fim; a null field throws NullPointerException.
	 */
	public static String filterBetween(final String field, final String firstName, final String lastName) {
		if (!field.isEmpty()) {
			return String.format(" AND %s BETWEEN :%s AND :%s", field, firstName, lastName);
		}

		return "";
	}

	public static String filterOrderBy(final String field) {
		// Only null is checked; an empty field yields ORDER BY with nothing after it.
		if (field != null) {
			return String.format(" ORDER BY %s", field);
		}

		return "";
	}

	public static String filterAndWithIn(final List<?> values, final String field) {
		if (values == null || values.isEmpty()) {
			return "";
		}

		// Null elements are dropped and every value is quoted as text, e.g. [1, null, a'b] gives
		// AND f IN ('1','a''b').
		var result = values.stream()
				.filter(Objects::nonNull)
				.map(s -> String.format("'%s'", escape(String.valueOf(s))))
				.collect(Collectors.joining(","));
		return String.format(" AND %s IN (%s)", field, result);
	}

	public static String filterAndWithEqual(final String value, final String field) {
		if (value == null || value.isEmpty() || field == null || field.isEmpty()) {
			return "";
		}

		return String.format(" AND %s = '%s'", field, escape(value));
	}

	public static String filterAndWithLike(final String value, final String field) {
		if (value == null || value.isEmpty() || field == null || field.isEmpty()) {
			return "";
		}

		// The value is wrapped in % for a contains match; % and _ inside it keep their wildcard
		// meaning.
		return " AND " + field + " LIKE '%" + escape(value) + "%'";
	}

	public static String filterAndWithLikeUpperCase(final String value, final String field) {
		if (value == null || value.isEmpty() || field == null || field.isEmpty()) {
			return "";
		}

		return " AND UPPER(" + field + ") LIKE '%" + escape(value.toUpperCase(DateUtils.LOCALE)) + "%'";
	}

	public static String filterAndWithEqualLong(final Long value, final String field) {
		if (value != null) {
			return filterAndWithEqual(value.toString(), field);
		}

		return "";
	}

	public static String filterIsNotNullValue(final String field) {
		if (field == null || field.isEmpty()) {
			return "";
		}

		return String.format(" AND %s IS NOT NULL", field);
	}

	// Duplica aspas simples para que o valor não encerre o literal SQL
	private static String escape(final String value) {
		return value.replace("'", "''");
	}
}
