package com.torbedor.iReader.Platform.Share;

/** The options of a share that keeps every default (see {@link ShareParams}). */
public class DefaultShareCallback extends ShareParams {
}
