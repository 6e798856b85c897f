/*
 * Null-tolerant emptiness check, in-memory paging, concatenation and in-place synchronisation of
 * one list against another by key.
 */
package br.com.ralronex.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ListUtils {

    public static Boolean safeIsEmpty(List<?> list) {
        return list == null || list.size() < 1;
    }

    /**
     * page is zero-based: page 2 with size 10 skips 20 elements and returns at most 10; page *
     * size is int arithmetic.
     */
    public static <T> Collection<T> paginate(List<T> list, int page, int size) {
		return list.stream()
				.skip(page * size)
				.limit(size)
				.collect(Collectors.toCollection(ArrayList::new));
	}

    public static <T> List<T> union(List<T> a, List<T> b) {
    	ArrayList<T> list = new ArrayList<>();
    	list.addAll(a);
    	list.addAll(b);
    	return list;
	}

    public static <Entity, Key> void syncEntitiesByKey(final List<Entity> origin, final List<Entity> target, final Function<Entity, Key> keyExtractor) {
        syncEntitiesByKey(origin, target, keyExtractor, noOperation());
    }

    /**
     * Mutates origin: drops entries whose key is absent from target, then for each target entry
     * either calls updater(old, new) on the first origin entry with that key or appends it. A null
     * key throws NullPointerException in equals; two target entries sharing a key missing from
     * origin append the first and update it with the second.
     */
    public static <Entity, Key> void syncEntitiesByKey(final List<Entity> origin, final List<Entity> target,
                                                       final Function<Entity, Key> keyExtractor, final BiConsumer<Entity, Entity> updater) {
        origin.removeIf(entity -> target.stream()
                .noneMatch(dto -> keyExtractor.apply(dto).equals(keyExtractor.apply(entity))));
        target.forEach(newEntity -> {
            final Key dtoKey = keyExtractor.apply(newEntity);
            origin.stream()
                    .filter(oldEntity -> keyExtractor.apply(oldEntity).equals(dtoKey))
                    .findFirst()
                    .ifPresentOrElse(oldEntity -> updater.accept(oldEntity, newEntity),
                            () -> origin.add(newEntity));
        });
    }

    private static <T, U> BiConsumer<T, U> noOperation() {
        return (t, u) -> {
        };
    }
}
