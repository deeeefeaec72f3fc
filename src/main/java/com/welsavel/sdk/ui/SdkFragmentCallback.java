package com.welsavel.sdk.ui;

/**
 * Marks fragments an SDK activity can look up by id or tag.
 */
public interface SdkFragmentCallback {
}
