/*
 * Keeps the signed-in account's state in one object: the current Gen5Account, the parsed account
 * list, summary rows, challenge question data and a login state. Server JSON comes in through
 * loadAccounts, parseAccountSummaries, updateAccountInfo and updateSecurityQuestion, which fill
 * the fields that the synchronized getters then expose. Most members lock on the instance monitor,
 * but the login state uses a separate lock object, so reading or changing it never waits on a JSON
 * update. loadAccounts and updateAccountInfo notify AppSession listeners with ACCOUNT_INFO once
 * their update has gone through.
 */
package com.obrito.plugin;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.obrito.plugin.model.Gen5Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about the current account.
 */
public class AccountSession {

    /** Login states */
    public enum LoginState {
        LOGGED_OUT,
        CHALLENGE,
        LOGGED_IN,
        SNAPSHOT,
        SNAPSHOT_PROMPT;
    }

    private Gen5Account account;
    /**
     * The reference never changes: parseAccountSummaries refills this list in place, and
     * getAccountSummaries returns this same list rather than a copy.
     */
    public final List<AccountSummary> accountSummaries = new ArrayList<>();
    /**
     * Refilled in place by loadAccounts; getAccounts hands out this same list object, not a copy.
     */
    public final List<Gen5Account> accounts = new ArrayList<>();

    /**
     * Guards only loginState. Because it is kept apart from the instance monitor, getLoginState,
     * setLoginState and isLoggedIn do not block while a synchronized method such as
     * updateAccountInfo runs.
     */
    private final Object lock = new Object();

    /**
     * The string fields start empty rather than null, and updateAccountInfo overwrites them only
     * with non-empty values, so later JSON never clears them once they are set.
     */
    private String cardType = "";
    private String accountId = "";
    private String questionId = "";
    private String securityQuestion = "";
    private String imageData = "";
    private boolean enabled = false;
    private LoginState loginState = LoginState.LOGGED_OUT;
    private JsonObject accountInfo;
    private boolean snapshotAvailable = false;

    /**
     * Current online account
     */
    public synchronized Gen5Account getAccount() {
        return account;
    }

    public synchronized void setAccount(Gen5Account account) {
        this.account = account;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public synchronized String getQuestionId() {
        return questionId;
    }

    public synchronized String getSecurityQuestion() {
        return securityQuestion;
    }

    public synchronized String getImageData() {
        return imageData;
    }

    public synchronized void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LoginState getLoginState() {
        synchronized (lock) {
            return loginState;
        }
    }

    public void setLoginState(LoginState loginState) {
        synchronized (lock) {
            this.loginState = loginState;
        }
    }

    /**
     * Account info JSON
     */
    public synchronized JsonObject getAccountInfo() {
        return accountInfo;
    }

    public synchronized void setAccountInfo(JsonObject accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * Set when login reports that a snapshot can be kept for this account.
     */
    public synchronized void setSnapshotAvailable(boolean snapshotAvailable) {
        this.snapshotAvailable = snapshotAvailable;
    }

    /**
     * The snapshot settings apply when the account offers a snapshot and the config enables it.
     */
    public synchronized boolean isSnapshotEnabled() {
        // Both conditions must hold, a snapshot offered at login and the PluginConfig flag; false
        // from either gives false.
        return snapshotAvailable && PluginConfig.getInstance().isSnapshotEnabled();
    }

    public boolean isLoggedIn() {
        synchronized (lock) {
            return loginState == LoginState.LOGGED_IN;
        }
    }

    public static String DUAL_CARD_TYPE = "dualcard";

    public synchronized List<Gen5Account> getAccounts() {
        return accounts;
    }

    /**
     * Replaces the account list and then notifies ACCOUNT_INFO. The list is cleared before the
     * JSON is parsed, so if parsing throws, the list stays empty and listeners are not notified.
     * Any Throwable is logged and not rethrown.
     */
    public void loadAccounts(JsonObject accountJSON) {
        try {
            // Only the clear-and-refill runs under the monitor; the notification after it runs
            // without this lock held.
            synchronized (this) {
                accounts.clear();
                accounts.addAll(Gen5Account.parseMultiAccounts(accountJSON));
            }
            AppSession.getInstance().notifyListeners(StateListener.StateEvent.ACCOUNT_INFO);
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }

    public synchronized List<AccountSummary> getAccountSummaries() {
        return accountSummaries;
    }

    public void parseAccountSummaries(JsonArray accountArray) {
        synchronized (this) {
            // Clearing first means a null or empty array leaves no summaries from an earlier call;
            // unlike loadAccounts, no listener is notified either way.
            accountSummaries.clear();

            if (accountArray == null || accountArray.size() == 0) {
                return;
            }

            for (JsonElement element : accountArray) {
                // Elements that are not JSON objects are skipped, so the list can end up shorter
                // than the array.
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();

                // Missing keys become empty strings through getStringOrEmpty, so no summary field
                // is left null by this parse.
                AccountSummary accountSummary = new AccountSummary();
                accountSummary.setClientId(JsonTool.getStringOrEmpty(object, "selected_clientId"));
                accountSummary.setAccountType(JsonTool.getStringOrEmpty(object, "selected_accountType"));
                accountSummary.setAccountId(JsonTool.getStringOrEmpty(object, "accountID"));
                accountSummary.setBalance(JsonTool.getStringOrEmpty(object, "balance"));
                accountSummary.setSelectedAccount(JsonTool.getStringOrEmpty(object, "selected_account"));
                accountSummary.setCardName(JsonTool.getStringOrEmpty(object, "card_name"));
                accountSummary.setCardThumbnail(JsonTool.getStringOrEmpty(object, "card_thumbnail"));
                accountSummaries.add(accountSummary);
            }
        }
    }

    /**
     * Updates the account fields from the given JSON and notifies listeners.
     */
    public synchronized void updateAccountInfo(JsonObject accountInfo) {
        // A null argument returns before the notification, so listeners hear nothing in that case.
        if (accountInfo == null) {
            return;
        }
        // If card_type is absent, the configured official_company_name string is passed as the
        // fallback value.
        String cardType = JsonTool.getString(accountInfo, "card_type", PluginConfig.getInstance().getString("official_company_name"));
        if (!TextUtils.isEmpty(cardType)) {
            this.cardType = cardType;
        }
        String accountId = JsonTool.getStringOrEmpty(accountInfo, "accountID");
        // Each field here is replaced only when the new value is non-empty; for example, JSON with
        // accountID set to an empty string keeps the earlier accountId.
        if (!TextUtils.isEmpty(accountId)) {
            this.accountId = accountId;
        }

        String imageData = JsonTool.getStringOrEmpty(accountInfo, "image_data");
        if (!TextUtils.isEmpty(imageData)) {
            this.imageData = imageData;
        }
        // A null parse result keeps the current account instead of clearing it.
        Gen5Account parsedAccount = Gen5Account.parseAccount(accountInfo);
        if (parsedAccount != null) {
            this.account = parsedAccount;
        }

        // Runs while the session monitor is still held, since the whole method is synchronized.
        AppSession.getInstance().notifyListeners(StateListener.StateEvent.ACCOUNT_INFO);
    }

    public synchronized boolean updateSecurityQuestion(JsonObject challengeData) {
        if (challengeData == null) {
            return false;
        }
        // Reads questionID first, then lets a questionId key override it even when that key's
        // value is empty; for example, questionID "7" with questionId "" gives an empty id and a
        // false return.
        String questionId = JsonTool.getStringOrEmpty(challengeData, "questionID");
        if (challengeData.has("questionId")) {
            questionId = JsonTool.getStringOrEmpty(challengeData, "questionId");
        }
        String securityQuestion = JsonTool.getStringOrEmpty(challengeData, "security_question");
        // Both values must be non-empty before either field is stored, so a false return leaves
        // the earlier question and id untouched.
        if (TextUtils.isEmpty(questionId) || TextUtils.isEmpty(securityQuestion)) {
            return false;
        }

        this.questionId = questionId;
        this.securityQuestion = securityQuestion;
        return true;
    }

    public static boolean isDualCard(String cardType) {
        // The call is made on the constant, so a null cardType gives false rather than an
        // exception, and "DualCard" matches because case is ignored.
        return DUAL_CARD_TYPE.equalsIgnoreCase(cardType);
    }

    /**
     * Plain holder for one summary row; its setters are package-private, so it is filled from
     * within this package, as parseAccountSummaries does.
     */
    public static class AccountSummary {
        private String accountId;
        private String balance;
        private String cardName;
        private String cardThumbnail;
        private String selectedAccount;
        private String accountType;
        private String clientId;

        public synchronized String getAccountId() {
            return accountId;
        }

        synchronized void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public synchronized String getBalance() {
            return balance;
        }

        synchronized void setBalance(String balance) {
            this.balance = balance;
        }

        public synchronized String getCardName() {
            return cardName;
        }

        synchronized void setCardName(String cardName) {
            this.cardName = cardName;
        }

        public synchronized String getCardThumbnail() {
            return cardThumbnail;
        }

        synchronized void setCardThumbnail(String cardThumbnail) {
            this.cardThumbnail = cardThumbnail;
        }

        public synchronized String getSelectedAccount() {
            return selectedAccount;
        }

        synchronized void setSelectedAccount(String selectedAccount) {
            this.selectedAccount = selectedAccount;
        }

        public synchronized String getAccountType() {
            return accountType;
        }

        synchronized void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public synchronized String getClientId() {
            return clientId;
        }

        synchronized void setClientId(String clientId) {
            this.clientId = clientId;
        }
    }
}
