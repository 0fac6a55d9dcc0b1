// Stand-in for the AWS SDK's DynamoDBMapper (AWS DynamoDB can't be had here). It keeps the items in memory for the
// life of the process, one table per region and @DynamoDBTable name, keyed by the @DynamoDBHashKey value. As the real
// mapper does, an item is the model's bean properties (getX/setX pairs), copied in on save and out on load, so a
// model changed after save() is not changed in the table.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DynamoDBMapper {
    private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<>();

    private final AmazonDynamoDBClient client;

    public DynamoDBMapper(AmazonDynamoDBClient client) {
        this.client = client;
    }

    /** The item of this class under this hash key, or null when the table has none. */
    public <T> T load(Class<T> clazz, Object hashKey) {
        Map<String, Object> item;
        synchronized (TABLES) {
            item = table(clazz).get(String.valueOf(hashKey));
        }
        if (item == null) return null;
        try {
            T object = clazz.getDeclaredConstructor().newInstance();
            for (Method setter : clazz.getMethods()) {
                String name = setter.getName();
                if (name.startsWith("set") && setter.getParameterTypes().length == 1
                        && item.containsKey(name.substring(3))) {
                    setter.invoke(object, copy(item.get(name.substring(3))));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot load " + clazz.getName(), e);
        }
    }

    /** Writes the object's bean properties as one item, replacing the item under the same hash key. */
    public void save(Object object) {
        Class<?> clazz = object.getClass();
        Map<String, Object> item = new HashMap<>();
        Object hashKey = null;
        try {
            for (Method getter : clazz.getMethods()) {
                String name = getter.getName();
                if (name.startsWith("get") && !name.equals("getClass") && getter.getParameterTypes().length == 0) {
                    Object value = getter.invoke(object);
                    if (getter.isAnnotationPresent(DynamoDBHashKey.class)) hashKey = value;
                    if (value != null) item.put(name.substring(3), copy(value));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot save " + clazz.getName(), e);
        }
        if (hashKey == null) throw new IllegalArgumentException("no hash key value in " + clazz.getName());
        synchronized (TABLES) {
            table(clazz).put(String.valueOf(hashKey), item);
        }
    }

    private Map<String, Map<String, Object>> table(Class<?> clazz) {
        DynamoDBTable table = clazz.getAnnotation(DynamoDBTable.class);
        if (table == null) throw new IllegalArgumentException("no @DynamoDBTable on " + clazz.getName());
        String name = client.getRegionName() + "/" + table.tableName();
        Map<String, Map<String, Object>> items = TABLES.get(name);
        if (items == null) {
            items = new HashMap<>();
            TABLES.put(name, items);
        }
        return items;
    }

    private static Object copy(Object value) {
        return value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value;
    }
}
