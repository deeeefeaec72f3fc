package com.welsavel.sdk;

import java.util.Collection;

/**
 * A feature that brings other features with it; those are started before it.
 */
public interface SdkFeatureGroup {
    Collection<? extends SdkFeature> getSdkFeatures();
}
