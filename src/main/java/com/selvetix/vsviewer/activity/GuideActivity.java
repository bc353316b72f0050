/*
 * Shows a three-page swipeable introduction, each page a GuideFragment built from an image, a
 * title and a summary resource ID. NavPagerAdapter feeds the pages to the ViewPager, and its page
 * count sizes the row of dot indicators. A page-change listener recolours the dots and shows the
 * finish button only on the last page. A guide-finished flag, read once in onCreate, decides what
 * the finish button and a back press on the first page do: simply close, or save the flag and open
 * MainActivity, directly or after a confirmed skip dialog.
 */
package com.selvetix.vsviewer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.fragment.CommonDialogFragment;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;

import uoi.android.dvr.R;

public class GuideActivity extends FragmentActivity implements CommonDialogFragment.ActionListener {

    private static final String TAG = GuideActivity.class.getSimpleName();

    /**
     * Request ID handed to the skip dialog and matched in onPositiveButtonClick, so only that
     * dialog's positive click ends the guide.
     */
    private static final int DIALOG_REQUEST_ID_SKIP_GUIDE = 1;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous and next wizard
     * steps.
     */
    private ViewPager mPager;

    /**
     * Kept as a field because both the dot setup and the page listener read its page count.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Finish button; only the page listener changes its visibility, showing it on the last page
     * alone.
     */
    private FloatingActionButton mFab;

    /**
     * Represents pagination dots.
     */
    private LinearLayout mDotContainer;

    /**
     * Page indicators.
     */
    private TextView[] mDots;

    /**
     * Dot colours, parsed once in onCreate before the dots are built, because
     * setUiPageViewController paints every new dot with the unselected value.
     */
    private int mDotColorUnselected;
    private int mDotColorSelected;

    /**
     * Indicate whether entering this Activity from the {@link MainActivity}.
     */
    private boolean mFromMainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViews();

        // A stored finished flag is taken as arrival from MainActivity: true once the guide has
        // been completed before, false on a first run, where the guide must be finished or
        // skipped.
        mFromMainActivity = PreferenceUtils.isGuideFinished(this);
        LogUtils.d(TAG, "From main activity: ", mFromMainActivity);

        mDotColorUnselected = Color.parseColor("#D7E4F4");
        mDotColorSelected = Color.parseColor("#3B4E9F");

        // The adapter must be set before setUiPageViewController runs, since that method sizes the
        // dot array from its count.
        mPagerAdapter = new NavPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset before the selected one is painted, so exactly one stays
                // highlighted whichever way the user swiped; the dot index equals the page
                // position.
                for (int i = 0; i < mDots.length; i++) {
                    mDots[i].setTextColor(mDotColorUnselected);
                }
                mDots[position].setTextColor(mDotColorSelected);
                // With three pages only position 2 equals getCount() - 1 and shows the button;
                // positions 0 and 1 hide it.
                if (position == mPagerAdapter.getCount() - 1) {
                    mFab.setVisibility(View.VISIBLE);
                } else {
                    mFab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        setUiPageViewController();
    }

    /**
     * Creates one bullet TextView per page and adds it to the dot container, in page order, so
     * mDots[i] belongs to page i. The first dot is painted selected here because the first page is
     * shown at start.
     */
    private void setUiPageViewController() {
        mDotContainer = (LinearLayout) findViewById(R.id.dot_container);

        int dotsCount = mPagerAdapter.getCount();
        mDots = new TextView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(30);
            mDots[i].setTextColor(mDotColorUnselected);

            mDotContainer.addView(mDots[i]);
        }

        // initially, the first page is selected.
        mDots[0].setTextColor(mDotColorSelected);
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // 1. If current page is the first page and start from MainActivity, then perform back operation;
            // 2. otherwise, show dialog asking if the user wanting to skip this guide.
            if (mFromMainActivity) {
                super.onBackPressed();
            } else {
                // The request ID given here is the one onPositiveButtonClick checks before calling
                // endGuide.
                CommonDialogFragment.getInstance(DIALOG_REQUEST_ID_SKIP_GUIDE,
                        R.string.dialog_skip_guide, android.R.string.ok, android.R.string.cancel, true)
                        .show(getSupportFragmentManager(), CommonDialogFragment.getFragmentTAG());
            }
        } else {
            // On any later page back moves one page left instead of leaving, e.g. from page 2 to
            // page 1; only page 0 can exit.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Bind views and add handlers to views.
     */
    private void findViews() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mDotContainer = (LinearLayout) findViewById(R.id.dot_container);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // A repeat visit just closes the guide; a first run goes through endGuide so the finished
        // flag is saved.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFromMainActivity) {
                    finish();
                } else {
                    endGuide();
                }
            }
        });
    }

    /**
     * Saves the finished flag before launching MainActivity, so later launches treat the guide as
     * done; finish() drops the guide from the back stack so back from MainActivity does not return
     * here.
     */
    private void endGuide() {
        PreferenceUtils.setGuideFinished(GuideActivity.this, true);

        // Start MainActivity
        Intent intent = new Intent(GuideActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPositiveButtonClick(int requestId) {
        // Only the skip dialog's ID ends the guide; other IDs are ignored, as are the negative,
        // neutral and cancel callbacks below.
        switch (requestId) {
            case DIALOG_REQUEST_ID_SKIP_GUIDE:
                endGuide();
                break;
        }
    }

    @Override
    public void onNegativeButtonClick(int requestId) {
    }

    @Override
    public void onNeutralButtonClick(int requestId) {
    }

    @Override
    public void onCancel(int requestId) {
    }

    /**
     * One guide page; it reads its three resource IDs from the fragment arguments when its view is
     * created.
     */
    public static class GuideFragment extends Fragment {
        private static final String EXTRA_IMAGE = "image";
        private static final String EXTRA_TITLE = "title";
        private static final String EXTRA_SUMMARY = "summary";

        /**
         * Return an instance of GuideFragment(), with necessary information provided through arguments {@link
         * android.os.Bundle}.
         *
         * @param image   image resource ID to show.
         * @param title   title resource ID to show.
         * @param summary summary resource ID to show.
         * @return instance of GuideFragment.
         */
        public static GuideFragment newInstance(int image, int title, int summary) {
            // The IDs travel in the arguments Bundle rather than in fields, since the framework
            // keeps arguments when it recreates a fragment.
            GuideFragment fragment = new GuideFragment();
            Bundle args = new Bundle();
            args.putInt(EXTRA_IMAGE, image);
            args.putInt(EXTRA_TITLE, title);
            args.putInt(EXTRA_SUMMARY, summary);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_guide, container, false);
            Bundle args = getArguments();
            // Without arguments the inflated layout is returned with nothing filled in.
            if (args != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                imageView.setImageResource(args.getInt(EXTRA_IMAGE));

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(args.getInt(EXTRA_TITLE));

                TextView summary = (TextView) view.findViewById(R.id.summary);
                summary.setText(args.getInt(EXTRA_SUMMARY));
            }
            return view;
        }
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and ask getItem again, so each call
     * builds a fresh fragment for that position.
     */
    private class NavPagerAdapter extends FragmentStatePagerAdapter {

        public NavPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GuideFragment fragment;
            switch (position) {
                case 0:
                    fragment = GuideFragment.newInstance(R.drawable.ig_help_01,
                            R.string.guide_title_01, R.string.guide_summary_01);
                    break;
                case 1:
                    fragment = GuideFragment.newInstance(R.drawable.ig_help_02,
                            R.string.guide_title_02, R.string.guide_summary_02);
                    break;
                case 2:
                    fragment = GuideFragment.newInstance(R.drawable.ig_help_03,
                            R.string.guide_title_03, R.string.guide_summary_03);
                    break;
                // Any position beyond 2 falls back to the first page's content.
                default:
                    fragment = GuideFragment.newInstance(R.drawable.ig_help_01,
                            R.string.guide_title_01, R.string.guide_summary_01);
                    break;
            }
            return fragment;
        }

        /**
         * This count fixes both the number of dots and which position counts as the last page.
         */
        @Override
        public int getCount() {
            return 3;
        }
    }
}
