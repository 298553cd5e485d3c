// Stand-in for the DynamoDB mapper (the cloud table): load() reads the item from dynamodb-tables.json and fills the class through its annotated getters' setters.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class DynamoDBMapper {
    private static final String TABLES = "/dynamodb-tables.json";

    private DynamoDBMapper() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The client and configuration are ignored; the real builder needs them to reach the
         * table.
         */
        public Builder dynamoDBClient(AmazonDynamoDBClient client) {
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration configuration) {
            return this;
        }

        public DynamoDBMapper build() {
            return new DynamoDBMapper();
        }
    }

    /** Returns null when no item of the class's table has this hash key. */
    public <T> T load(Class<T> clazz, Object hashKey) {
        try {
            String tableName = clazz.getAnnotation(DynamoDBTable.class).tableName();
            JSONArray items = readTables().getJSONArray(tableName);
            String keyName = null;
            for (Method method : clazz.getMethods()) {
                DynamoDBHashKey key = method.getAnnotation(DynamoDBHashKey.class);
                if (key != null)
                    keyName = key.attributeName();
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Keys match by their string form, so a hash key of 42 also finds an item stored
                // with "42"; the real mapper looks up the typed key.
                if (item.has(keyName) && String.valueOf(item.get(keyName)).equals(String.valueOf(hashKey)))
                    return toObject(clazz, item);
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException("DynamoDB stand-in: cannot load " + clazz.getName(), e);
        }
    }

    private static JSONObject readTables() throws Exception {
        try (InputStream in = DynamoDBMapper.class.getResourceAsStream(TABLES)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static <T> T toObject(Class<T> clazz, JSONObject item) throws Exception {
        T object = clazz.getDeclaredConstructor().newInstance();
        for (Method getter : clazz.getMethods()) {
            DynamoDBAttribute attribute = getter.getAnnotation(DynamoDBAttribute.class);
            DynamoDBHashKey key = getter.getAnnotation(DynamoDBHashKey.class);
            String name = attribute != null ? attribute.attributeName() : key != null ? key.attributeName() : null;
            if (name == null || !getter.getName().startsWith("get") || !item.has(name))
                continue;
            Method setter = clazz.getMethod("set" + getter.getName().substring(3), getter.getReturnType());
            Object value = item.get(name);
            setter.invoke(object, getter.getReturnType() == String.class ? String.valueOf(value) : value);
        }
        return object;
    }
}
