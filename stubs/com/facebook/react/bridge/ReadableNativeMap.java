// Stand-in for React Native's ReadableNativeMap, on a Java map instead of native memory. Numbers
// are kept as doubles as in JS; a missing key reads as null, and as an error for a number or boolean.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableNativeMap implements ReadableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    private Object getExisting(String name) {
        if (!hasKey(name)) {
            throw new IllegalArgumentException("No such key: " + name);
        }
        return values.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        // A value of another type fails here with a ClassCastException, where React Native's map
        // throws UnexpectedNativeTypeException.
        return (Boolean) getExisting(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) getExisting(name)).intValue();
    }

    /**
     * A missing key gives null here, as it does for getArray and getMap; React Native's map throws
     * NoSuchKeyException in all three cases.
     */
    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) values.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) values.get(name);
    }

    @Override
    public Dynamic getDynamic(String name) {
        final Object value = values.get(name);
        return new Dynamic() {
            @Override
            public ReadableType getType() {
                return typeOf(value);
            }

            @Override
            public double asDouble() {
                return (Double) value;
            }

            @Override
            public String asString() {
                return (String) value;
            }

            @Override
            public void recycle() {
            }
        };
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        }
        return value instanceof ReadableMap ? ReadableType.Map : ReadableType.Array;
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableNativeMap) {
            return ((ReadableNativeMap) value).toHashMap();
        }
        return value instanceof ReadableNativeArray ? ((ReadableNativeArray) value).toArrayList() : value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
