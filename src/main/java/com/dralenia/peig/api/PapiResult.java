/*
 * Immutable outcome of a Papi operation: a result code, the response text or PEIG status as data,
 * and a redirect taken from a Location header. The codes are package-private, so callers tell
 * outcomes apart only through the query methods. It is Parcelable so that it can travel in a
 * Message's Bundle.
 */
package com.dralenia.peig.api;

import android.os.Parcel;
import android.os.Parcelable;

public class PapiResult implements Parcelable {
    static final int OK = 0;
    static final int PEIG_NOT_INSTALLED = 1;
    static final int FACTOR = 2;
    static final int REFUSED = 3;
    static final int NOT_APPROVED = 4;
    static final int NETWORK_ERROR = 5;
    static final int ERROR = 6;

    private final int code;
    private final String data;
    private final String redirect;

    PapiResult(int code, String data, String redirect) {
        this.code = code;
        this.data = data;
        this.redirect = redirect;
    }

    public boolean isOK() {
        return code == OK;
    }

    public boolean peigNotInstalled() {
        return code == PEIG_NOT_INSTALLED;
    }

    /**
     * Inverted sense: true for every code except FACTOR, errors included.
     */
    public boolean isFactorOK() {
        return code != FACTOR;
    }

    public boolean notAcceptedByUser() {
        return code == REFUSED;
    }

    public boolean notApproved() {
        return code == NOT_APPROVED;
    }

    public boolean isNetworkError() {
        return code == NETWORK_ERROR;
    }

    public String getData() {
        return data;
    }

    public String getRedirect() {
        return redirect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order code, data, redirect must match the reads in createFromParcel.
        out.writeInt(code);
        out.writeString(data);
        out.writeString(redirect);
    }

    public static final Creator<PapiResult> CREATOR = new Creator<PapiResult>() {
        @Override
        public PapiResult createFromParcel(Parcel in) {
            return new PapiResult(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public PapiResult[] newArray(int size) {
            return new PapiResult[size];
        }
    };
}
