package com.obrito.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountsCollector implements DataCollector
{
    @Override
    public void collect(Context context, ResultSink resultSink)
    {
        // Without GET_ACCOUNTS permission the collector returns before adding anything, so the
        // sink gets no "AACT" entry at all.
        if (!SecurityUtils.checkPermission("android.permission.GET_ACCOUNTS", context)) {
            return;
        }

        String accounts = "";
        String separator = "";

        // Entries are joined as "type:encodedName, type:encodedName". With no accounts an empty
        // string is still added.
        for (Account account : AccountManager.get(context).getAccounts()) {
            // Only the account name goes through encodeBytes. getBytes() uses the platform default
            // charset.
            accounts += (separator + account.type + ":" + SecurityUtils.encodeBytes(account.name.getBytes()));
            separator = ", ";
        }

        resultSink.add("AACT", accounts);
    }

    @Override
    public String getName()
    {
        return "Accounts";
    }
}
