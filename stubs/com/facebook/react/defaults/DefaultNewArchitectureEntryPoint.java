// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture is never loaded here.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {
    }
}
