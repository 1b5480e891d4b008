/*
 * Builds and caches Retrofit services over one shared OkHttp setup. The first getService call
 * creates the singleton. Its constructor configures a builder with a 100 MiB disk cache, a logging
 * interceptor, a header interceptor and a network cache interceptor. Each new service class then
 * gets a client built from that builder and a base URL chosen from requestName. Services are
 * stored per class and returned from the map on later calls.
 */
package com.quamevio.dair.net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quamevio.dair.BuildConfig;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.utils.ApplicationUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {
    private static final long TIMEOUT = 20000L;
    /**
     * Maps each interface class to its created service; it is filled only inside getService.
     */
    private final Map<Class, Object> mServiceMap;
    private static HttpManager sHttpManager;
    private static Retrofit mRetrofit;
    private static OkHttpClient.Builder mBuilder;
    private static String BASE_URL;
    /**
     * The last class passed to getService; getBaseUrl compares it to pick the host, so it must be
     * set before Retrofit is built.
     */
    public static String requestName;

    /**
     * Dereferences MyApplication.appContext for the cache directory, so it can only run once that
     * context is set; the cache size works out to 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private HttpManager() {
        //设置缓存路径
        File httpCacheDirectory = new File(MyApplication.appContext.getCacheDir(), "DAirCache");
        //设置缓存大小
        int cacheSize = 100 * 1024 * 1024;
        //创建缓存对象
        Cache cache = new Cache(httpCacheDirectory, cacheSize);
        //创建日志拦截器
        MyHttpLoggingInterceptor interceptor = new MyHttpLoggingInterceptor(new MyHttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // The message is parsed as properties text, so a line such as "a=b" becomes a key
                // and a value, and the log shows the resulting map rather than the raw lines.
                try {
                    StringReader strReader = new StringReader(message);
                    Properties properties = new Properties();
                    properties.load(strReader);
                    Log.i("onSuccess", "******OkHttp拦截日志******" + properties.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        //是否是Debug模式
        if (BuildConfig.DEBUG) {
            //拦截内容：请求体+响应体+头部信息
            interceptor.setLevel(MyHttpLoggingInterceptor.Level.BODY);
        } else {
            //不输出日志
            interceptor.setLevel(MyHttpLoggingInterceptor.Level.NONE);
        }
        //添加头部信息
        Interceptor headInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Headers are read on every request, so a new access token or app version is sent
                // on the next call without rebuilding the client.
                Request mRequest = chain.request().newBuilder()
                        .addHeader("osPlatform", "Android")
                        .addHeader("version", ApplicationUtil.getAppVersionName(MyApplication.appContext))
                        .addHeader("Authorization", SPEngine.getSPEngine().getUserInfo().getAccess_token())
                        .addHeader("phone_version", Build.MODEL + "/" + Build.VERSION.RELEASE)
                        .build();
                return chain.proceed(mRequest);
            }
        };
        //创建okhttp工具
        mBuilder = new OkHttpClient.Builder();
        /**
         * 设置超时时间
         */
        mBuilder.readTimeout(10, TimeUnit.SECONDS);
        // Reads and writes each time out after 10 s, while the connect limit comes from TIMEOUT,
        // which is 20000 ms or 20 s.
        mBuilder.writeTimeout(10, TimeUnit.SECONDS);
        mBuilder.connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS);
        mBuilder.cache(cache);        //设置缓存
        // Application interceptors run in the order they are added, so the header interceptor
        // receives the request only after the logging one has passed it on. The cache interceptor
        // is a network interceptor and rewrites responses before the cache stores them.
        mBuilder.addInterceptor(interceptor);
        mBuilder.addInterceptor(headInterceptor);
        //设置缓存
        mBuilder.addNetworkInterceptor(new CacheInterceptor());
        mServiceMap = new HashMap<>();
    }

    /**
     * Sets requestName first because getBaseUrl reads it. The singleton is created under a lock
     * with a second null check, so two threads entering together build it only once. A hit in
     * mServiceMap returns the stored service. Otherwise a fresh client and Retrofit are built, so
     * AirRequest and JavaRequest each get their own client and base URL.
     */
    public static <T> T getService(Class<T> clazz) {

        requestName = clazz.getName();

        if (sHttpManager == null) {
            synchronized (HttpManager.class) {
                if (sHttpManager == null) {
                    sHttpManager = new HttpManager();
                }
            }
        }
        //已创建过的服务直接复用
        if (sHttpManager.mServiceMap.containsKey(clazz) && sHttpManager.mServiceMap.get(clazz) != null) {
            // The unchecked cast holds because each value in the map was created by
            // Retrofit.create with the same class as its key.
            return (T) sHttpManager.mServiceMap.get(clazz);
        }

        mRetrofit = new Retrofit.Builder()
                .client(mBuilder.build())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(getBaseUrl())
                .build();

        T service = mRetrofit.create(clazz);
        sHttpManager.mServiceMap.put(clazz, service);
        return service;
    }

    /**
     * 获取带有拦截器配置的OkHttpClient
     */
    public static OkHttpClient getHttpClient() {
        return mBuilder.build();
    }


    //获取gson
    private static Gson getGson() {
        return new GsonBuilder().create();
    }

    //获取BaseUrl
    private static String getBaseUrl() {
        // Each host can be overridden by a system property, with a built-in default otherwise;
        // AirRequest goes to one host and every other interface class goes to the other.
        if (requestName.equals(AirRequest.class.getName())) {
            BASE_URL = System.getProperty("dair.air.url", "https://203.0.113.10:8812/Api/Index/");
        } else {
            BASE_URL = System.getProperty("dair.java.url", "https://api.example/app-api/");
        }
        return BASE_URL;
    }

    private class CacheInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            String cacheControl = request.cacheControl().toString();//得到缓存策略
            int maxAge = 0;
            return TextUtils.isEmpty(cacheControl) ?
                    response.newBuilder()
                            .removeHeader("Pragma")
                            .header("Cache-Control", "public, max-age=" + maxAge)
                            .build() :
                    response.newBuilder()
                            .header("Cache-Control", cacheControl)
                            .removeHeader("Pragma")
                            .build();
        }
    }
}
