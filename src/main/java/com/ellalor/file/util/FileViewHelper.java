/*
 * Static helpers for the file browser's display settings and a few one-off UI actions. Grid mode,
 * sort key and sort direction live in Prefs under GRID_VIEW, KEY_SORT_TYPE and KEY_ASCENDING. The
 * sort dialog writes the last two and then asks the PathListener to refresh, so getSortType and
 * isAscending return the new choice on the next read. Column counts come from integer resources
 * chosen by orientation and media type, and the other methods show the intro overlay and switch
 * app-bar scrolling off or on.
 */
package com.ellalor.file.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellalor.file.activities.browse.PathListener;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.activities.main.intro.IntroView;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;

public class FileViewHelper {

    /**
     * Returns 1 when type is null. Otherwise image, video and audio (exact, case-sensitive match)
     * use the media column counts and every other type uses the file counts. Any orientation other
     * than portrait, including undefined, takes the landscape resources; for example "video" in
     * portrait reads number_column_media.
     */
    public static int getColumnCount(Context context , String type) {
        if (type != null) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (type.equals("image") || type.equals("video") || type.equals("audio")) {
                    return context.getResources().getInteger(R.integer.number_column_media);
                } else {
                    return context.getResources().getInteger(R.integer.number_column_file);
                }

            } else {
                if (type.equals("image") || type.equals("video") || type.equals("audio")) {
                    return context.getResources().getInteger(R.integer.number_column_media_landscape);
                } else {
                    return context.getResources().getInteger(R.integer.number_column_file_landscape);
                }

            }
        }

        return 1;
    }

    public static boolean isGridView(Context context) {
        boolean isGridView = true;
        // Falls back to grid mode (true) both when the key is absent and when Prefs throws, since
        // the exception is swallowed and the initial value is returned.
        try {
            isGridView = Prefs.get(context, "GRID_VIEW", true);
        } catch (Exception e) {

        }

        return isGridView;

    }

    public static void setGridView(Context context , boolean isGridView) {
        Prefs.put(context, "GRID_VIEW" ,isGridView);
    }

    /**
     * Reads the sort key that showSortDialog stores, with NAME when nothing is stored or reading
     * fails; a failure is logged, not thrown.
     */
    public static String getSortType(Context context) {
        String sort = "NAME";

        try {
            sort = Prefs.get(context, "KEY_SORT_TYPE", "NAME");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return sort;
    }

    /**
     * Defaults to ascending. Unlike the getters above it has no try/catch, so a Prefs failure
     * reaches the caller.
     */
    public static boolean isAscending(Context context) {
        return Prefs.get(context , "KEY_ASCENDING" ,true);
    }

    /**
     * Pre-checks the radio button for the stored sort key, then saves the chosen key with a
     * direction on either button. The positive button is labelled descending and stores
     * KEY_ASCENDING false; the negative is labelled ascending and stores true.
     */
    public static void showSortDialog(final Activity activity , final PathListener pathListener) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customDialog = inflater.inflate(R.layout.dialog_sort_file, null);

        final RadioGroup sortGroup = (RadioGroup) customDialog.findViewById(R.id.rd_group_sort);
        final RadioButton rdName = (RadioButton) customDialog.findViewById(R.id.rd_Name);
        final RadioButton rdType = (RadioButton) customDialog.findViewById(R.id.rd_Type);
        final RadioButton rdSize = (RadioButton) customDialog.findViewById(R.id.rd_Size);
        final RadioButton rdModified = (RadioButton) customDialog.findViewById(R.id.rd_Modified);

        String sortType = Prefs.get(activity, "KEY_SORT_TYPE", "NAME");

        // Matching is case-insensitive. An unknown stored value leaves all four buttons unchecked,
        // so pressing a dialog button changes nothing until the user picks one.
        if (sortType.equalsIgnoreCase("NAME")) {
            rdName.setChecked(true);
        } else if (sortType.equalsIgnoreCase("TYPE")) {
            rdType.setChecked(true);
        } else if (sortType.equalsIgnoreCase("SIZE")) {
            rdSize.setChecked(true);
        } else if (sortType.equalsIgnoreCase("DATE")) {
            rdModified.setChecked(true);
        } else {
            rdName.setChecked(false);
            rdType.setChecked(false);
            rdSize.setChecked(false);
            rdModified.setChecked(false);
        }


        new MaterialDialog.Builder(activity)
                .customView(customDialog, true)
                .positiveText(R.string.txt_descending)
                .negativeText(R.string.txt_ascending)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        int checkId = sortGroup.getCheckedRadioButtonId();
                        String sort;
                        switch (checkId) {
                            case R.id.rd_Name:
                                sort = "NAME";
                                break;
                            case R.id.rd_Type:
                                sort = "TYPE";
                                break;
                            case R.id.rd_Size:
                                sort = "SIZE";
                                break;
                            case R.id.rd_Modified:
                                sort = "DATE";
                                break;
                            default:
                                sort = "NAME";
                        }

                        // With nothing checked the id is -1, which the switch maps to NAME, but
                        // this lookup then returns null and the save and refresh are skipped.
                        RadioButton selected = (RadioButton) dialog.findViewById(checkId);
                        if (selected != null) {
                            // Direction and key are written before refresh so the listener sees
                            // the new values.
                            Prefs.put(activity, "KEY_ASCENDING", false);
                            Prefs.put(activity, "KEY_SORT_TYPE", sort);

                            pathListener.refresh();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Same mapping and null guard as the positive button; only the stored
                        // direction differs.
                        int checkId = sortGroup.getCheckedRadioButtonId();
                        String sort;
                        switch (checkId) {
                            case R.id.rd_Name:
                                sort = "NAME";
                                break;
                            case R.id.rd_Type:
                                sort = "TYPE";
                                break;
                            case R.id.rd_Size:
                                sort = "SIZE";
                                break;
                            case R.id.rd_Modified:
                                sort = "DATE";
                                break;
                            default:
                                sort = "NAME";
                        }

                        RadioButton selected = (RadioButton) dialog.findViewById(checkId);
                        if (selected != null) {
                            Prefs.put(activity, "KEY_ASCENDING", true);
                            Prefs.put(activity, "KEY_SORT_TYPE", sort);

                            pathListener.refresh();
                        }
                    }
                }).build().show();
    }


    /**
     * Shows the full-screen intro overlay over the activity's content and blocks back navigation
     * until the user finishes it. A passed-in view is detached first because a view that still has
     * a parent cannot be added again. A null view is replaced by a new IntroView, and only a
     * reused view gets show() called.
     */
    public static void showIntroduction(final MainActivity mainActivity ,final Fragment fragment , IntroView introView) {
        if (introView != null && introView.getParent() != null) {
            ((ViewGroup) introView.getParent()).removeView(introView);
        }

        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);


        if (introView == null) {
            introView = new IntroView(mainActivity);
            mainActivity.addContentView(introView, layoutParams);
        } else {
            mainActivity.addContentView(introView, layoutParams);
            introView.show();
        }

        final IntroView finalIntroView = introView;
        introView.setIntroductionListener(new IntroView.IntroListener() {
            @Override
            public void onIntroFinished() {
                mainActivity.backDisabled = false;
                ((ViewGroup) finalIntroView.getParent()).removeView(finalIntroView);
                // Back is re-enabled and the overlay removed before the document-tree picker is
                // launched through the fragment, so its result arrives in that fragment's
                // onActivityResult with request code 1006. A failed launch, such as no handler for
                // the action, is ignored.
                try {
                    fragment.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1006);
                } catch (Exception e) {

                }

            }
        });

        // Set after the listener is attached; onIntroFinished clears it again.
        mainActivity.backDisabled = true;
    }

    /**
     * Clears the collapsing bar's scroll flags and removes the AppBarLayout's coordinator
     * behavior. Each setLayoutParams call re-applies the changed params so they take effect.
     */
    public static void disableScrolling(AppBarLayout layout , View collapsingBar) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingBar.getLayoutParams();
        params.setScrollFlags(0);
        collapsingBar.setLayoutParams(params);
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        p.setBehavior(null);
        layout.setLayoutParams(p);
    }

    /**
     * Reverses disableScrolling by setting scroll flags 1 | 4 on the collapsing bar and attaching
     * a new AppBarLayout.Behavior instance.
     */
    public static void enableScrolling(AppBarLayout layout , View collapsingBar) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingBar.getLayoutParams();
        params.setScrollFlags(1 | 4);
        collapsingBar.setLayoutParams(params);
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        p.setBehavior(new AppBarLayout.Behavior());
        layout.setLayoutParams(p);
    }


}
