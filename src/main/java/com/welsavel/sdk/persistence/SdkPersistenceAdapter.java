/*
 * Declares storage for one object that can be saved, loaded back or cleared.
 */
package com.welsavel.sdk.persistence;

/**
 * Stores one object.
 */
public interface SdkPersistenceAdapter {
    void clear();

    Object load();

    void save(Object object);
}
