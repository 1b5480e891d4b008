/*
 * Builds an overlay that shows one of three state views (loading, empty, error) over a screen or a
 * given container, and hides itself on success. Build inflates default layouts for the three
 * states, lets callers swap any of them and register views the overlay should stay below. build()
 * then attaches a FrameLayout holding all three to the container or the activity content. After
 * that, setLoadState switches which state is shown, and the setters customise the empty and error
 * pages' image, text and button.
 */
package com.quamevio.dair.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamevio.dair.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载页面
 */
public class LoadPageView {
    //空布局中的控件
    private ImageView mEmptyImage;
    private TextView mEmptyTitle;
    private TextView mEmptyButton;
    //错误布局中的控件
    private ImageView mErrorImage;
    private TextView mErrorText;
    private Button mErrorButton;

    private Context mContext;
    //三个状态的视图
    private View mLoadView;
    private View mEmptyView;
    private View mErrorView;
    //根布局
    private View rootView;

    private List<View> mViewList;

    /**
     * Takes the builder's views as they are; the three state views must be non-null, which the
     * builder's constructors arrange by inflating defaults.
     */
    private LoadPageView(Build builder) {
        this.mContext = builder.activity;
        this.mLoadView = builder.loadView;
        this.mEmptyView = builder.emptyView;
        this.mErrorView = builder.errorView;
        this.mViewList = builder.viewList;
        initRootView();
    }

    /**
     * The three views are stacked in one FrameLayout, all hidden and the root hidden too, so
     * nothing shows until setLoadState is called.
     */
    private void initRootView() {
        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.addView(mLoadView);
        frameLayout.addView(mErrorView);
        frameLayout.addView(mEmptyView);
        mLoadView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        rootView = frameLayout;
        rootView.setVisibility(View.GONE);
        // 拦截点击，避免穿透到下层视图
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        mLoadView.setOnClickListener(listener);
        mErrorView.setOnClickListener(listener);
        mEmptyView.setOnClickListener(listener);
        // The overlay's top padding becomes the summed measured height of every registered view,
        // taken at the first global layout of the first one; e.g. a 56 px toolbar and a 48 px tab
        // strip give 104 px, leaving them uncovered. The listener removes itself after that one
        // pass, so later height changes are not followed.
        if (mViewList.size() > 0) {
            final View view = mViewList.get(0);
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = 0;
                    for (View view : mViewList) {
                        // Measured heights exclude margins, so margins around the registered views
                        // are not added to the padding.
                        height += view.getMeasuredHeight();
                    }
                    rootView.setPadding(0, height, 0, 0);
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        // These ids come from the default layouts; a replacement layout without them leaves the
        // field null, which the image and text setters check for, while the two button setters
        // require the view to exist.
        mEmptyImage = mEmptyView.findViewById(R.id.iv_empty);
        mEmptyTitle = mEmptyView.findViewById(R.id.tv_empty_desc);
        mEmptyButton = mEmptyView.findViewById(R.id.tv_empty_btn);

        mErrorImage = mErrorView.findViewById(R.id.iv_page_error);
        mErrorText = mErrorView.findViewById(R.id.tv_page_error);
        mErrorButton = mErrorView.findViewById(R.id.btn_page_error);
    }

    public enum LoadState {
        LOADING,
        EMPTY,
        ERROR,
        SUCCESS
    }

    public View getLoadView() {
        return mLoadView;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    public View getErrorView() {
        return mErrorView;
    }

    /**
     * The drawable and bitmap forms pass null through, which clears the image.
     */
    public LoadPageView setEmptyViewImg(Drawable drawable) {
        if (mEmptyImage != null) {
            mEmptyImage.setImageDrawable(drawable);
        }
        return this;
    }

    public LoadPageView setEmptyViewImg(Bitmap bitmap) {
        if (mEmptyImage != null) {
            mEmptyImage.setImageBitmap(bitmap);
        }
        return this;
    }

    /**
     * Ids of 0 or below are ignored, leaving the current image; the same check guards the other
     * resource-id setters.
     */
    public LoadPageView setEmptyViewImg(@DrawableRes int resId) {
        if (resId > 0) {
            if (mEmptyImage != null) {
                mEmptyImage.setImageResource(resId);
            }
        }
        return this;
    }

    public LoadPageView setEmptyViewText(CharSequence title) {
        if (mEmptyTitle != null) {
            mEmptyTitle.setText(title);
        }
        return this;
    }

    public LoadPageView setEmptyButton(CharSequence s, View.OnClickListener listener) {
        // Null or empty text hides the button, though the listener is still attached.
        mEmptyButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        mEmptyButton.setText(s);
        mEmptyButton.setOnClickListener(listener);
        return this;
    }

    public LoadPageView setEmptyViewText(@StringRes int titleResId) {
        if (titleResId > 0) {
            if (mEmptyTitle != null) {
                mEmptyTitle.setText(titleResId);
            }
        }
        return this;
    }

    public LoadPageView setErrorViewImg(Drawable drawable) {
        if (mErrorImage != null) {
            mErrorImage.setImageDrawable(drawable);
        }
        return this;
    }

    public LoadPageView setErrorViewImg(Bitmap bitmap) {
        if (mErrorImage != null) {
            mErrorImage.setImageBitmap(bitmap);
        }
        return this;
    }

    public LoadPageView setErrorViewImg(@DrawableRes int resId) {
        if (resId > 0) {
            if (mErrorImage != null) {
                mErrorImage.setImageResource(resId);
            }
        }
        return this;
    }

    public LoadPageView setErrorViewText(CharSequence text) {
        if (mErrorText != null) {
            mErrorText.setText(text);
        }
        return this;
    }

    public LoadPageView setErrorViewText(@StringRes int resId) {
        if (resId > 0) {
            if (mErrorText != null) {
                mErrorText.setText(resId);
            }
        }
        return this;
    }

    public LoadPageView setErrorButtonClickListener(View.OnClickListener l) {
        // Setting a listener is what makes the error button visible.
        mErrorButton.setVisibility(View.VISIBLE);
        mErrorButton.setOnClickListener(l);
        return this;
    }

    public void setLoadState(LoadState state) {
        // Every state view is hidden first, so at most one is visible afterwards; SUCCESS then
        // hides the whole overlay and leaves all three GONE.
        if (mErrorView.getVisibility() == View.VISIBLE)
            mErrorView.setVisibility(View.GONE);
        if (mLoadView.getVisibility() == View.VISIBLE)
            mLoadView.setVisibility(View.GONE);
        if (mEmptyView.getVisibility() == View.VISIBLE)
            mEmptyView.setVisibility(View.GONE);
        switch (state) {
            case LOADING:
                rootView.setVisibility(View.VISIBLE);
                mLoadView.setVisibility(View.VISIBLE);
                break;
            case EMPTY:
                rootView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                rootView.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                rootView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Both constructors inflate the three default layouts, and the view setters replace them; a
     * resource id of 0 or a null view keeps whatever was set before.
     */
    public static final class Build {
        Activity activity;
        View loadView;
        View errorView;
        View emptyView;
        List<View> viewList;
        private LayoutInflater inflater;
        private ViewGroup parent;

        public Build loadView(@LayoutRes int resId) {
            if (resId > 0) {
                // Inflating with a null parent drops the layout_ attributes on the layout's root;
                // the view gets the FrameLayout's default params when added.
                this.loadView = inflater.inflate(resId, null);
            }
            return this;
        }

        public Build loadView(View view) {
            if (view != null) {
                this.loadView = view;
            }
            return this;
        }

        public Build emptyView(@LayoutRes int resId) {
            if (resId > 0) {
                this.emptyView = inflater.inflate(resId, null);
            }
            return this;
        }

        public Build emptyView(View view) {
            if (view != null) {
                this.emptyView = view;
            }
            return this;
        }

        public Build errorView(@LayoutRes int resId) {
            if (resId > 0) {
                this.errorView = inflater.inflate(resId, null);
            }
            return this;
        }

        public Build errorView(View view) {
            if (view != null) {
                this.errorView = view;
            }
            return this;
        }

        public Build view(View view) {
            // The first registered view is the one whose layout triggers the padding pass; the
            // order of the others does not matter.
            viewList.add(view);
            return this;
        }

        public Build(Activity activity) {
            // The activity serves as the inflation context and is where build() adds the overlay
            // when no container was given.
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            viewList = new ArrayList<>();
            loadView(R.layout.layout_page_load)
                    .emptyView(R.layout.layout_emptyview)
                    .errorView(R.layout.layout_page_error);
        }

        public Build(ViewGroup parentView) {
            // The container's context must be an Activity, otherwise this cast throws
            // ClassCastException.
            activity = (Activity) parentView.getContext();
            this.parent = parentView;
            inflater = LayoutInflater.from(activity);
            viewList = new ArrayList<>();
            loadView(R.layout.layout_page_load)
                    .emptyView(R.layout.layout_emptyview)
                    .errorView(R.layout.layout_page_error);
        }

        /**
         * Creates and attaches the overlay. It goes into the parent if one was given, otherwise on
         * top of the activity content, at match_parent size in both cases. The builder's state
         * views become the overlay's own, so one builder builds one overlay.
         */
        public LoadPageView build() {
            LoadPageView build = new LoadPageView(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (parent != null) {
                parent.addView(build.rootView, params);
            } else {
                activity.addContentView(build.rootView, params);
            }
            return build;
        }
    }
}
