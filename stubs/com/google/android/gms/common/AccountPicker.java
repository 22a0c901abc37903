// Stand-in for Google Play services' com.google.android.gms.common.AccountPicker (not served on
// Maven Central). It hands the choice to the system account chooser of android.accounts, which
// returns the picked name under AccountManager.KEY_ACCOUNT_NAME as YouTubeActivity expects.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    private AccountPicker() {
    }

    /**
     * Returns an Intent for the system account chooser, to be started for a result.
     */
    public static Intent newChooseAccountIntent(Account selectedAccount,
                                                ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes,
                                                boolean alwaysPromptForAccount,
                                                String descriptionOverrideText,
                                                String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures,
                                                Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts,
                allowableAccountTypes, alwaysPromptForAccount, descriptionOverrideText,
                addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
    }
}
