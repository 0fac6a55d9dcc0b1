// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm.internal;

import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/** The persisted fields of a model class (its own and its superclasses' up to RealmObject) and its primary key. */
public class ColumnInfo {
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    private Field primaryKey;

    public ColumnInfo(Class<? extends RealmModel> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                fields.put(field.getName(), field);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    primaryKey = field;
                }
            }
        }
    }

    public Iterable<Field> getFields() {
        return fields.values();
    }

    /** Throws IllegalArgumentException for a name that is no field of the class. */
    public Field getField(String name) {
        Field field = fields.get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "'");
        }
        return field;
    }

    public Field getPrimaryKey() {
        return primaryKey;
    }
}
