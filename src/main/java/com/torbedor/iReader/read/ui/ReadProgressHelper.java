package com.torbedor.iReader.read.ui;

/** Reading-progress helper of the reader. The reader keeps a field of this type; no member of it is used yet. */
public class ReadProgressHelper {
}
