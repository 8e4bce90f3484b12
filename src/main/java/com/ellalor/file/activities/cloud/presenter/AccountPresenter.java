package com.ellalor.file.activities.cloud.presenter;

import android.content.Context;

import com.ellalor.file.activities.base.BasePresenter;
import com.ellalor.file.activities.cloud.CloudAccountView;
import com.ellalor.file.database.CloudUserDatabase;
import com.ellalor.file.models.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the signed-in cloud accounts in CloudUserDatabase and hands the list to the attached view.
 */
public class AccountPresenter extends BasePresenter<CloudAccountView> {

    private CloudUserDatabase database;
    private List<UserAccount> accounts = new ArrayList<>();

    public AccountPresenter(Context context) {
        super("AccountPresenter");
        database = new CloudUserDatabase(context);
    }

    public void loadAccounts() {
        accounts = database.getAccounts();
        if (getView() != null) {
            getView().onAccountsLoaded(accounts);
        }
    }

    public void reloadAccounts() {
        loadAccounts();
    }

    public boolean hasAccount(String accountType) {
        return database.hasAccountType(accountType);
    }

    public void saveAccount(UserAccount account) {
        database.addAccount(account);
    }

    /** Removes every stored account of the given provider type. */
    public void deleteAccount(String accountType) {
        for (UserAccount account : database.getAccounts()) {
            if (account.type.equals(accountType)) {
                database.deleteAccount(account);
            }
        }
        loadAccounts();
    }

    /** Removes the account at the given row of the list last shown. */
    public void removeAccountAt(int position) {
        database.deleteAccount(accounts.get(position));
        loadAccounts();
    }
}
