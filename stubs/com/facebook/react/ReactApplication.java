// Stand-in for React Native's ReactApplication: the Application that hosts the React Native app.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
