/*
 * Unlike Realm, copyToRealm and deleteAll need no transaction here, and copyToRealm returns the
 * object itself rather than a managed copy.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realm database, whose Android library needs native libraries and a Gradle
 * transformer that don't run here: one in-memory store of rows by class, shared by every
 * instance, with the queries the app makes. Rows go in with executeTransaction and copyToRealm.
 */
public class Realm {
	private static final Map<Class<?>, List<RealmObject>> rows = new HashMap<>();

	public interface Transaction {
		void execute(Realm realm);
	}

	public static Realm getDefaultInstance() {
		return new Realm();
	}

	public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
		synchronized (rows) {
			return new RealmQuery<>(new ArrayList<>(table(clazz)));
		}
	}

	public void executeTransaction(Transaction transaction) {
		synchronized (rows) {
			transaction.execute(this);
		}
	}

	public <E extends RealmObject> E copyToRealm(E object) {
		table(object.getClass()).add(object);
		return object;
	}

	public void deleteAll() {
		rows.clear();
	}

	public void close() {
	}

	@SuppressWarnings("unchecked")
	private static <E extends RealmObject> List<E> table(Class<?> clazz) {
		return (List<E>) rows.computeIfAbsent(clazz, c -> new ArrayList<>());
	}
}
