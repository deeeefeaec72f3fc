package com.obrito.plugin;

import com.google.gson.JsonObject;

/**
 * The typed fields are filled only through setters and are not read from the JSON passed to super.
 * The JSON itself is still reachable through getField.
 */
public class PaymentDetails extends PaymentEntry {

    private long dueDate;
    private String statusText;
    private String amountText;
    private String dueDateText;

    private String paymentMethod;
    private int sequence;
    private String description;
    private String reference;
    private String accountNumber;
    private String date;
    private String note;

    public PaymentDetails(JsonObject data) {
        super(data);
    }

    public long getDueDate() {
        return this.dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getAmountText() {
        return this.amountText;
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public void setDueDateText(String dueDateText) {
        this.dueDateText = dueDateText;
    }

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReference() {
        return this.reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * sequence becomes -1, while a new instance starts at 0. dueDate, dueDateText and the wrapped
     * JSON keep their values.
     */
    public void clear() {
        this.statusText = null;
        this.amountText = null;

        this.paymentMethod = null;
        this.sequence = -1;
        this.description = null;
        this.reference = null;
        this.date = null;
        this.note = null;
        this.accountNumber = null;
    }
}
