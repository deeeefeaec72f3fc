package com.obrito.plugin;

import java.io.Serializable;

/**
 * A mutable boolean that can be stored in a Bundle because it is Serializable. It starts disabled.
 */
final class SerializableFlag implements Serializable
{
    private boolean enabled;

    public SerializableFlag() {
        enabled = false;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable){
        enabled = enable;
    }
}
