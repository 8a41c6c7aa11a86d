/*
 * isSuccess tests only ErrorCode, so a successful reply can still carry a null Result.
 */
package com.draronex.dcloud.models;

/**
 * A cloud service's reply: ErrorCode 0 and its Result, or another ErrorCode.
 */
public class OperatingResult<T> {
    public int ErrorCode;
    public String ErrorMessage;
    public T Result;

    public boolean isSuccess() {
        return ErrorCode == 0;
    }
}
