/*
 * Shows one page of the three-page SD card introduction. newInstance stores the page index in the
 * fragment arguments, onCreate reads it back, and onCreateView uses it to pick an image and a
 * description from two parallel arrays. The top icon is shown only on the first page.
 */
package com.ellalor.file.activities.main.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellalor.file.v2.R;

public class IntroPageFragment extends Fragment {
    // Declare Variables
    private ImageView iconView;
    private ImageView contentView;
    private TextView descriptionView;
    private int position = 0;

    /**
     * Despite the name, these drawables go into contentView, not iconView. Both arrays are indexed
     * by the same position, so each page index needs an entry in both; index 3 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] iconIds = new int[]{
            com.ellalor.file.v2.R.drawable.intro_sdcard_01,
            R.drawable.intro_sdcard_02,
            R.drawable.intro_sdcard_03
    };

    private int[] descriptionIds = new int[]{
            R.string.lbl_description_intro_1,
            R.string.lbl_description_intro_2,
            R.string.lbl_description_intro_3
    };

    /**
     * Keeping the index in the arguments Bundle rather than a field lets Android restore it when
     * it recreates the fragment.
     */
    public static IntroPageFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);

        IntroPageFragment fragment = new IntroPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lifecycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, position stays 0 and the first page is shown.
        if (args != null && args.containsKey("position")) {
            position = args.getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to the View
        View rootView = inflater.inflate(R.layout.fragment_introduction_sdcard, container, false);
        iconView = (ImageView) rootView.findViewById(R.id.iv_introduction_icon);
        contentView = (ImageView) rootView.findViewById(R.id.iv_introduction_content);
        descriptionView = (TextView) rootView.findViewById(R.id.tv_description);

        iconView.setVisibility(View.VISIBLE);
        // Page 0 keeps the icon visible. Every later page sets it to GONE, so it takes no layout
        // space.
        if (position > 0) {
            iconView.setVisibility(View.GONE);
        }

        contentView.setImageResource(iconIds[position]);
        descriptionView.setText(descriptionIds[position]);
        // Return to the View to be shown on the page
        return rootView;
    }

}
