// Stand-in for React Native's NativeModule: a Java module that the JS app calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();
}
