/*
 * Holds the saved login state (id, password, whether the password is kept, and whether the user
 * entered as a visitor) and converts it to and from JSON with Gson. Gson maps the private fields
 * by their own names, so renaming a field changes the stored JSON keys.
 */
package com.draberex.scenelibmobile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class IdInfo {
    IdInfo(String id, String pw, boolean isPasswordSaved, boolean isVisitor) {
        this.id = id;
        this.pw = pw;
        this.password_saved = isPasswordSaved;
        this.is_visitor = isVisitor;
    }

    private String id = "";
    private String pw = "";
    private boolean password_saved = false;
    private boolean is_visitor = true;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public boolean isPasswordSaved() {
        return password_saved;
    }

    /**
     * Writes pretty-printed output; fromJson reads it back with a plain Gson, which parses either
     * layout.
     */
    public String toJsonStringWithGson(){
        GsonBuilder gsonBuilder  = new GsonBuilder();
        Gson gson = gsonBuilder.setPrettyPrinting().create();
        return gson.toJson(this);
    }
        public static IdInfo fromJson(String gsonString){
        Gson gson = new Gson();
        return gson.fromJson(gsonString, IdInfo.class);
    }
}
