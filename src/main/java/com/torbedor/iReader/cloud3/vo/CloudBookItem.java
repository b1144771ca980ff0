package com.torbedor.iReader.cloud3.vo;

/** One entry (a book or an audio album) of the cloud shelf's lists. */
public class CloudBookItem {
}
