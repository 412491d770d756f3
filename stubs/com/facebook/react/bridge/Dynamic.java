// Stand-in for React Native's Dynamic: a value of any JS type.
package com.facebook.react.bridge;

public interface Dynamic {
    ReadableType getType();

    double asDouble();

    String asString();

    void recycle();
}
