/*
 * Builds the settings screen and runs its account and device actions, switching layouts by the
 * application-wide device type (1 uses BluetoothLeService, 2 uses MusicBleService, any other value
 * hides the device controls) and by the login flag. initView caches views, reads the stored user
 * info and login state, and picks which buttons and rows are visible. initData and
 * onEventMainThread then fill the name and avatar from that cached user info, and onResume
 * re-reads the device name and location. Clicks open other screens or show confirm dialogs whose
 * callbacks do the logout, disconnect or reset.
 */
package com.quamevio.dair.ui.setting;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.AboutActivity;
import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.LocationActivity;
import com.quamevio.dair.activity.RemarkActivity;
import com.quamevio.dair.activity.WebActivity;
import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.data.MusicDAirData;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.DialogCallBack;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.service.MusicBleService;
import com.quamevio.dair.ui.BaseFragment;
import com.quamevio.dair.ui.collect.CollectActivity;
import com.quamevio.dair.ui.login.LoginActivity;
import com.quamevio.dair.utils.SystemUtil;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.view.SwitchButton;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

	private TextView mTv_name;
	private TextView mTv_current_location;
	private Dialog mDialog;
	private ImageView mIv_head;
	/**
	 * Read once in initView; initData and the "phone_number" event handler both read from this
	 * same object, so initView must run before either.
	 */
	private SPEngine.UserInfo userInfo;
	private Button btn_long_login_out;
	private Button btn_disconnect;
	private Button btn_login_out;
	private Button btn_long_disconnect;
	private LinearLayout Ll_login_commect;
	private SwitchButton sb_re_connect;
	private TextView mTv_new_name;
	private TextView tv_version;
	private TextView tv_defaultSet;
	private RelativeLayout rl_Version;
	/**
	 * Cached in initView and not refreshed; it decides the layout, the name text, where the info
	 * row leads, and whether the long logout button reappears after a disconnect.
	 */
	private boolean isLogin;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_new_setting;
	}

	@Override
	protected void initView(View rootView) {

		mTv_name = rootView.findViewById(R.id.tv_name);
		mTv_new_name = rootView.findViewById(R.id.tv_new_name);
		mTv_current_location = rootView.findViewById(R.id.tv_current_location);
		mIv_head = rootView.findViewById(R.id.iv_head);
		btn_long_login_out = rootView.findViewById(R.id.btn_long_login_out);
		btn_login_out = rootView.findViewById(R.id.btn_login_out);
		btn_disconnect = rootView.findViewById(R.id.btn_disconnect);
		Ll_login_commect = rootView.findViewById(R.id.ll_login_commect);
		tv_defaultSet = rootView.findViewById(R.id.tv_defaultSet);
		rl_Version = rootView.findViewById(R.id.rl_Version);
		tv_version = rootView.findViewById(R.id.tv_version);
		sb_re_connect = rootView.findViewById(R.id.sb_re_connect);
		btn_long_disconnect = rootView.findViewById(R.id.btn_long_disconnect);
		userInfo = SPEngine.getSPEngine().getUserInfo();
		isLogin = userInfo.isLogin();

		// For device types 1 and 2 the final state comes from the inner branch. Logged in shows
		// the login/connect group; logged out shows only the long disconnect button. The
		// reset-defaults entry is visible in both cases.
		if(MyApplication.appContext.appType == 2  || MyApplication.appContext.appType == 1){

			btn_long_login_out.setVisibility(View.GONE);
			Ll_login_commect.setVisibility(View.VISIBLE);
			tv_defaultSet.setVisibility(View.VISIBLE);
			if(!isLogin){
				btn_long_disconnect.setVisibility(View.VISIBLE);
				btn_long_login_out.setVisibility(View.GONE);
				Ll_login_commect.setVisibility(View.GONE);
			}else{
				btn_long_disconnect.setVisibility(View.GONE);
				btn_long_login_out.setVisibility(View.GONE);
				Ll_login_commect.setVisibility(View.VISIBLE);
			}
		}else{
			btn_long_login_out.setVisibility(View.VISIBLE);
			btn_long_disconnect.setVisibility(View.GONE);
			Ll_login_commect.setVisibility(View.GONE);
			tv_defaultSet.setVisibility(View.GONE);
			if(isLogin){
				btn_long_login_out.setVisibility(View.VISIBLE);
			}else{
				btn_long_login_out.setVisibility(View.GONE);
			}
		}

		// The version row is shown only for type 2, matching the version text that initData fills
		// from the stored music version code.
		if(MyApplication.appContext.appType == 2){
			rl_Version.setVisibility(View.VISIBLE);
		}else{
			rl_Version.setVisibility(View.GONE);
		}
		// The switch starts from the stored preference, and the listener in initEvent writes every
		// change back. The preference and the switch therefore stay equal while this screen is
		// open.
		boolean isDefaultConnection = SPEngine.getSPEngine().isDefaultConnection();
		if(isDefaultConnection){
			sb_re_connect.setToggleOn();
		}else{
			sb_re_connect.setToggleOff();
		}
	}

	@Override
	protected void initData() {

		// Logged in shows the nickname, falling back to the phone number when the nickname is
		// empty. Logged out shows a tap-to-login prompt instead.
		if(isLogin){
			if (!TextUtils.isEmpty(userInfo.getNick_name())) {
				mTv_name.setText(userInfo.getNick_name());
			} else {
				mTv_name.setText(userInfo.getPhone());
			}
		}else{
			mTv_name.setText("点击登录");
		}

		mTv_current_location.setText(SPEngine.getSPEngine().getCurrentLocation());
		// The same placeholder is used while loading and on error, and the image is cropped to a
		// circle.
		Glide.with(getContext()).load(userInfo.getAvatar_address())
				.placeholder(R.mipmap.image_moren_shezhitouxiang)
				.bitmapTransform(new CropCircleTransformation(getContext()))
				.error(R.mipmap.image_moren_shezhitouxiang).into(mIv_head);

		tv_version.setText(SPEngine.getSPEngine().getMusicVersionCode());
	}

	@Override
	protected void initEvent() {
		view.findViewById(R.id.iv_back).setOnClickListener(this);
		view.findViewById(R.id.rl_location).setOnClickListener(this);
		view.findViewById(R.id.tv_defaultSet).setOnClickListener(this);
		view.findViewById(R.id.tv_question).setOnClickListener(this);
		view.findViewById(R.id.tv_feedback).setOnClickListener(this);
		view.findViewById(R.id.tv_evaluate).setOnClickListener(this);
		view.findViewById(R.id.tv_about).setOnClickListener(this);
		view.findViewById(R.id.rl_modify_name).setOnClickListener(this);
		view.findViewById(R.id.tv_yinpin).setOnClickListener(this);
		view.findViewById(R.id.rl_info).setOnClickListener(this);
		btn_long_login_out.setOnClickListener(this);
		btn_login_out.setOnClickListener(this);
		btn_disconnect.setOnClickListener(this);
		btn_long_disconnect.setOnClickListener(this);

		sb_re_connect.setOnToggleChanged(new SwitchButton.OnToggleChanged() {
			@Override
			public void onToggle(boolean on) {
				if(on){
					SPEngine.getSPEngine().setDefaultConnection(true);
				}else{
					SPEngine.getSPEngine().setDefaultConnection(false);
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads again on every resume, so a name or location changed in another activity shows on
		// return. A non-empty new device name wins; otherwise the stored device name is used.
		if(!TextUtils.isEmpty(SPEngine.getSPEngine().getNewDeviceName()) ){
			mTv_new_name.setText(SPEngine.getSPEngine().getNewDeviceName());
		}else{
			mTv_new_name.setText(SPEngine.getSPEngine().getDeviceName());
		}


		mTv_current_location.setText(SPEngine.getSPEngine().getCurrentLocation());
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			case R.id.rl_modify_name:
				intent = new Intent(getContext(), RemarkActivity.class);
				getContext().startActivity(intent);
				break;
			case R.id.rl_location:
				intent = new Intent(getContext(), LocationActivity.class);
				getContext().startActivity(intent);
				break;
			case R.id.btn_disconnect:
				disconnect();
				break;

			case R.id.tv_about:
				intent = new Intent(getContext(), AboutActivity.class);
				getContext().startActivity(intent);
				break;
			case R.id.tv_yinpin:
				intent = new Intent(getContext(), CollectActivity.class);
				getContext().startActivity(intent);
				break;
			case R.id.rl_info:
				// Logged in adds the account fragment over fl_container with a back-stack entry,
				// so Back removes it. Logged out opens LoginActivity and finishes the host
				// activity.
				if(isLogin){
					getActivity().getSupportFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.in_rigth, R.anim.out_rigth, R.anim.in_rigth, R.anim.out_rigth)
							.add(R.id.fl_container, new AccountSettingFragment())
							.addToBackStack(null).commit();
				}else{
					Intent loginIntent=new Intent();
					loginIntent.setClass(getActivity(), LoginActivity.class);
					startActivity(loginIntent);
					getActivity().finish();
				}

				break;
			case R.id.tv_question:
				intent = new Intent(getContext(), WebActivity.class);
				intent.putExtra(WebActivity.EXTRA_TITLE,"常见问题");
				intent.setData(Uri.parse("http://app.example/index.php/Web/qlist"));
				getContext().startActivity(intent);
				break;
			case R.id.tv_feedback:
				intent = new Intent(getContext(), WebActivity.class);
				intent.putExtra(WebActivity.EXTRA_TITLE,"意见反馈");
				intent.setData(Uri.parse("http://app.example/index.php/Web/opinion"));
				getContext().startActivity(intent);
				break;
			case R.id.tv_evaluate:
				try {
					// The market link is built from this app's package name. queryIntentActivities
					// checks that at least one installed app can handle it; when none can, a toast
					// is shown instead of starting an activity that would fail.
					Uri marketUri = Uri.parse("market://details?id=" + getContext().getPackageName());

					Intent marketIntent = new Intent(
							"android.intent.action.VIEW", marketUri);

					List<ResolveInfo> marketApps = getContext().getPackageManager()
							.queryIntentActivities(marketIntent, PackageManager.GET_INTENT_FILTERS);
					if ((marketApps != null) && (marketApps.size() > 0)) {
						getContext().startActivity(marketIntent);
					} else {
						ToastUtil.showToastShort(getContext(),
								"亲，您未安装任何应用市场！");
					}
				} catch (Exception e) {
				}
				break;
			case R.id.tv_defaultSet:
				// Only a YES answer continues. The device-reset flag is set for both device types
				// before the type-specific work, and any other type does nothing more.
				IDialog.getInstance().showChooseDialog(getActivity(), "","是否恢复默认设置", "取消", "确定", new DialogCallBack() {
					@Override
					public void onClick(int what) {
						if (what != IDialog.YES) return;
						SPEngine.getSPEngine().setDeviceReset(true);
						if(MyApplication.appContext.appType == 1){
							Log.i("mScreenListData","/air----");
							// reset() runs first, so the light position 4, seekbar 100 and mode
							// "4" written next are not wiped by it.
							SPEngine.getSPEngine().reset();
							ToastUtil.showToastShort(getActivity(),"重置成功");
							SPEngine.getSPEngine().setCurrentAirLightPosition(4);
							SPEngine.getSPEngine().setCurrentSeekbarPoint(100);
							SPEngine.getSPEngine().setCurrentWuhauMode("4"); //重置，初始化所有本地变量状态
						}else if(MyApplication.appContext.appType == 2){
							Log.i("mScreenListData","pro----");
							// The reset command is sent through the music service and an
							// "event_reset" is posted. The same defaults are then stored, with the
							// music light position instead of the air light one.
							MusicBleService.getInstance().sendAppCMD(MusicDAirData.getInstance().getResetCMD());
							EventBus.getDefault().post(new EventEntity("event_reset",null));
							SPEngine.getSPEngine().setCurrentMusicLightPosition(4);
							SPEngine.getSPEngine().setCurrentSeekbarPoint(100);
							SPEngine.getSPEngine().setCurrentWuhauMode("4"); //重置，初始化所有本地变量状态

						}

					}
				});
				break;
			case R.id.btn_long_login_out:
				exitLogout();
			break;
			case R.id.btn_login_out:
				exitLogout();
				break;

			case R.id.btn_long_disconnect:
				disconnect();
				break;
		}
	}



	/**
	 * Asks for confirmation. YES pauses playback only if a play service exists and is playing,
	 * clears the stored user info, finishes every tracked activity, opens LoginActivity and
	 * finishes the host.
	 */
	private void exitLogout() {
		// Kept in mDialog so the CANCEL branch can dismiss it.
		mDialog = IDialog.getInstance().showChooseDialog(getActivity(), null, "确定退出登录？", "取消", "确定", new DialogCallBack() {
			@Override
			public void onClick(int what) {
				switch (what) {
					case IDialog.YES:

						if (MyApplication.appContext.playService != null && MyApplication.appContext.playService.isPlaying()) {
							MyApplication.appContext.playService.pause();
						}
						SPEngine.getSPEngine().getUserInfo().clear();
						ActivityTack.getInstanse().finishAll();
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						getActivity().finish();
						break;
					case IDialog.CANCEL:
						mDialog.dismiss();
						break;
				}
			}
		});
	}

	/**
	 * The prompt text is chosen by device type and stays null for any type other than 1 or 2.
	 */
	private void disconnect() {

		String strMsg = null;
		if(MyApplication.appContext.appType == 1){
			strMsg = "确认要断开与D.Air的连接?";
		}else if(MyApplication.appContext.appType == 2){
			strMsg = "确认要断开与D.Air Pro的连接?";
		}
		IDialog.getInstance().showChooseDialog(getActivity(), null, strMsg, "取消", "确定", new DialogCallBack() {
			@Override
			public void onClick(int what) {
				switch (what) {
					case IDialog.YES:
						//中断蓝牙连接
						if(MyApplication.appContext.appType == 1){
							// Each branch acts only when its service instance exists. It closes
							// the connection and then stops the service component.
							if(BluetoothLeService.getInstance() != null){

								//断开连接之后，清空版本
								if(!TextUtils.isEmpty(AromaLampData.getInstance().getFwversion())){
									AromaLampData.getInstance().setFwversion(null);
								}
								BluetoothLeService.getInstance().close();
								getActivity().stopService(new Intent(getActivity(), BluetoothLeService.class));
							}
						}else if(MyApplication.appContext.appType == 2){
							if(MusicBleService.getInstance() != null){
								MusicBleService.getInstance().close();
								getActivity().stopService(new Intent(getActivity(), MusicBleService.class));
							}
						}
						// The Bluetooth restart, clearing the type and clearing the current device
						// run on every YES, even when no service instance was found.
						SystemUtil.restartBluetooth(getActivity().getApplicationContext());
						// Setting the type to 0 makes a later initView take the no-device layout
						// and gives a later disconnect prompt a null message.
						MyApplication.appContext.appType = 0;

						SPEngine.getSPEngine().setCurrentConnectionDevice(null);
						// These updates reproduce the layout initView builds for type 0, so the
						// screen matches a fresh start without being recreated.
						btn_long_login_out.setVisibility(isLogin ? View.VISIBLE : View.GONE);
						btn_long_disconnect.setVisibility(View.GONE);
						Ll_login_commect.setVisibility(View.GONE);
						tv_defaultSet.setVisibility(View.GONE);
						rl_Version.setVisibility(View.GONE);
						mTv_new_name.setText(" ");



						// The "disconnect" event is posted last, after all local state has been
						// cleared, so receivers see the cleared state.
						EventBus.getDefault().post(new EventEntity("disconnect",null));

						break;
					case IDialog.CANCEL:
						break;
				}
			}
		});
	}

	@Override
	public void onEventMainThread(EventEntity entity) {
		switch (entity.key){
			case "phone_number":
				// Refreshes only the name and avatar, using the nickname-or-phone rule from
				// initData; keys other than "phone_number" are ignored.
				mTv_name.setText(!TextUtils.isEmpty(userInfo.getNick_name()) ? userInfo.getNick_name() : userInfo.getPhone());
				Glide.with(getContext()).load(userInfo.getAvatar_address())
						.placeholder(R.mipmap.image_moren_shezhitouxiang)
						.bitmapTransform(new CropCircleTransformation(getContext()))
						.error(R.mipmap.image_moren_shezhitouxiang)
						.into(mIv_head);
				break;

		}


	}
}
