/*
 * Defines the callbacks through which account loading reports its outcome: one newly added
 * account, the loaded list, or that no accounts exist.
 */
package com.ellalor.file.activities.cloud;

import com.ellalor.file.models.UserAccount;

import java.util.List;

public interface CloudAccountCallback {

    void onAccountAdded(UserAccount result);
    void onAccountsLoaded(List<UserAccount> result);
    void onAccountsEmpty();
}
