/*
 * Stages changes to the http settings over an HttpState snapshot. Each setter hands its value to
 * the inherited put under the matching field name and returns this, so calls chain, and the values
 * reach a new HttpState when build() runs.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.HttpState;

import org.json.JSONObject;

/** Edits the "http" group. */
public final class HttpEditor extends AbstractGroupEditor<HttpState> {

    public HttpEditor(HttpState base, boolean trackExplicitChanges) {
        // "http" is the ConfigState field name, which Editor.group() also maps to this editor.
        super("http", base, trackExplicitChanges);
    }

    public HttpEditor setAutoSync(boolean value) {
        put("autoSync", value);
        return this;
    }

    public HttpEditor setAutoSyncThreshold(int value) {
        put("autoSyncThreshold", value);
        return this;
    }

    public HttpEditor setBatchSync(boolean value) {
        put("batchSync", value);
        return this;
    }

    public HttpEditor setDisableAutoSyncOnCellular(boolean value) {
        put("disableAutoSyncOnCellular", value);
        return this;
    }

    public HttpEditor setHeaders(JSONObject value) {
        put("headers", value);
        return this;
    }

    public HttpEditor setMaxBatchSize(int value) {
        put("maxBatchSize", value);
        return this;
    }

    public HttpEditor setMethod(String value) {
        put("method", value);
        return this;
    }

    public HttpEditor setParams(JSONObject value) {
        put("params", value);
        return this;
    }

    public HttpEditor setRootProperty(String value) {
        put("rootProperty", value);
        return this;
    }

    public HttpEditor setTimeout(int value) {
        put("timeout", value);
        return this;
    }

    public HttpEditor setUrl(String value) {
        put("url", value);
        return this;
    }
}
