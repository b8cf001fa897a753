/*
 * Holds one pushed message's fields (ids, texts, URLs, package names, MD5 values and expiry) and
 * moves them between components as a Bundle, with a matching constructor reading the same keys
 * back. Identity rests on id alone: equals and hashCode use it, and NetworkSender.cancelTaskFor
 * compares task attachments against a PushData. getKey and getImageKey derive string keys from id
 * and type, and setFields overwrites the content fields in place while keeping id.
 */
package com.download.task;

import android.os.Bundle;

public final class PushData {
    public static final int[] types = {1, 2, 3, 4, 5, 6};
    public int type = 0;
    public long expireTime = 0;
    /**
     * isResUpdate and checked are neither written to nor read from a Bundle, so a PushData rebuilt
     * from one starts with them false; hasDisplay does travel.
     */
    boolean isResUpdate = false;
    boolean hasDisplay = false;
    boolean checked = false;

    public long id, imgId, bigImgId;
    public String title, content, url, packageName, fullContent, filePath,
            md5Img, md5ImgBig, md5File, belongPkg;
    public int version;

    /**
     * Some key names differ from field names (filepath, bigimgId, extime), and the Bundle
     * constructor must use the same spellings.
     */
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putLong("id", id);
        b.putString("title", title);
        b.putString("content", content);
        b.putString("url", url);
        b.putString("filepath", filePath);
        b.putString("packageName", packageName);
        b.putInt("version", version);
        b.putLong("imgId", imgId);
        b.putInt("type", type);
        b.putLong("bigimgId", bigImgId);
        b.putString("fullcontent", fullContent);
        b.putString("md5img", md5Img);
        b.putString("md5imgbig", md5ImgBig);
        b.putString("md5file", md5File);
        b.putBoolean("hasDisplay", hasDisplay);
        b.putLong("extime", expireTime);
        b.putString("belongPkg", belongPkg);
        return b;
    }

    /**
     * filePath and the three flags keep their defaults here.
     */
    public PushData(long id, int type, long imgId, long bigImgId, String title, String content,
                    String url, String packageName, int version, String fullContent,
                    String md5Img, String md5ImgBig, String md5File, long expire, String belongPkg) {
        super();
        this.id = id;
        this.type = type;
        this.imgId = imgId;
        this.title = title;
        this.content = content;
        this.url = url;
        this.packageName = packageName;
        this.version = version;
        this.bigImgId = bigImgId;
        this.fullContent = fullContent;
        this.md5File = md5File;
        this.md5Img = md5Img;
        this.md5ImgBig = md5ImgBig;
        this.expireTime = expire;
        this.belongPkg = belongPkg;
    }

    public PushData(Bundle b) {
        this.id = b.getLong("id");
        this.title = b.getString("title");
        this.content = b.getString("content");
        this.url = b.getString("url");
        this.filePath = b.getString("filepath");
        this.packageName = b.getString("packageName");
        this.version = b.getInt("version");
        this.imgId = b.getLong("imgId");
        this.type = b.getInt("type");
        this.bigImgId = b.getLong("bigimgId");
        this.fullContent = b.getString("fullcontent");
        this.md5File = b.getString("md5file");
        this.md5Img = b.getString("md5img");
        this.md5ImgBig = b.getString("md5imgbig");
        this.hasDisplay = b.getBoolean("hasDisplay");
        this.expireTime = b.getLong("extime");
        this.belongPkg = b.getString("belongPkg");
    }

    /**
     * Copies every field except isResUpdate and checked, which start false in the copy.
     */
    public PushData(PushData o) {
        this.id = o.id;
        this.title = o.title;
        this.content = o.content;
        this.url = o.url;
        this.filePath = o.filePath;
        this.imgId = o.imgId;
        this.type = o.type;
        this.packageName = o.packageName;
        this.version = o.version;
        this.bigImgId = o.bigImgId;
        this.fullContent = o.fullContent;
        this.md5File = o.md5File;
        this.md5Img = o.md5Img;
        this.md5ImgBig = o.md5ImgBig;
        this.hasDisplay = o.hasDisplay;
        this.expireTime = o.expireTime;
        this.belongPkg = o.belongPkg;
    }

    public PushData() {
        super();
    }

    /**
     * Joins the parts with no separator, so bigImgDir must end with one: a directory of /imgs/ and
     * bigImgId 7 give /imgs/7.png.
     */
    public final String getImageFileName(PushPkgUnit mPkgUnit) {
        return mPkgUnit.bigImgDir + bigImgId + ".png";
    }

    /**
     * For id 42 this gives bigimg:42 or img:42, keeping the two images of one message apart.
     */
    public final String getImageKey(boolean isBigImg) {
        return isBigImg ? "bigimg:" + id : "img:" + id;
    }

    /**
     * Leaves id, filePath and the flags unchanged, so an updated message keeps its identity.
     */
    public final void setFields(int type, long imgId, long bigImgId, String title, String content,
            String url, String packageName, int version, String fullContent, String md5Img,
            String md5ImgBig, String md5File, long expire, String belongPkg) {
        this.type = type;
        this.imgId = imgId;
        this.title = title;
        this.content = content;
        this.url = url;
        this.packageName = packageName;
        this.version = version;
        this.bigImgId = bigImgId;
        this.fullContent = fullContent;
        this.md5Img = md5Img;
        this.md5ImgBig = md5ImgBig;
        this.md5File = md5File;
        this.expireTime = expire;
        this.belongPkg = belongPkg;
    }

    public final long getId() {
        return id;
    }

    /**
     * Types 4 and 5 all share the key update, so they map to one entry; types 2 and 3 give
     * download:42 for id 42, and any other type, including the default 0, gives just 42.
     */
    public final String getKey() {
        StringBuilder key;
        if (type == 5 || type == 4) { // For Update
            return "update";
        } else if (type == 2 || type == 3) {
            key = new StringBuilder("download:");
            key.append(id);
            return key.toString();
        } else {
            key = new StringBuilder("");
            key.append(id);
            return key.toString();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PushData other = (PushData) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Folds the 64-bit id into 32 bits, matching equals on id: id 5 gives 31 + 5 = 36.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public final String toString() {
        return "PushData [id=" + id + ", title=" + title + ", content=" + content + ", url=" + url
                + ", filepath=" + filePath + ", packageName=" + packageName + ", fullContent="
                + fullContent + ", md5Img=" + md5Img + ", md5ImgBig=" + md5ImgBig + ", md5File="
                + md5File + ", version=" + version + ", imgId=" + imgId + ", bigimgId=" + bigImgId
                + ", type=" + type + ", isResUpdate=" + isResUpdate + ", expireTime=" + expireTime
                + ", belongPkg=" + belongPkg + "]";
    }
}
