/*
 * Tests for ListUtils: null-safe emptiness, zero-based pages, union of two lists, and
 * syncEntitiesByKey. That last method makes an existing mutable list match a new one by key while
 * keeping the existing objects. The sync tests cover removal, in-place update through an optional
 * updater, and appending of new items.
 */
package br.com.ralronex.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListUtilsTest {

	/**
	 * The key is fixed and the value is mutable, so the updater can change an existing entry in
	 * place.
	 */
	static final class Item {
		final int key;
		String valor;

		Item(int key, String valor) {
			this.key = key;
			this.valor = valor;
		}
	}

	@Test
	void emptinessPagesAndUnion() {
		assertTrue(ListUtils.safeIsEmpty(null));
		assertTrue(ListUtils.safeIsEmpty(List.of()));
		assertFalse(ListUtils.safeIsEmpty(List.of(1)));

		List<Integer> numeros = List.of(1, 2, 3, 4, 5);
		// Pages are zero-based. With page size 2 over five items, page 2 holds only the fifth
		// item, and page 3, past the end, is empty instead of failing.
		assertEquals(List.of(1, 2), ListUtils.paginate(numeros, 0, 2));
		assertEquals(List.of(5), ListUtils.paginate(numeros, 2, 2));
		assertEquals(List.of(), ListUtils.paginate(numeros, 3, 2));

		assertEquals(List.of(1, 2, 3), ListUtils.union(List.of(1), List.of(2, 3)));
	}

	@Test
	void syncRemovesAddsAndUpdatesByKey() {
		Item a = new Item(1, "a");
		Item b = new Item(2, "b");
		Item novoB = new Item(2, "B");
		Item c = new Item(3, "c");
		List<Item> origin = new ArrayList<>(List.of(a, b));

		// Key 1 is absent from the new list and is removed. Key 2 stays as the same object, with
		// its value copied from the new item, and key 3 is appended at the end.
		ListUtils.syncEntitiesByKey(origin, List.of(novoB, c), item -> item.key, (velho, novo) -> velho.valor = novo.valor);

		assertEquals(2, origin.size());
		assertSame(b, origin.get(0));
		assertEquals("B", b.valor);
		assertSame(c, origin.get(1));
	}

	@Test
	void syncWithoutUpdaterKeepsExistingEntities() {
		Item b = new Item(2, "b");
		List<Item> origin = new ArrayList<>(List.of(new Item(1, "a"), b));

		// Without an updater a matching entry is kept as it was and the new item's value is
		// ignored, while unmatched entries are still removed.
		ListUtils.syncEntitiesByKey(origin, List.of(new Item(2, "B")), item -> item.key);

		assertEquals(List.of(b), origin);
		assertEquals("b", b.valor);
	}
}
