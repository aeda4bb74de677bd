// Stands in for Realm's RealmQuery: conditions over a table, list or result, joined by AND unless or() comes between.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Collection<E> source;
    private final Deque<Group> groups = new ArrayDeque<>();

    /** Alternatives joined by or(), each a chain of conditions joined by AND. */
    private static final class Group {
        final List<Predicate<Object>> alternatives = new ArrayList<>();
        Predicate<Object> all = object -> true;

        Predicate<Object> result() {
            Predicate<Object> result = all;
            for (Predicate<Object> alternative : alternatives) {
                result = result.or(alternative);
            }
            return result;
        }
    }

    RealmQuery(Collection<E> source) {
        this.source = source;
        groups.push(new Group());
    }

    private RealmQuery<E> and(Predicate<Object> condition) {
        groups.peek().all = groups.peek().all.and(condition);
        return this;
    }

    /**
     * A missing field throws only when the query runs; Realm throws as the condition is added.
     */
    private RealmQuery<E> and(String fieldName, Predicate<Object> test) {
        return and(object -> test.test(RealmStore.get(object, fieldName)));
    }

    private static boolean same(Object value, Number number) {
        return value instanceof Number && number != null ? ((Number) value).longValue() == number.longValue() : Objects.equals(value, number);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return and(groups.pop().result());
    }

    public RealmQuery<E> or() {
        Group group = groups.peek();
        group.alternatives.add(group.all);
        group.all = object -> true;
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return and(fieldName, v -> casing == Case.INSENSITIVE && v != null && value != null ? ((String) v).equalsIgnoreCase(value) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return and(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return and(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return and(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return and(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        // A null value throws NullPointerException here; Realm just leaves null rows out.
        return and(fieldName, v -> ((Number) v).longValue() > value);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return and(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return and(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        // A byte[] field never counts as not empty here, though Realm's isNotEmpty accepts binary
        // fields.
        return and(fieldName, v -> v instanceof Collection ? !((Collection<?>) v).isEmpty() : v instanceof String && !((String) v).isEmpty());
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        // Realm's case-insensitive matching covers only Latin letters; here Java lower-casing
        // covers every script.
        return and(fieldName, v -> v instanceof String && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)) : ((String) v).contains(value)));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        // An empty array matches nothing; Realm throws IllegalArgumentException for it.
        return and(fieldName, v -> Arrays.asList(values).contains(v));
    }

    List<E> run(Comparator<Object> order, String distinctField) {
        // Only the outermost group is read, so conditions in a group never closed are dropped,
        // whereas Realm rejects the unbalanced query.
        Predicate<Object> condition = groups.getLast().result();
        List<E> rows = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (E object : source) {
            if (condition.test(object) && (distinctField == null || seen.add(RealmStore.get(object, distinctField)))) {
                rows.add(object);
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Object> order(String fieldName, Sort sortOrder) {
        Comparator<Object> order = Comparator.comparing(object -> (Comparable) RealmStore.get(object, fieldName), Comparator.nullsFirst(Comparator.naturalOrder()));
        return sortOrder == Sort.ASCENDING ? order : order.reversed();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this, order(fieldName, sortOrder), null);
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return new RealmResults<>(this, order(fieldName1, sortOrder1).thenComparing(order(fieldName2, sortOrder2)), null);
    }

    public RealmResults<E> distinct(String fieldName) {
        return new RealmResults<>(this, null, fieldName);
    }

    public E findFirst() {
        List<E> rows = run(null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run(null, null).size();
    }
}
