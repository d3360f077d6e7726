/*
 * Groups album media into one folder entry with a cover (first image path and uri), a name, path,
 * id, type, a count and the list of items. The list is created eagerly but can be replaced or
 * nulled through setImages, and the add methods and getImages recreate it when it is null.
 * imageNum is a separate counter kept by setImageNum and addImageNum and is never derived from the
 * list size. The folder is parceled together with its items in one fixed field order.
 */
package com.prilaren.album.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder implements Parcelable {

    //展示的Cover
    private String firstImagePath;
    private String firstImageUri;
    private int id;
    private String name;
    private String path;
    private int imageNum;
    private List<AlbumMedia> images = new ArrayList<>();

    //0表示手机文件夹  1表示2合一模式 2表示视频 3表示图片
    public static final int FOLDER_PHONE = 0,
            FOLDER_ALL = 1,
            FOLDER_VIDEO = 2,
            FOLDER_IMAGE = 3;
    /**
     * Defaults to 0, which is FOLDER_PHONE, so a new folder reports isPhoneFolder as true until
     * setFolderType changes it.
     */
    private int folderType = 0;
    //除了看到的影单，多出的个数
    private int extraMediaCount = 0;

    public MediaFolder() {

    }

    /**
     * images can be null after setImages(null), so every add recreates the list
     * first. Passing a null list throws NullPointerException.
     */
    public void addAllImage(List<AlbumMedia> images) {
        if (this.images == null) {
            this.images = new ArrayList<>();
        }
        this.images.addAll(images);
    }

    public void addImage(AlbumMedia albumMedia) {
        if (this.images == null) {
            this.images = new ArrayList<>();
        }
        this.images.add(albumMedia);
    }

    public void addImage(int position, AlbumMedia albumMedia) {
        if (this.images == null) {
            this.images = new ArrayList<>();
        }
        // position must lie between 0 and the current size. An index past the end throws
        // IndexOutOfBoundsException from the list.
        this.images.add(position, albumMedia);
    }

    public void addImage(int position, List<AlbumMedia> albumMedia) {
        if (this.images == null) {
            this.images = new ArrayList<>();
        }
        // Inserts the whole batch starting at position and shifts existing items right. For
        // example, position 0 with two items on a list of three gives five, with the new ones
        // first.
        this.images.addAll(position, albumMedia);
    }

    public void addImageNum() {
        this.imageNum++;
    }

    public Uri buildUri() {
        // Returns null instead of parsing when no cover uri was set.
        return firstImageUri != null ? Uri.parse(firstImageUri) : null;
    }

    public int getExtraMediaCount() {
        return extraMediaCount;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public String getFirstImageUri() {
        return firstImageUri;
    }

    public int getFolderType() {
        return folderType;
    }

    public int getId() {
        return id;
    }

    public int getImageNum() {
        return imageNum;
    }

    //如果请求Images 为空 重新赋值 可以避免很多空指针问题
    public List<AlbumMedia> getImages() {
        if (images == null) {
            // The capacity of 1 only sizes the backing array, so the list starts empty and grows
            // as needed. The new list is stored, so later calls return the same instance.
            images = new ArrayList<>(1);
        }
        return images;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isPhoneFolder() {
        return folderType == FOLDER_PHONE;
    }

    public void setExtraMediaCount(int extraMediaCount) {
        this.extraMediaCount = extraMediaCount;
    }

    public void setFirstImagePath(String path) {
        this.firstImagePath = path;
    }

    public void setFirstImageUri(String firstImageUri) {
        this.firstImageUri = firstImageUri;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }

    public void setImages(List<AlbumMedia> images) {
        this.images = images;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeInt(this.imageNum);
        dest.writeString(this.firstImagePath);
        dest.writeString(this.firstImageUri);
        // A null images list is written as a count of -1 and read back as an empty list, not null.
        dest.writeList(this.images);
        dest.writeInt(this.folderType);
        dest.writeInt(this.extraMediaCount);
    }

    public MediaFolder(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.path = in.readString();
        this.imageNum = in.readInt();
        this.firstImagePath = in.readString();
        this.firstImageUri = in.readString();
        // Every element is rebuilt through the CREATOR of the class that was written, so a
        // FakeAlbumMedia keeps its extra cover.
        in.readList(this.images, AlbumMedia.class.getClassLoader());
        this.folderType = in.readInt();
        this.extraMediaCount = in.readInt();
    }

    public static final Creator<MediaFolder> CREATOR = new Creator<MediaFolder>() {
        @Override
        public MediaFolder createFromParcel(Parcel source) {
            return new MediaFolder(source);
        }

        @Override
        public MediaFolder[] newArray(int size) {
            return new MediaFolder[size];
        }
    };
}
