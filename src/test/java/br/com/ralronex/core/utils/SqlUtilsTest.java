/*
 * Tests for SqlUtils, which builds SQL filter and ORDER BY fragments as text that starts with a
 * space, with values inlined between single quotes. Each inlined quote is doubled, and a missing
 * or empty column or value yields an empty string, so fragments can be appended without a check.
 */
package br.com.ralronex.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlUtilsTest {

	@Test
	void buildsFragmentsWithQuotesDoubled() {
		// BETWEEN uses named parameters, so only the column and the two parameter names are
		// inserted into the text.
		assertEquals(" AND data BETWEEN :inicio AND :fim", SqlUtils.filterBetween("data", "inicio", "fim"));
		assertEquals(" ORDER BY nome", SqlUtils.filterOrderBy("nome"));
		// Null items are skipped, non-string items are quoted through their text form, and the
		// apostrophe inside an item is doubled.
		assertEquals(" AND uf IN ('SP','D''AGUA','1')", SqlUtils.filterAndWithIn(Arrays.asList("SP", null, "D'AGUA", 1), "uf"));
		assertEquals(" AND nome = 'O''Neil'", SqlUtils.filterAndWithEqual("O'Neil", "nome"));
		assertEquals(" AND nome LIKE '%O''Neil%'", SqlUtils.filterAndWithLike("O'Neil", "nome"));
		// Both the column and the value are uppercased for a case-insensitive match, with % on
		// each side of the value.
		assertEquals(" AND UPPER(nome) LIKE '%JOÃO D''ÁVILA%'", SqlUtils.filterAndWithLikeUpperCase("joão d'ávila", "nome"));
		// A Long is compared as a quoted string.
		assertEquals(" AND id = '42'", SqlUtils.filterAndWithEqualLong(42L, "id"));
		assertEquals(" AND email IS NOT NULL", SqlUtils.filterIsNotNullValue("email"));
	}

	@Test
	void emptyInputGivesNoFragment() {
		// An empty column, a null value, an empty list or a null Long gives an empty fragment
		// rather than a partial clause.
		assertEquals("", SqlUtils.filterBetween("", "inicio", "fim"));
		assertEquals("", SqlUtils.filterOrderBy(null));
		assertEquals("", SqlUtils.filterAndWithIn(null, "uf"));
		assertEquals("", SqlUtils.filterAndWithIn(List.of(), "uf"));
		assertEquals("", SqlUtils.filterAndWithEqual("", "nome"));
		assertEquals("", SqlUtils.filterAndWithEqual("x", null));
		assertEquals("", SqlUtils.filterAndWithLike(null, "nome"));
		assertEquals("", SqlUtils.filterAndWithLikeUpperCase("x", ""));
		assertEquals("", SqlUtils.filterAndWithEqualLong(null, "id"));
		assertEquals("", SqlUtils.filterIsNotNullValue(""));
	}
}
