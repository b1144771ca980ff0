package com.torbedor.iReader.ui.extension.view.listener;

/** Told of a window's view events (the comic reader's menu keeps one; nothing calls it). */
public interface ViewListener {
}
