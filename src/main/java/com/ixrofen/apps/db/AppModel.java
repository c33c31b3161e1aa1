/*
 * Holds an app's package name and image URL as a serializable pair that is set through the
 * constructor and can be read or replaced afterwards through its accessors.
 */
package com.ixrofen.apps.db;

import java.io.Serializable;

public class AppModel implements Serializable {

    String appPkgName;
    String appImgUrl;

    public AppModel(String appPkgName, String appImgUrl) {
        this.appPkgName = appPkgName;
        this.appImgUrl = appImgUrl;
    }

    public String getAppPkgName() {
        return appPkgName;
    }

    public void setAppPkgName(String appPkgName) {
        this.appPkgName = appPkgName;
    }

    public String getAppImgUrl() {
        return appImgUrl;
    }

    public void setAppImgUrl(String appImgUrl) {
        this.appImgUrl = appImgUrl;
    }
}
