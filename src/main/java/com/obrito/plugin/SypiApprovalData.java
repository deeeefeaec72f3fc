package com.obrito.plugin;

import com.google.gson.JsonObject;

/**
 * The approval reply of the apply funnel, handed to the registered decision callbacks.
 */
public class SypiApprovalData {

    public enum ApplyDecision {
        APPROVAL_SUCCESS,
        APPROVAL_PENDING
    }

    /**
     * Registered through SypiFlowController.registerCallback; called on the UI thread.
     */
    public interface Callback {
        /**
         * @param data the approval, or null for a pending decision
         */
        void onDecision(ApplyDecision decision, SypiApprovalData data);

        void onCloseEvent(ApplyDecision decision);
    }

    private final JsonObject approvalResponse;

    public SypiApprovalData(JsonObject approvalResponse) {
        this.approvalResponse = approvalResponse;
    }
}
