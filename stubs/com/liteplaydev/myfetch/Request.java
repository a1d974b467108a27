// Stand-in for the Fetch download library's Request (not served on Maven Central).
package com.liteplaydev.myfetch;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    final String url;
    final String file;
    final Map<String, String> headers = new LinkedHashMap<>();
    Priority priority = Priority.NORMAL;
    int groupId;
    String tag;
    int autoRetryMaxAttempts;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** Same rule as Fetch: the id follows from url and file. */
    public int getId() {
        return url.hashCode() * 31 + file.hashCode();
    }

    public void setPriority(Priority priority) { this.priority = priority; }

    public void addHeader(String name, String value) { headers.put(name, value); }

    public void setGroupId(int groupId) { this.groupId = groupId; }

    public void setTag(String tag) { this.tag = tag; }

    public void setAutoRetryMaxAttempts(int attempts) { this.autoRetryMaxAttempts = attempts; }
}
