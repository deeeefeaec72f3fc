package com.welsavel.sdk.persistence;

import com.welsavel.sdk.SdkFeature;

import java.io.File;

/**
 * The files folder of a feature (files/.welsavel_sdk/&lt;feature id&gt;, created on demand).
 */
public class SdkFileAdapterImpl {

    private final SdkFeature<?> feature;

    public SdkFileAdapterImpl(SdkFeature<?> feature) {
        this.feature = feature;
    }

    public File getFilesDir() {
        // the feature's WelsavelContext points its files dir at the feature folder
        File dir = feature.getContext().getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
