// Stand-in for the Fetch download library's request, which no registry here serves: the url to get
// and the file to write it to.
package com.tonyodev.fetch2;

import android.net.Uri;

import java.io.File;

public class Request {

    private final String url;
    private final File file;
    private Priority priority;
    private NetworkType networkType;

    public Request(String url, Uri fileUri) {
        this.url = url;
        this.file = new File(fileUri.getPath());
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }
}
