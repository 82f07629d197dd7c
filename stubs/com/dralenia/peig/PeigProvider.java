/*
 * Stand-in for the PEIG identity app on the phone (the host's part, not the project's code): a ContentProvider
 * that runs register for com.dralenia.peig.binder. It answers "authenticate" with the identity it holds and the
 * user's answer: OK, or FACTOR (wrong personal factor) or REFUSED where a run sets it.
 */
package com.dralenia.peig;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class PeigProvider extends ContentProvider {
    public static String identity = "jan.novak";
    public static String status = "OK";

    @Override
    public Bundle call(String method, String challenge, Bundle extras) {
        Bundle answer = new Bundle();
        answer.putString("status", status);
        if (status.equals("OK"))
            answer.putString("response", identity);
        return answer;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
