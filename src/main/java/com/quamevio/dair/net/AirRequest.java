/*
 * Retrofit interface for the album, collection, home page, section list, banner and version
 * endpoints. Every call is a GET that returns an RxJava2 Observable, and Gson parses the reply
 * into the matching entity. Paths are relative, so HttpManager resolves them against the base URL
 * it picks when this interface is requested. Page and count are sent as strings in the query.
 */
package com.quamevio.dair.net;

import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.BannerEntity;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.CollectionEntity;
import com.quamevio.dair.entity.HomeAlbumEntity;
import com.quamevio.dair.entity.HomeScreenEntity;
import com.quamevio.dair.entity.ScreenListEntity;
import com.quamevio.dair.entity.VersionEntity;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Obtained through HttpManager.getService, which keeps one instance in its service map after the
 * first request and hands it out on later calls.
 */
public interface AirRequest {

    //专辑详情
    @GET("album_detail")
    Observable<AlbumDetailEntity> getAlbumDetail(@Query("album_id") String albumId, @Query("type") String type);

    //取消收藏专辑
    @GET("del_album_collect")
    Observable<BaseEntity> delAlbumCollect(@Query("album_id") String albumId);

    //收藏专辑
    @GET("add_album_collect")
    Observable<BaseEntity> addAlbumCollect(@Query("album_id") String albumId);

    //免费专辑详情
    @GET("free_music")
    Observable<AlbumDetailEntity> getFreeMusic(@Query("type") String type);

    //首页排排站（上方列表）
    @GET("home_scene")
    Observable<HomeScreenEntity> getHomeScreen();

    //根据排排站查询列表结果
    @GET("home_album")
    Observable<HomeAlbumEntity> getHomeAlbum(@Query("scene_id") String sceneId, @Query("page") String page, @Query("count") String count);

    //收藏（我的）
    @GET("collect_list")
    Observable<CollectionEntity> getCollectionList(@Query("page") String page, @Query("count") String count);

    //获取所有Air飞天排排站
    //传入参数：type(0:空气之王 1:气质之妃 2:所有)
    @GET("scene_list")
    Observable<ScreenListEntity> getScreenList(@Query("type") String type, @Query("thumb_version") String thumbVersion);

    //首页Banner
    @GET("home_banner")
    Observable<BannerEntity> getBannerList();


    /**
     * Update check; the type sent here is the same value the reply's VersionEntity type field is
     * compared against on the app side.
     */
    @GET("version")
    Observable<VersionEntity> getVersionEntity(@Query("type") String type);

}
