package com.dorbefen.locationmanager.http;

/** Outcome of one HTTP request; the payload of the "http" event. */
public class HttpResponse {
    public final int status;
    public final String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public boolean isSuccess() { return status >= 200 && status < 300; }

    @Override
    public String toString() {
        return "[HttpResponse status=" + status + " responseText=" + responseText + "]";
    }
}
