/*
 * Reports the download state of a named entry under a fixed folder on external storage. It returns
 * 1 if the path is missing. Otherwise it lists the folder's top-level names through getFiles and
 * decides by whether the name and a "<name>.tmp" companion appear.
 */
package com.quamevio.dair.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * @param folderName  要检测的歌曲名称
     * @return 0表示完全下载  1表示未下载  2表示未下载完成   3表示出错
     */
    public static int isFolderExist(String folderName) throws IOException {

        int flage;
        // The root is the external storage directory, so the result depends on that storage being
        // present.
        String musicFolder = Environment.getExternalStorageDirectory().getPath() + "/BaijianFolder/";

        File f = new File(musicFolder + folderName);
        // The path is missing, so the result is 1, "not downloaded".
        if (!f.exists()) {
            //说明压根就没有创建过
            flage = 1;
        } else {

            //检测目录下的文件名，如果有folderName说明下载了
            List<String> files = getFiles(musicFolder);
            // For example, "song" present and "song.tmp" absent gives 0. Whenever "song.tmp" is
            // present the result is 2, and all other cases give 3.
            if (files.contains(folderName) && !files.contains(folderName + ".tmp")) {
                //找到文件并且没有找到临时文件则说明下载完成
                flage = 0;
            } else if (files.contains(folderName + ".tmp") && files.contains(folderName + ".tmp")) {
                //找到文件与临时文件说明未下载完成
                flage = 2;
            } else {
                //其他情况则是出错
                flage = 3;
            }

        }

        return flage;
    }

    /**
     * @param musicFolder 下载歌曲的路径
     * @return 返回该目录下的所有文件
     */
    public static List<String> getFiles(String musicFolder) {

        List<String> lists = new ArrayList<>();

        File file = new File(musicFolder);
        // listFiles returns null when the path is not a directory or cannot be read. That gives an
        // empty list.
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files) {
                lists.add(f.getName());
            }

        return lists;
    }

}
