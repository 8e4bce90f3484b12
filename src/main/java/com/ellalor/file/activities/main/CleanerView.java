/*
 * Declares what the cleaner screen must provide: showing a cleaner result, updating a category
 * item, and showing or hiding a progress indicator.
 */
package com.ellalor.file.activities.main;

import com.ellalor.file.activities.base.BaseView;
import com.ellalor.file.activities.main.stats.CategoryPresenter;
import com.ellalor.file.models.api.CleanerObject;

public interface CleanerView extends BaseView {
    public void showCleanerResult(CleanerObject cleanerObject);

    public void updateCategory(CategoryPresenter.CategoryItem listener);

    public void showProgress();

    public void hideProgress();
}
