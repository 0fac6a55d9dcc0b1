// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * Conditions on the objects of one class. Conditions are joined by AND, or() starts an
 * alternative, beginGroup()/endGroup() bracket them. A field name may follow links ("series.id").
 */
public class RealmQuery<E extends RealmModel> {

    private interface Condition {
        boolean test(RealmModel object);
    }

    /** Alternatives (OR) of condition lists (AND). */
    private static class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<List<Condition>>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        @Override
        public boolean test(RealmModel object) {
            for (List<Condition> conditions : alternatives) {
                boolean all = true;
                for (Condition condition : conditions) {
                    if (!condition.test(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<Group>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> compare(final String fieldName, final Object value, final int... expected) {
        // Checks only that the path exists, not that the value's type fits the field. A mismatch
        // only shows when compareValues throws while rows are tested, and not at all on an empty
        // table. Realm instead rejects a wrong type here, when the condition is added.
        realm.store.checkField(clazz, fieldName);
        return add(new Condition() {
            @Override
            public boolean test(RealmModel object) {
                Object fieldValue = realm.store.value(object, fieldName);
                if (fieldValue == null || value == null) {
                    return expected.length == 1 && expected[0] == 0 && fieldValue == value;
                }
                int order = Integer.signum(compareValues(fieldValue, value));
                for (int e : expected) {
                    if (e == order) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return compare(fieldName, value, 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return compare(fieldName, value, 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return compare(fieldName, value, 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return compare(fieldName, value, 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return compare(fieldName, value, 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return compare(fieldName, value, -1);
    }

    public RealmQuery<E> contains(final String fieldName, final String value) {
        realm.store.checkField(clazz, fieldName);
        return add(new Condition() {
            @Override
            public boolean test(RealmModel object) {
                Object fieldValue = realm.store.value(object, fieldName);
                return fieldValue instanceof String && value != null && ((String) fieldValue).contains(value);
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        return add(groups.pop());
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    private List<E> matches() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("beginGroup() without a matching endGroup()");
        }
        List<E> result = new ArrayList<E>();
        for (RealmModel object : realm.rows(clazz)) {
            if (groups.peek().test(object)) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }

    public long count() {
        return matches().size();
    }

    public RealmResults<E> findAll() {
        // The results are a fixed snapshot of the matches, unlike Realm, whose RealmResults update
        // live as the Realm changes.
        return new RealmResults<E>(realm, matches());
    }

    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** Sorts by the first field, ties by the next; null sorts before any value. */
    public RealmResults<E> findAllSorted(final String[] fieldNames, final Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String fieldName : fieldNames) {
            realm.store.checkField(clazz, fieldName);
        }
        List<E> found = matches();
        Collections.sort(found, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                for (int i = 0; i < fieldNames.length; i++) {
                    Object va = realm.store.value(a, fieldNames[i]);
                    Object vb = realm.store.value(b, fieldNames[i]);
                    int order = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : compareValues(va, vb));
                    if (order != 0) {
                        return sortOrders[i] == Sort.ASCENDING ? order : -order;
                    }
                }
                return 0;
            }
        });
        return new RealmResults<E>(realm, found);
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getSimpleName() + " with " + b.getClass().getSimpleName());
    }
}
