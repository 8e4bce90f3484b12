/*
 * Collects per-category file counts and relays a remote cleaning request for the view it is
 * attached to. loadCategories chains eleven single-item sources, each asking the
 * FileCategoryLoader for one number on an IO thread, and pushes each CategoryItem to the view on
 * the main thread. The recent-files and folder sources also fill the loader's labels, grouped
 * files and storage list, which the getters here hand out afterwards. refresh shows progress and
 * sends the clean request, and the RequestCallback methods hide progress and show the parsed
 * result or a toast with the error text.
 */
package com.ellalor.file.activities.main.stats;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.ellalor.file.activities.base.BasePresenter;
import com.ellalor.file.activities.main.CleanerView;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.api.CleanerObject;
import com.ellalor.file.network.ApiRequests;
import com.ellalor.file.network.RequestCallback;
import com.ellalor.file.network.RequestType;
import com.ellalor.file.util.FileUtils2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CategoryPresenter extends BasePresenter<CleanerView> implements RequestCallback {
    /**
     * Holds the counting logic and the grouped recent-file and storage-file state that the getters
     * below read back.
     */
    private FileCategoryLoader loader;
    private Context context;

    /**
     * Built with this presenter as its callback, so results of fetchCleanRequest arrive in
     * onSuccess and onError.
     */
    private ApiRequests eventBus;


    /**
     * No view is passed to the base class here, so every call into the view is guarded by a null
     * check on getView.
     */
    public CategoryPresenter(Context c) {
        super(null);
        context = c;
        loader = new FileCategoryLoader(context);
        eventBus = new ApiRequests(this);
    }

    /**
     * Safe to call before a view is attached: items produced while getView is null are dropped
     * rather than queued.
     */
    public void loadCategories() {

        // concat subscribes to each source only after the previous one completes, so the counts
        // run one after another on one IO thread and arrive in this exact order.
        Observable.concat(Arrays.asList(imageCountSource(), audioCountSource(), videoCountSource(), documentCountSource(),
                appCountSource(), downloadCountSource(), archiveCountSource(), favoriteCountSource(),
                recycleBinCountSource(), recentFileCountSource(), folderCountSource())).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CategoryItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(CategoryItem object) {
                        deliver(object);
                    }

                    // An error from any source ends the concatenated sequence here, so categories
                    // later in the list are not delivered for that call.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    // Runs on the main thread because of observeOn, and it checks for the view on
                    // each item because the view may detach while the counts are still running.
                    public void deliver(CategoryItem i) {
                        if (getView() != null)
                            getView().updateCategory(i);
                    }
                });
    }

    /**
     * Each source below follows the same pattern: it runs its loader call when subscribed, emits
     * one CategoryItem keyed by a fixed name and completes.
     */
    private Observable<CategoryItem> imageCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                // Skips the loader query when the subscriber has already been disposed before this
                // source starts.
                if (emitter.isDisposed())
                    return;

                emitter.onNext(new CategoryItem("image", loader.countImages()));
                emitter.onComplete();
            }
        });

    }

    private Observable<CategoryItem> audioCountSource() {
        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed())
                    return;

                emitter.onNext(new CategoryItem("audio", loader.countAudio()));
                emitter.onComplete();
            }
        });

    }

    private Observable<CategoryItem> videoCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed())
                    return;

                emitter.onNext( new CategoryItem("video", loader.countVideos()));
                emitter.onComplete();
            }
        });
    }

    private Observable<CategoryItem> documentCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed()) {
                    return;
                }
                emitter.onNext(new CategoryItem("document", loader.countDocuments()));
                emitter.onComplete();
            }
        });

    }

    private Observable<CategoryItem> appCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {

                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onNext( new CategoryItem("app", loader.countApks()));
                emitter.onComplete();
            }
        });
    }

    private Observable<CategoryItem> downloadCountSource() {
        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onNext(new CategoryItem("file_download", loader.countDownloads()));
                emitter.onComplete();
            }
        });
    }

    private Observable<CategoryItem> archiveCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onNext( new CategoryItem("compress", loader.countArchives()));
                emitter.onComplete();
            }
        });
    }

    private Observable<CategoryItem> favoriteCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onNext(new CategoryItem("favorite", loader.countFavorites()));
                emitter.onComplete();
            }
        });
    }

    private Observable<CategoryItem> recycleBinCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed()) {
                    return;
                }

                // The count is read from the recycle bin manager rather than from a media query.
                emitter.onNext(new CategoryItem("recycler_bin", loader.countRecycler()));
                emitter.onComplete();
            }
        });
    }

    private Observable<CategoryItem> recentFileCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed())
                    return;

                // loadRecentFiles also rebuilds the loader's labels and grouped files, so
                // getLabels and getGroupedFiles hold data only after this source has run.
                emitter.onNext(new CategoryItem("file_recent", loader.loadRecentFiles()));
                emitter.onComplete();
            }
        });
    }

    private Observable<CategoryItem> folderCountSource() {

        return Observable.create(new ObservableOnSubscribe<CategoryItem>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryItem> emitter) {
                if (emitter.isDisposed())
                    return;

                // loadStorageFiles must run before getStorageFiles, since it replaces the list
                // that the count is read from.
                loader.loadStorageFiles();
                emitter.onNext(new CategoryItem("folder", loader.getStorageFiles().size()));
                emitter.onComplete();
            }
        });

    }

    /**
     * Returns the loader's own list, which the next loadRecentFiles call clears and refills.
     */
    public List<String> getLabels() {
        return loader.getLabels();
    }

    /**
     * Returns the loader's map itself, keyed by the labels above and rebuilt on each
     * loadRecentFiles call.
     */
    public HashMap<String, List<FileInfo>> getGroupedFiles() {
        return loader.getGroupedFiles();
    }

    /**
     * Returns the list held at call time; a later loadStorageFiles swaps in a new list, and this
     * one is not updated.
     */
    public List<FileInfo> getStorageFiles() {
        return loader.getStorageFiles();
    }

    /**
     * The request is sent even when no view is attached, in which case only the callbacks' toast
     * or nothing is seen.
     */
    public void refresh() {
        // display cleaner progress
        if (getView() != null)
            getView().showProgress();
        // send request
        eventBus.fetchCleanRequest();
    }

    /**
     * Responses for other request types are ignored.
     */
    @Override
    public void onSuccess(RequestType type, String result) {
        if (type.equals(RequestType.CLEAN_REQUEST)) {
            // The result is shown only when the JSON parses to a non-null CleanerObject and a view
            // is attached.
            CleanerObject cleanerObject = FileUtils2.fromJson(result, CleanerObject.class);
            if(getView() != null) {
                if (cleanerObject != null)
                    getView().showCleanerResult(cleanerObject);
                // Progress is hidden even when parsing gives null, so the spinner stops on a
                // malformed response.
                getView().hideProgress();
            }

        }
    }

    /**
     * Only clean-request failures are handled; the error text goes straight to the user.
     */
    @Override
    public void onError(RequestType type, String error) {
        if (type.equals(RequestType.CLEAN_REQUEST)) {
            if (getView() != null) {
                getView().hideProgress();
            }
            // Uses the stored context, so the toast is shown even when no view is attached.
            com.common.ToastHelper.show(context, error);
        }
    }


    /**
     * One count for one category, where name is the fixed key used by the sources above, such as
     * "image" or "recycler_bin".
     */
    public static class CategoryItem {
        public String name;
        public int count;
        public CategoryItem(String mType, int mCount) {
            name = mType;
            count = mCount;
        }
    }


}
