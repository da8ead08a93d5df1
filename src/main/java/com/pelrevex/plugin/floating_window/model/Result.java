package com.pelrevex.plugin.floating_window.model;

/**
 * What a JS method answers. The host turns it into JSON with fastjson, which reads the getters.
 */
public class Result<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public Result(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
