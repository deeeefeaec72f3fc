package com.welsavel.sdk.utility;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

/**
 * Base of the SDK's Gson adapters: one class that both writes and reads its type.
 */
public abstract class AbsGsonTypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
}
