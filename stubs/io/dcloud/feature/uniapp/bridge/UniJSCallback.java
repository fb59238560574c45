// Stand-in for the uni-app runtime's callback that hands a module's result back to JavaScript.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
