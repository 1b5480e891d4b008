/*
 * Settings screen for the connected device: it shows the device's label, and lets the user
 * disconnect, reset stored settings, open two web pages, rate the app in a market app or open the
 * about screen. Every tap goes through onClick. Cases that act directly or start their own screen
 * leave the local Intent null. The web and about cases only build an Intent, which the shared
 * startActivity at the end launches. onResume rebuilds the label each time the screen comes back,
 * so a name edited in RemarkActivity shows at once.
 */
package com.quamevio.dair;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamevio.dair.activity.AboutActivity;
import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.activity.WebActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.DialogCallBack;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.utils.SystemUtil;
import com.quamevio.dair.utils.ToastUtil;

import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	// 断开D.Air连接
	private TextView tv_disconnect_bluetooth;
	// 重置App
	private TextView tv_reset;
	// 常见问题
	private TextView tv_wenti;
	// 意见反馈
	private TextView tv_feedback;
	// 给我们评价
	private TextView tv_pingjia;
	// 关于-版本号等
	private TextView tv_about;

	private RelativeLayout rl_remark;

	private TextView tv_remark;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_setting);
		tv_disconnect_bluetooth = $(R.id.tv_disconnect_bluetooth);
		tv_reset = $(R.id.tv_reset);
		tv_wenti = $(R.id.tv_wenti);
		tv_feedback = $(R.id.tv_feedback);
		tv_pingjia = $(R.id.tv_pingjia);
		tv_about = $(R.id.tv_about);
		rl_remark = $(R.id.rl_remark);
		// tv_remark is looked up inside rl_remark, so the layout must nest it in that row;
		// otherwise it is null and onResume's setText throws.
		tv_remark = rl_remark.findViewById(R.id.tv_remark);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void bindEvent() {
		tv_disconnect_bluetooth.setOnClickListener(this);
		tv_reset.setOnClickListener(this);
		tv_wenti.setOnClickListener(this);
		tv_feedback.setOnClickListener(this);
		tv_pingjia.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		rl_remark.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The remark is stored under the current device address, so each device keeps its own
		// label; when none is stored (null or empty), the advertised device name is shown instead.
		String remark = SPEngine.getSPEngine().getValue(
				MyApplication.appContext.mDeviceAddress);
		if (TextUtils.isEmpty(remark)) {
			tv_remark.setText(MyApplication.appContext.mDeviceName);
		} else {
			tv_remark.setText(remark);
		}
	}

	@Override
	public void onClick(View v) {
		// Only cases that build an Intent here set this; a non-null value is launched once, after
		// the switch.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rl_remark:
			startActivity(new Intent(SettingActivity.this, RemarkActivity.class));
			break;
		// 断开D.Air连接
		case R.id.tv_disconnect_bluetooth:
			IDialog.getInstance().showChooseDialog(this, "", "确认断开D.Air连接?",
					new DialogCallBack() {

						@Override
						public void onClick(int what) {
							// Only the positive button disconnects; any other button value leaves
							// the connection untouched.
							if (what == DialogInterface.BUTTON_POSITIVE) {
								MyApplication.appContext.mConnected = false;
								// When no service instance exists, nothing is closed and no scan
								// screen starts, but the connected flag is still cleared and all
								// activities are still finished.
								if (BluetoothLeService.getInstance() != null) {
									BluetoothLeService.getInstance().close();
									stopService(new Intent(SettingActivity.this,
											BluetoothLeService.class));
										SystemUtil.restartBluetooth(getApplicationContext());
										Intent intent = new Intent(SettingActivity.this,
												ScanDeviceActivity.class);
										intent.putExtra("state", ScanDeviceActivity.STATE_DISCONNECT);
										startActivity(intent);
								}
								// Runs after the scan screen has been started with the disconnect
								// state, and closes every tracked activity, this one included.
								ActivityTack.getInstanse().finishAll();
							}
						}
					});
			break;
		// 重置App
		case R.id.tv_reset:
			// Runs without a confirmation dialog, and the screen stays open; the label shown is
			// only rebuilt when onResume runs again.
			SPEngine.getSPEngine().reset();

			ToastUtil.showToastShort(this, "重置成功");
			break;
		// 常见问题
		case R.id.tv_wenti:
			intent = new Intent(this, WebActivity.class);
			intent.putExtra(WebActivity.EXTRA_TITLE, "常见问题");
			intent.setData(Uri.parse("http://app.example/index.php/Web/qlist"));
			break;
		// 意见反馈
		case R.id.tv_feedback:
			intent = new Intent(this, WebActivity.class);
			intent.putExtra(WebActivity.EXTRA_TITLE, "意见反馈");
			intent.setData(Uri.parse("http://app.example/index.php/Web/opinion"));
			break;
		// 给我们评价
		case R.id.tv_pingjia:
			try {
				Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
				Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
				// Asks the package manager which apps can handle the market link; starting the
				// Intent with no handler would throw, so an empty or null list shows a toast
				// instead.
				List<ResolveInfo> lisSupportMarkets = getPackageManager().queryIntentActivities(intentMarket, PackageManager.GET_INTENT_FILTERS);
				if(null != lisSupportMarkets && lisSupportMarkets.size() > 0)
				{
					startActivity(intentMarket);
				} else
				{
					ToastUtil.showToastShort(SettingActivity.this,"亲，您未安装任何应用市场！");
				}
			} catch (Exception e) {
			}
			break;
		// 关于-版本号等
		case R.id.tv_about:
			intent = new Intent(SettingActivity.this, AboutActivity.class);
			break;

		}
		// Shared launch for the web-page and about cases, which build the Intent without starting
		// it.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
