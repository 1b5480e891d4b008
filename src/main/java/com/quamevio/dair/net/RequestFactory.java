/*
 * Static entry points for every server call. Each public method takes one of two service
 * interfaces from HttpManager: air() for catalogue, collection and version calls, and java() for
 * account and payment calls. It builds any form map and hands the Observable to request together
 * with its REQ_ id. The returned Disposable is the caller's only way to cancel, and the callback
 * tells results apart by that id.
 */
package com.quamevio.dair.net;

import com.quamevio.dair.callBack.OnRequestCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * Every request runs on the io scheduler and reports on the main thread: the parsed entity goes to
 * callback.onSuccess with the request's id, any error to callback.onFail.
 */
public class RequestFactory {

    /**
     * These ids come back as the first argument of onSuccess, so one callback can serve several
     * requests; each must stay unique within this class.
     */
    public static final int REQ_BANNER = 100;
    public static final int REQ_HOME_SCREEN = 101;
    public static final int REQ_HOME_ALBUM = 102;
    public static final int REQ_SCREEN_LIST = 103;
    public static final int REQ_GET_CODE = 104;
    public static final int REQ_LOGIN_PHONE = 105;
    public static final int REQ_VERIFY_CODE = 106;
    public static final int REQ_COLLECTION_LIST = 108;
    public static final int REQ_ADD_COLLECT = 109;
    public static final int REQ_DEL_COLLECT = 110;
    public static final int REQ_BIND_THIRD = 111;
    public static final int REQ_CHANGE_PHONE = 112;
    public static final int REQ_FREE_MUSIC = 113;
    public static final int REQ_ALBUM_DETAIL = 114;
    public static final int REQ_VERSION = 115;
    public static final int REQ_LOGIN_THIRD = 116;
    public static final int REQ_SET_PASSWORD = 117;
    public static final int REQ_WX_PAY_BILL = 118;
    public static final int REQ_CHECK_WX_PAY = 119;

    /**
     * A service for the AirRequest interface, fetched from HttpManager on every call.
     */
    private static AirRequest air() {
        return HttpManager.getService(AirRequest.class);
    }

    private static JavaRequest java() {
        return HttpManager.getService(JavaRequest.class);
    }

    /**
     * Results arrive on the main thread, so the callback may touch views. An error from the
     * request goes to onFail rather than to RxJava's global error handler, and completion is not
     * reported. Disposing the returned handle stops both callbacks.
     */
    private static <T> Disposable request(Observable<T> observable, final int reqId, final OnRequestCallback callback) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T t) throws Exception {
                        callback.onSuccess(reqId, t);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onFail(throwable);
                    }
                });
    }

    //首页Banner
    public static Disposable getBannerList(OnRequestCallback callback) {
        return request(air().getBannerList(), REQ_BANNER, callback);
    }

    //首页排排站
    public static Disposable getHomeScreen(OnRequestCallback callback) {
        return request(air().getHomeScreen(), REQ_HOME_SCREEN, callback);
    }

    //根据排排站查询专辑
    public static Disposable getHomeAlbumList(String sceneId, String page, String count, OnRequestCallback callback) {
        // page and count are passed through as strings, with no check on their values.
        return request(air().getHomeAlbum(sceneId, page, count), REQ_HOME_ALBUM, callback);
    }

    //Air飞天排排站
    public static Disposable getScreenList(String type, OnRequestCallback callback) {
        // This method always passes null as the second argument.
        return request(air().getScreenList(type, null), REQ_SCREEN_LIST, callback);
    }

    //收藏列表
    public static Disposable getCollectionList(String page, String count, OnRequestCallback callback) {
        return request(air().getCollectionList(page, count), REQ_COLLECTION_LIST, callback);
    }

    //收藏专辑
    public static Disposable addAlbumCollect(String albumId, OnRequestCallback callback) {
        return request(air().addAlbumCollect(albumId), REQ_ADD_COLLECT, callback);
    }

    //取消收藏专辑
    public static Disposable delAlbumCollect(String albumId, OnRequestCallback callback) {
        // Add and delete report under separate ids, so a shared callback knows which of the two
        // finished.
        return request(air().delAlbumCollect(albumId), REQ_DEL_COLLECT, callback);
    }

    //免费专辑
    public static Disposable getFreeMusicList(String type, OnRequestCallback callback) {
        return request(air().getFreeMusic(type), REQ_FREE_MUSIC, callback);
    }

    //专辑详情
    public static Disposable getAlbumDetailList(String albumId, String type, OnRequestCallback callback) {
        return request(air().getAlbumDetail(albumId, type), REQ_ALBUM_DETAIL, callback);
    }

    //版本更新
    public static Disposable getVersion(String type, OnRequestCallback callback) {
        return request(air().getVersionEntity(type), REQ_VERSION, callback);
    }

    //获取验证码
    public static Disposable getCode(String type, String phone, OnRequestCallback callback) {
        // Delegates with a null areaCode.
        return getCode(type, phone, null, callback);
    }

    public static Disposable getCode(String type, String phone, String areaCode, OnRequestCallback callback) {
        return request(java().getCode(type, phone, areaCode), REQ_GET_CODE, callback);
    }

    //验证验证码
    public static Disposable verifyCode(String phone, String code, OnRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("code", code);
        // The map keys are sent as written, so they must match the server's field names.
        return request(java().verifyCode(map), REQ_VERIFY_CODE, callback);
    }

    //手机号登录
    public static Disposable loginByPhone(String phone, String password, OnRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", password);
        return request(java().loginByPhone(map), REQ_LOGIN_PHONE, callback);
    }

    //注册（isNotReg为false）或修改密码
    public static Disposable setPassword(String phone, String password, String sign, boolean isNotReg, OnRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", password);
        map.put("sign", sign);
        // isNotReg true calls setPassword and false calls registerPhone; both report under
        // REQ_SET_PASSWORD, so the callback cannot tell a registration from a password change by
        // id alone.
        return request(isNotReg ? java().setPassword(map) : java().registerPhone(map), REQ_SET_PASSWORD, callback);
    }

    //第三方登录 type: 1微信 2QQ
    public static Disposable loginByThirdPlatform(String sex, String openId, String avatar, String nickName,
                                                  String type, String unionId, OnRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("sex", sex);
        map.put("open_id", openId);
        map.put("avatar", avatar);
        map.put("nick_name", nickName);
        map.put("type", type);
        map.put("union_id", unionId);
        // The keys use snake_case, unlike the Java parameter names.
        return request(java().loginByThirdPlatform(map), REQ_LOGIN_THIRD, callback);
    }

    //绑定第三方 type: 1微信(open_id) 2QQ(qq_id)
    public static Disposable bindThirdPlatForm(String nickName, String avatar, String id, String type,
                                               String unionId, OnRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("nick_name", nickName);
        map.put("avatar", avatar);
        // The key for the id depends on type: "2" stores it as qq_id, and any other value,
        // including null, as open_id. For example, type "1" with id "abc" sends open_id=abc and
        // type=1.
        map.put("2".equals(type) ? "qq_id" : "open_id", id);
        map.put("type", type);
        map.put("union_id", unionId);
        return request(java().bindThirdPlatform(map), REQ_BIND_THIRD, callback);
    }

    //更改绑定手机
    public static Disposable changeNewPhone(String phone, String code, OnRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("code", code);
        return request(java().changeNewPhone(map), REQ_CHANGE_PHONE, callback);
    }

    //获取微信支付单
    public static Disposable getWxPayBill(String albumId, OnRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        // Only the album id is sent; the bill comes back in the result passed to onSuccess under
        // REQ_WX_PAY_BILL.
        map.put("album_id", albumId);
        return request(java().getWxPayBill(map), REQ_WX_PAY_BILL, callback);
    }

    //查询支付结果
    public static Disposable checkWxPayBill(String prePayNo, OnRequestCallback callback) {
        // Unlike the other java() calls, the pre-pay number is passed as a single argument rather
        // than in a map.
        return request(java().checkWxPayBill(prePayNo), REQ_CHECK_WX_PAY, callback);
    }
}
