/*
 * Holds two tag-keyed maps of an activity's objects in a view-less fragment that is kept across
 * configuration changes. Non-config objects are stashed while the activity is recreated, and
 * retained objects are kept for as long as the fragment lives. The activity finds the fragment
 * again by TAG after it is recreated.
 */
package com.welsavel.sdk.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A retained, view-less fragment holding an activity's data across configuration changes:
 * non-config objects (stashed while the activity is recreated) and retained objects.
 */
public class ActivityCacheFragment extends Fragment {

    /**
     * The tag used to add this fragment and to find it again with findFragmentByTag.
     */
    public static final String TAG = "ActivityCacheFragment";

    private final Map<String, Object> nonConfigObjects = new HashMap<>();
    private final Map<String, Object> retainedObjects = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and with it both maps, when the host activity is recreated
        // for a configuration change.
        setRetainInstance(true);
    }

    public Object getNonConfigObject(String tag) {
        return nonConfigObjects.get(tag);
    }

    public boolean nonConfigObjectExists(String tag) {
        // Tells a tag stored with a null value apart from a missing tag, since both give null from
        // getNonConfigObject.
        return nonConfigObjects.containsKey(tag);
    }

    public void stashNonConfigObject(String tag, Object object) {
        nonConfigObjects.put(tag, object);
    }

    public Object getRetainedObject(String tag) {
        return retainedObjects.get(tag);
    }

    public void retainObject(String tag, Object object) {
        retainedObjects.put(tag, object);
    }
}
