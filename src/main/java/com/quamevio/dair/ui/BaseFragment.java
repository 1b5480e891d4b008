/*
 * The EventBus registration runs from onCreate to onDestroy, longer than the view lives, so an
 * event may arrive while view still points to a destroyed layout. The base class also owns at most
 * one progress dialog, which the two helpers show and drop and which is dismissed on destroy.
 */
package com.quamevio.dair.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.EventEntity;

import de.greenrobot.event.EventBus;
import io.reactivex.disposables.Disposable;

/**
 * Base for the fragments: onCreateView inflates getLayoutId(), then runs initView, initData and
 * initEvent in that order. Every fragment is registered on EventBus while it exists.
 */
public abstract class BaseFragment extends Fragment {

    protected View view;

    private Dialog progressDialog;

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    protected abstract void initData();

    protected void initEvent() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // de.greenrobot EventBus refuses to register an object that has no onEvent method; the
        // empty onEventMainThread below gives every subclass one.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        view = inflater.inflate(getLayoutId(), container, false);
        // initView runs before initData, so data loading may use the views bound there.
        initView(view);
        initData();
        initEvent();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        dismissProgressDialog();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(View view, int viewId) {
        return (T) view.findViewById(viewId);
    }

    /**
     * 显示加载框
     */
    public void showProgressDialog(String msg) {
        // While a dialog is showing, a second call keeps that dialog and ignores the new message.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = IDialog.getInstance().showProgressDialog(getActivity(), msg);
        }
    }

    /**
     * 取消加载框
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Cleared so the next show creates a new dialog.
            progressDialog = null;
        }
    }

    /**
     * 取消网络请求
     */
    protected void closeDisposable(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * EventBus 事件，子类按需重写
     */
    public void onEventMainThread(EventEntity event) {
    }
}
