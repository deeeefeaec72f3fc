/*
 * Extends a payment-history entry with the state of a payment being set up and its result: due
 * date, status and amount texts, the chosen date, amount, option and funding source, and the
 * confirmation details after submission. Several flow-oriented accessors read and write the same
 * fields as the generic ones, so both sets of names see one value. clear() wipes the flow state
 * for the next payment, onConfirmationShown triggers it, and refresh() tells session listeners
 * with a PAYMENT event.
 */
package com.obrito.plugin;

import com.google.gson.JsonObject;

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

    /**
     * Zero after clear(). The code uses no other marker for "no payment id".
     */
    private long paymentId;
    private String confirmationNumber;
    private String confirmationEmail;
    private String userMessage;

    public PaymentDetails(JsonObject data) {
        super(data);
    }

    // The payment being made or edited is kept in the fields above under these names: year in
    // description, month in reference, day in accountNumber, amount in paymentMethod, option
    // index in sequence, source id in statusText and source label in amountText.

    public String getPaymentYear() {
        return this.description;
    }

    public void setPaymentYear(String year) {
        this.description = year;
    }

    public String getPaymentMonth() {
        return this.reference;
    }

    public void setPaymentMonth(String month) {
        this.reference = month;
    }

    public String getPaymentDay() {
        return this.accountNumber;
    }

    public void setPaymentDay(String day) {
        this.accountNumber = day;
    }

    /**
     * These three aliases return the same values as getPaymentYear, getPaymentMonth and
     * getPaymentDay.
     */
    public String getYear() {
        return getPaymentYear();
    }

    public String getMonth() {
        return getPaymentMonth();
    }

    public String getDay() {
        return getPaymentDay();
    }

    /**
     * Same field as getPaymentMethod and setPaymentMethod. Setting an amount of "25.00" makes
     * getPaymentMethod return "25.00" too.
     */
    public String getAmount() {
        return this.paymentMethod;
    }

    public void setAmount(String amount) {
        this.paymentMethod = amount;
    }

    /**
     * Same field as getSequence. It is 0 on a new instance and -1 after clear().
     */
    public int getPaymentOption() {
        return this.sequence;
    }

    public void setPaymentOption(int option) {
        this.sequence = option;
    }

    /**
     * Shares statusText with getStatusText and setStatusText, so a status text and a bank id can't
     * be held at the same time.
     */
    public String getBankAccountId() {
        return this.statusText;
    }

    public void setBankAccountId(String bankAccountId) {
        this.statusText = bankAccountId;
    }

    /**
     * Shares amountText with getAmountText. getSource returns this same value.
     */
    public String getBankName() {
        return this.amountText;
    }

    public void setBankName(String bankName) {
        this.amountText = bankName;
    }

    public String getSource() {
        return getBankName();
    }

    public long getPaymentId() {
        return this.paymentId;
    }

    public void setPaymentId(long paymentId) {
        this.paymentId = paymentId;
    }

    public String getConfirmationNumber() {
        return this.confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getEmail() {
        return this.confirmationEmail;
    }

    public void setConfirmationEmail(String confirmationEmail) {
        this.confirmationEmail = confirmationEmail;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    /**
     * The server's message about the scheduled payment.
     */
    public String getScheduledMessage() {
        return this.userMessage;
    }

    /**
     * Once the confirmation is on screen the payment is done, so the next one starts empty.
     */
    public void onConfirmationShown() {
        clear();
    }

    /**
     * Tells the session's listeners that the payment being made changed.
     */
    public void refresh() {
        AppSession.getInstance().notifyListeners(StateListener.StateEvent.PAYMENT);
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
     * Wipes the flow state. dueDate, dueDateText and confirmationEmail are not touched. sequence
     * becomes -1, unlike the 0 of a freshly built instance.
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

        this.paymentId = 0;
        this.confirmationNumber = null;
        this.userMessage = null;
    }
}
