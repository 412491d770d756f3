// Stand-in for React Native's WritableNativeArray.
package com.facebook.react.bridge;

public class WritableNativeArray extends ReadableNativeArray implements WritableArray {
    @Override
    public void pushString(String value) {
        values.add(value);
    }

    /**
     * Any ReadableMap is kept here; React Native accepts only a WritableNativeMap or null.
     */
    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }
}
