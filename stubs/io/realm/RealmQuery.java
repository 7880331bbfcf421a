/*
 * Unknown field names go unchecked once no rows remain, unlike Realm.
 */
package io.realm;

import java.util.List;
import java.util.Objects;

/** Stand-in for Realm's RealmQuery: filters the rows of one class by field values. */
public class RealmQuery<E extends RealmObject> {
	private final List<E> rows;

	RealmQuery(List<E> rows) {
		this.rows = rows;
	}

	public RealmQuery<E> equalTo(String field, String value) {
		rows.removeIf(row -> !Objects.equals(RealmResults.field(row, field), value));
		return this;
	}

	public E findFirst() {
		return rows.isEmpty() ? null : rows.get(0);
	}

	public RealmResults<E> findAll() {
		return new RealmResults<>(rows);
	}
}
