package com.obrito.plugin;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

/**
 * The risk-based-pricing part of an apply approval: its id ("approval_id") and the RBP document
 * ("rbp_document", HTML).
 */
public class ApprovalInfo {

    private final String id;
    private final String rbpDocument;

    private ApprovalInfo(String id, String rbpDocument) {
        this.id = id;
        this.rbpDocument = rbpDocument;
    }

    public static ApprovalInfo fromJson(JsonObject response) {
        return new ApprovalInfo(JsonTool.getStringOrNull(response, "approval_id"),
                JsonTool.getStringOrNull(response, "rbp_document"));
    }

    public String getId() {
        return id;
    }

    public String getRbpDocument() {
        return rbpDocument;
    }
}
