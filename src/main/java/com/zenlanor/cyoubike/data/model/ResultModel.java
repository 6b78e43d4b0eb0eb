/*
 * A generic response envelope with code, msg and a typed payload, where only data has a getter.
 */
package com.zenlanor.cyoubike.data.model;

public class ResultModel<T> {
    private int code;
    private String msg;
    private T data;

    public T getData() {
        return data;
    }
}
