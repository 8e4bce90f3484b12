/*
 * Callbacks that the presenter and StoreAnalyzerTask use to update the storage screen.
 */
package com.ellalor.file.activities.storage;

import com.ellalor.file.models.StoreObject;

public interface StorageView {
    void onStoreLoaded(StoreObject storeObject);
    void showProgress();
    void hideProgress();
}
