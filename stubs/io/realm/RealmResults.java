/*
 * Results are a fixed snapshot copied by where, whereas Realm's results update live as rows
 * change.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for Realm's RealmResults: the rows a query found, sortable by a field. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
	private final List<E> rows;

	RealmResults(List<E> rows) {
		this.rows = rows;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public RealmResults<E> sort(String fieldName, Sort sortOrder) {
		Comparator<E> order = Comparator.comparing(row -> (Comparable) field(row, fieldName),
				Comparator.nullsFirst(Comparator.naturalOrder()));
		List<E> sorted = new ArrayList<>(rows);
		sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
		return new RealmResults<>(sorted);
	}

	@Override
	public E get(int index) {
		return rows.get(index);
	}

	@Override
	public int size() {
		return rows.size();
	}

	static Object field(Object row, String name) {
		try {
			Field field = row.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(row);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No field " + name + " in " + row.getClass().getSimpleName(), e);
		}
	}
}
