// Stand-in for React Native's ReactRootView: the view the JS component renders into. Starting the
// application logs the start as React Native does and has the instance manager create the context.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        JSONObject appParameters = new JSONObject();
        try {
            JSONObject initialProps = null;
            if (initialProperties != null) {
                initialProps = new JSONObject();
                for (String key : initialProperties.keySet()) {
                    initialProps.put(key, initialProperties.get(key));
                }
            }
            // rootTag is always 1 here, while React Native gives each root view its own tag.
            appParameters.put("rootTag", 1).put("initialProps", initialProps == null ? JSONObject.NULL : initialProps);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Log.i("ReactNativeJS", "Running \"" + moduleName + "\" with " + appParameters);
        reactInstanceManager.createReactContextInBackground();
    }
}
