package com.torbedor.iReader.cloud3.vo;

/** A book of the user's cloud shelf (tab 0 of the cloud shelf). */
public class CloudBook extends CloudBookItem {
}
