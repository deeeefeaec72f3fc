/*
 * Defines the event objects passed between SDK fragments, dialogs and activities. Each concrete
 * event returns a name from getEventName, taken from its class's simple name through getClassName,
 * so receivers can tell events apart by name. Dialog events also report a numeric type from
 * getUiEventType. Events are mutable holders: senders fill the public fields, which start at Java
 * defaults or, for some tags, empty strings.
 */
package com.welsavel.sdk.ui.event;

import android.content.DialogInterface;
import android.os.Bundle;

public abstract class SdkUiEvents {
    public static class LocalActivityEvent extends BaseUiClickEvent {
        /**
         * Computed once at class initialization; here it is "LocalActivityEvent".
         */
        public static final String EVENT_NAME = getClassName(LocalActivityEvent.class);
        public int senderFragId;
        /**
         * Starts empty rather than null, unlike the inherited fragmentTag.
         */
        public String senderFragTag = "";


        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

    }

    public static class InterFragmentMessageEvent extends BaseUiClickEvent {
        public static final String EVENT_NAME = getClassName(InterFragmentMessageEvent.class);
        public int senderFragId;
        /**
         * The recipient can be identified by id, by tag, or by both.
         */
        public int recipientFragId;
        public String senderFragTag = "";
        public String recipientFragTag = "";

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }
    }

    public static class FragmentMessageEvent extends BaseUiClickEvent {
        public static final String EVENT_NAME = getClassName(FragmentMessageEvent.class);
        public int recipientFragId;
        /**
         * Starts as an empty string; the sender fills it in.
         */
        public String senderActivity = "";
        public String recipientFragTag = "";

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }
    }

    public static class DialogShowEvent extends BaseDialogUiEvent {
        public static final String EVENT_NAME = getClassName(DialogShowEvent.class);

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public int getUiEventType() {
            return UI_EVENT_TYPE_SHOW;
        }
    }

    public static class DialogDismissEvent extends BaseDialogUiEvent {
        public static final String EVENT_NAME = getClassName(DialogDismissEvent.class);

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public int getUiEventType() {
            return UI_EVENT_TYPE_DISMISS;
        }
    }

    public static class DialogCancelEvent extends BaseDialogUiEvent {
        public static final String EVENT_NAME = getClassName(DialogCancelEvent.class);

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public int getUiEventType() {
            return UI_EVENT_TYPE_CANCEL;
        }
    }

    public static class DialogClickEvent extends BaseDialogUiEvent {
        public static final String EVENT_NAME = getClassName(DialogClickEvent.class);
        public int whichButton;

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public int getUiEventType() {
            // A dialog button click is reported with the view-click type code.
            return UI_EVENT_TYPE_VIEW_CLICK;
        }
    }

    public abstract String getEventName();

    /**
     * Adds the dialog instance to the same context fields that BaseUiClickEvent carries. Each
     * concrete dialog event shown overrides getEventName with its own name.
     */
    public abstract static class BaseDialogUiEvent extends SdkUiEvents {
        public static final String EVENT_NAME = getClassName(BaseDialogUiEvent.class);
        /**
         * The codes are distinct powers of two, so they can be combined into a mask, e.g. SHOW |
         * DISMISS = 2 + 8 = 10.
         */
        public static final int UI_EVENT_TYPE_SHOW = 2;
        public static final int UI_EVENT_TYPE_CANCEL = 4;
        public static final int UI_EVENT_TYPE_DISMISS = 8;
        public static final int UI_EVENT_TYPE_VIEW_CLICK = 16;

        public abstract int getUiEventType();
        public int fragmentId;
        public String fragmentTag;
        public Bundle intentArgs;
        public Object miscData;
        public DialogInterface dialog;

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }
    }

    public static class ViewClickEvent extends BaseUiClickEvent {
        public static final String EVENT_NAME = getClassName(ViewClickEvent.class);
        public int viewId;

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }
    }

    /**
     * Concrete, so it can be sent as is; its name is "BaseUiClickEvent", and each subclass
     * overrides it with its own.
     */
    public static class BaseUiClickEvent extends SdkUiEvents {
        public static final String EVENT_NAME = getClassName(BaseUiClickEvent.class);
        public int fragmentId;
        public String fragmentTag;
        public Bundle intentArgs;
        public Object miscData;

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }
    }

    /**
     * A null class yields an empty string instead of throwing; the EVENT_NAME initializers above
     * call it during class loading.
     */
    public static final String getClassName(Class<?> clazz) {
        return (clazz != null) ? clazz.getSimpleName() : "";
    }
}
