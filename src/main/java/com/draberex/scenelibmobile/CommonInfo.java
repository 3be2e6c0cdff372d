/*
 * Builds every save-directory path from one root string held by a process-wide singleton. The root
 * must be set with setTopSavePath before any getter is used, because each path is concatenated on
 * demand and a null root yields paths starting with "null". Nothing here creates directories.
 */
package com.draberex.scenelibmobile;

public class CommonInfo {
    //单例实现
    private static final CommonInfo single = new CommonInfo();
    public static CommonInfo getInstance() {
        return single;
    }
    private CommonInfo() {
    }

    private String topSavePath;
    public void setTopSavePath(String topSavePath) {
        this.topSavePath = topSavePath;
    }
    public String getTopSavePath() {
        return topSavePath;
    }

    public String getApkSavePath() {
        return topSavePath + "/apk";
    }

    public String getLibInfoSavePath() {
       return  topSavePath + "/libinfo";
    }

    public String getLibSavePath(String libCode) {
        return topSavePath + "/" + libCode;
    }

    public String getExtraResourcePath(String libCode) {
        return getLibSavePath(libCode) + "/Resources";
    }

    public String getExtraSubResourcePath(String libCode, String subResPathName) {
        return getExtraResourcePath(libCode) + "/" + subResPathName;
    }

    /**
     * Example: with root "/r" and libCode "L1" the result is "/r/L1/Resources/datas".
     */
    public String getDatasPath(String libCode) {
        return getExtraSubResourcePath( libCode,  "datas");
    }
}
