/*
 * Process-wide singleton that stores where the current library's info file lives, reads and writes
 * that file as one string, and carries a stat URL and title between screens. The file path is
 * fixed in the private constructor from CommonInfo's root, so CommonInfo.setTopSavePath must run
 * before InitData is first used; otherwise the path begins with "null/libinfo".
 */
package com.draberex.scenelibmobile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class InitData {
    //单例实现
    private static final InitData single = new InitData();
    public static InitData getInstance() {
        return single;
    }


    private String currLibInfoFileFullPath;
    private String statUrl;
    private String statTitle;

    private InitData() {
        currLibInfoFileFullPath = CommonInfo.getInstance().getLibInfoSavePath() + "/curr_lib_info.json";
    }

    /**
     * Settable path kept apart from currLibInfoFileFullPath; no method here reads or writes a file
     * through it.
     */
    private String libInfoFileFullPath;
    public String getLibInfoFileFullPath() {
        return libInfoFileFullPath;
    }
    public void setLibInfoFileFullPath(String libInfoFileFullPath) {
        this.libInfoFileFullPath = libInfoFileFullPath;
    }

    public String getCurrLibInfoFileFullPath() {
        return currLibInfoFileFullPath;
    }
    /**
     * Replaces the file's contents with the string's bytes in the platform default charset. It
     * returns false instead of throwing when the directory is missing or writing fails.
     */
    public boolean writeCurrLibInfo2File(String info) {
        try {
            File file = new File(currLibInfoFileFullPath);
            FileOutputStream of = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(of);
            bos.write(info.getBytes());
            bos.close();
            return true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns "" when the file is missing or unreadable, so callers cannot tell a failed read from
     * an empty file.
     */
    public String readCurrLibInfoFromFile() {
        try {
            File file = new File(currLibInfoFileFullPath);
            FileReader reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[1024];
            int readed = 0;
            while((readed = br.read(buf,0, 1024)) > 0){
                builder.append(buf, 0, readed) ;
            }
            br.close();
            return builder.toString();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Set together with statTitle by IdentificationActivity just before it opens WebViewActivity.
     */
    public String getStatUrl() {
        return statUrl;
    }

    public void setStatUrl(String statUrl) {
        this.statUrl = statUrl;
    }

    public String getStatTitle() {
        return statTitle;
    }

    public void setStatTitle(String statTitle) {
        this.statTitle = statTitle;
    }
}
