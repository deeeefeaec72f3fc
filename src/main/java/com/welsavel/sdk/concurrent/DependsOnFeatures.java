package com.welsavel.sdk.concurrent;

import com.welsavel.sdk.SdkFeature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The features a feature needs; the SDK starts a feature only when they are present.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOnFeatures {
    Class<? extends SdkFeature>[] value();
}
