package com.welsavel.sdk;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * The context a feature works in: the application context, with the feature's own files folder
 * (relative path under the app's files dir).
 */
public class WelsavelContext extends ContextWrapper {

    private final String featureId;
    private final String relativePath;

    public WelsavelContext(Context base, String featureId, String relativePath) {
        super(base);
        this.featureId = featureId;
        this.relativePath = relativePath;
    }

    public String getFeatureId() {
        return featureId;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public File getFilesDir() {
        File dir = new File(super.getFilesDir(), relativePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
