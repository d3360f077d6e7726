/*
 * Computes and creates the app's working directories under one files root, held in a lazily
 * created singleton. initDirs picks the root: the external app files directory when external
 * storage is mounted, otherwise internal files, each with an AppInnerFiles subfolder. It then
 * fills every path field and creates each directory, printing and ignoring any creation error.
 * Getters call initDirs while their field is unset and recreate their directory if it has since
 * been removed. Every path ends in '/', so callers append file names directly.
 */
package app.util2;

import android.os.Environment;

import app.startup.device.AppConfig;

import java.io.File;

public class StorageDirs {
    public static StorageDirs instance;

    public String rootDir;
    public String filesDir;
    public String tempDir;
    public String worksDir;
    public String projectDir;
    public String imagesDir;
    public String videosDir;
    public String musicsDir;
    public String configDir;
    public String dcimDir;

    public static StorageDirs getInstance() {
        if (instance == null) {
            synchronized (StorageDirs.class) {
                if (instance == null) {
                    instance = new StorageDirs();
                }
            }
        }
        return instance;
    }

    public String getImagesDir() {
        // initDirs sets every field, so the first getter call initializes all paths at once.
        if (imagesDir == null || imagesDir.equals("")) {
            initDirs();
        }
        try {
            File dir = new File(imagesDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagesDir;
    }

    public String getConfigDir() {
        if (configDir == null || configDir.equals("")) {
            initDirs();
        }
        try {
            File dir = new File(configDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configDir;
    }

    /**
     * AppConfig.context must be set before this runs; it is used without a null check.
     */
    public synchronized void initDirs() {
        File externalFilesDir = AppConfig.context.getExternalFilesDir("");
        boolean sdcardMounted = (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) && externalFilesDir != null;
        // rootDir and dcimDir always come from the shared external storage root, whether or not it
        // is mounted, unlike filesDir.
        File rootFile = Environment.getExternalStorageDirectory();
        rootDir = rootFile.getAbsolutePath() + "/";
        // Mounted example: <external files dir>/AppInnerFiles/. Otherwise it is <internal files
        // dir>/AppInnerFiles/.
        filesDir = sdcardMounted
                ? AppConfig.context.getExternalFilesDir("").getAbsolutePath() + File.separator + "AppInnerFiles"
                        + File.separator
                : AppConfig.context.getFilesDir().getAbsolutePath() + File.separator + "AppInnerFiles"
                        + File.separator;

        // 临时文件
        tempDir = filesDir + ".temp/";

        File _tempDirFile = new File(tempDir);
        try {
            if (!_tempDirFile.exists()) {
                _tempDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 工程目录
        worksDir = filesDir + ".works/";

        File _workDirFile = new File(worksDir);
        try {
            if (!_workDirFile.exists()) {
                _workDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //配置数据缓存目录
        configDir = filesDir + ".works/config/";
        File _configDirFile = new File(configDir);
        try {
            if (!_configDirFile.exists()) {
                _configDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 草稿工程文件
        projectDir = filesDir + ".works/project/";
        File _projectDirFile = new File(projectDir);
        try {
            if (!_projectDirFile.exists()) {
                _projectDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 图片缓存目录
        imagesDir = filesDir + ".works/images/";
        File _imagesDirFile = new File(imagesDir);
        try {
            if (!_imagesDirFile.exists()) {
                _imagesDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 音乐缓存目录
        musicsDir = filesDir + ".works/musics/";
        File _musicsDirFile = new File(musicsDir);
        try {
            if (!_musicsDirFile.exists()) {
                _musicsDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 视频缓存目录
        videosDir = filesDir + ".works/videos/";
        File _videosDirFile = new File(videosDir);
        try {
            if (!_videosDirFile.exists()) {
                _videosDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // DCIM 目录
        dcimDir = rootFile.toString() + "/DCIM/UniDream/";
        File dcimDirFile = new File(dcimDir);
        try {
            if (!dcimDirFile.exists()) {
                dcimDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
