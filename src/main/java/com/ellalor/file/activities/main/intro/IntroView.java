/*
 * Hosts the SD card introduction as an overlay frame. It inflates the layout, connects a ViewPager
 * of IntroPageFragment pages to a CirclePageIndicator, and shows Done instead of Next on the last
 * page. Next moves forward one page. Done returns to the first page and then either notifies the
 * IntroListener or, if none is set, starts the system folder picker on the host activity with
 * request code 1006. The constructor's context must be an AppCompatActivity, because the pager
 * adapter needs its support FragmentManager and onClick starts the picker from it.
 */
package com.ellalor.file.activities.main.intro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ellalor.file.activities.customview.CirclePageIndicator;
import com.ellalor.file.v2.R;

public class IntroView extends FrameLayout implements View.OnClickListener {
    private View rootView;
    private IntroPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private View btnNext;
    private View btnDone;
    private IntroListener introListener;
    private Context context;

    public void setIntroductionListener(IntroListener listener) {
        this.introListener = listener;
    }

    public IntroView(Context context) {
        super(context);
        this.context = context;
        init();
    }
     
    public void init() {
        // A null parent means the layout's root layout params are not applied; the inflated view
        // is then added as a child of this frame.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_introduction_sdcard, null);
        addView(rootView);
        findViews();
        btnNext.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        // The frame itself also takes clicks. Those go through onClick and reach the default
        // branch unless the frame's id matches one of the buttons, so touches on the backdrop are
        // consumed and do nothing.
        setOnClickListener(this);
    }
  
    //find view by id
    private void findViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.vp_introduction);
        indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator_intro);
        btnNext = rootView.findViewById(R.id.btn_next_intro);
        btnDone = rootView.findViewById(R.id.btn_done_intro);
        // This initial state matches page 0: Next is visible and Done is hidden.
        btnDone.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
        setupViewPager();
    }

    // attach the pages to the view pager and its indicator
    private void setupViewPager() {
        // This cast throws ClassCastException if the view was built with any context other than an
        // AppCompatActivity.
        pagerAdapter = new IntroPagerAdapter(((AppCompatActivity)context).getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        // Page changes are observed through the indicator, which was attached to the pager on the
        // line above.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                btnDone.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                // Index 2 is the last of the adapter's three pages, so Done replaces Next only
                // there.
                if (position == 2) {
                    btnDone.setVisibility(View.VISIBLE);
                } else {
                    btnNext.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // next button click
    private void showNextPage() {
        // The bound of 2 stops Next from moving past the last page. For example, from page 1 it
        // goes to 2, and on page 2 it does nothing.
        if (viewPager.getCurrentItem() < 2) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Each call builds a new adapter and listener before making the frame visible and resetting to
     * page 0.
     */
    public void show() {
        setupViewPager();
        setVisibility(View.VISIBLE);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done_intro: {
                // Going back to page 0 before finishing means the next time the intro appears it
                // starts from the beginning.
                viewPager.setCurrentItem(0);
                if(introListener != null){
                     introListener.onIntroFinished();
                }else {
                    // without a listener, ask for SD card access directly
                    ((Activity)context).startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1006);
                }
                break;
            }
    
            case R.id.btn_next_intro: {
                showNextPage();
                break;
            }
    
            default:
                break;

        }
    }

    public interface IntroListener {
        void onIntroFinished();
    }
}
