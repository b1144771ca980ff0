/*
 * Plain mutable holder with public fields and no behaviour; callers fill it and read it.
 */
package com.torbedor.iReader.read.Core.Class;

/**
 * Why a book failed to open: the error code (0 = none) and its message.
 */
public class OpenErrorInfo {

    public int code;

    public String message;
}
