/*
 * Holds a bridge message as a method name plus a raw, untyped ArrayList of parameters, with plain
 * getters and setters and no validation.
 */
package com.zenlanor.cyoubike.customwebview.x5webview;

import java.util.ArrayList;

public class THWebMessageModel {
    private String method;
    private ArrayList param;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public ArrayList getParam() {
        return param;
    }

    public void setParam(ArrayList param) {
        this.param = param;
    }
}
