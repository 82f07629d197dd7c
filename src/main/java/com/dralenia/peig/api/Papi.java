/*
 * Connects an app to the PEIG app on the phone and to a server in a fixed chain of steps. First it
 * checks that the PEIG package is installed. It then GETs a challenge from the server and has PEIG
 * answer it through a content provider call. It sends the challenge and the answer back for
 * checking and, only if that succeeds, GETs a further path. Every outcome, including failures,
 * reaches the caller as a PapiResult parceled into a Message for the caller's Handler. Answer maps
 * HTTP statuses to result codes, and anonymous subclasses override its onOK to start the next
 * request instead of reporting.
 */
package com.dralenia.peig.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralenia.peig.lib.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class Papi {
    private static final String PEIG_PACKAGE = "com.dralenia.peig";
    /**
     * Authority of the provider that the chain calls with method "authenticate".
     */
    private static final Uri PEIG_BINDER = Uri.parse("content://com.dralenia.peig.binder");

    private final Context context;
    private final AsyncHttpClient client = new AsyncHttpClient();

    public Papi(Context context) {
        this.context = context;
    }

    public AsyncHttpClient getAsyncClient() {
        return client;
    }

    /**
     * Only the presence of a package with this name is checked, not its version or signature.
     */
    public boolean checkPeigPackageName() {
        try {
            context.getPackageManager().getPackageInfo(PEIG_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void installPEIG(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PEIG_PACKAGE)));
    }

    /**
     * With a null path the chain stops after the check, so the handler gets the check's response
     * body as an OK result.
     */
    public void draleniaAuthentication(String url, Handler handler) {
        draleniaFullOperationGet(url, null, null, handler);
    }

    /** Authenticates the PEIG identity at the server url, then, if path is given, GETs url + path there. */
    public void draleniaFullOperationGet(final String url, final String path, final RequestParams params,
            final Handler handler) {
        // Fails before any network traffic, so the handler gets PEIG_NOT_INSTALLED and nothing
        // else.
        if (!checkPeigPackageName()) {
            send(handler, new PapiResult(PapiResult.PEIG_NOT_INSTALLED, "PEIG is not installed", ""));
            return;
        }
        // Step one: the body of a 200 answer from the authenticate path is used as the challenge.
        client.get(url + context.getString(R.string.path_authenticate), new Answer(handler) {
            @Override
            void onOK(String challenge) {
                Bundle extras = new Bundle();
                extras.putString("url", url);
                // PEIG gets the challenge as the call's argument and the server url in the extras;
                // the Bundle it returns carries "status" and, on OK, "response".
                Bundle peig = context.getContentResolver().call(PEIG_BINDER, "authenticate", challenge, extras);
                String status = peig.getString("status");
                // "FACTOR" maps to FACTOR and every other non-OK status, including a missing one,
                // maps to REFUSED; the status text becomes the result's data.
                if (!"OK".equals(status)) {
                    send(handler, new PapiResult("FACTOR".equals(status) ? PapiResult.FACTOR : PapiResult.REFUSED,
                            status, ""));
                    return;
                }
                // The check request carries the same challenge back, paired with PEIG's response,
                // as query parameters.
                RequestParams check = new RequestParams("challenge", challenge, "response", peig.getString("response"));
                // A failed check, such as a 403, is reported by Answer and ends the chain, because
                // only onOK starts the next request; with a path, the check's OK is not reported
                // and the handler hears only from the final GET.
                client.get(url + context.getString(R.string.path_authenticate_check), check, path == null
                        ? new Answer(handler) : new Answer(handler) {
                    @Override
                    void onOK(String name) {
                        // The identity text from the check is ignored here; the result of url +
                        // path with the caller's params is what the handler receives.
                        client.get(url + path, params, new Answer(handler));
                    }
                });
            }
        });
    }

    /**
     * The handler must read the result from the message's data Bundle under the key "result".
     */
    private static void send(Handler handler, PapiResult result) {
        Message message = handler.obtainMessage();
        message.getData().putParcelable("result", result);
        handler.sendMessage(message);
    }

    /** Turns the server's answer into a PapiResult for the handler; an OK answer goes to onOK. */
    private static class Answer extends AsyncHttpResponseHandler {
        /**
         * Target for every result this answer produces, including the ones its subclasses report.
         */
        private final Handler handler;

        Answer(Handler handler) {
            this.handler = handler;
        }

        /**
         * Default end of a chain: OK with the body as data and an empty redirect.
         */
        void onOK(String data) {
            send(handler, new PapiResult(PapiResult.OK, data, ""));
        }

        /**
         * Success and failure both go through the same mapping, so only the status code decides
         * the outcome.
         */
        @Override
        public void onSuccess(int status, Header[] headers, byte[] body) {
            answer(status, headers, body);
        }

        @Override
        public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            answer(status, headers, body);
        }

        private void answer(int status, Header[] headers, byte[] body) {
            // A missing body becomes "" so data is never null; bytes are decoded with the platform
            // default charset.
            String data = body == null ? "" : new String(body);
            if (status == 200) {
                onOK(data);
                return;
            }
            String redirect = "";
            // The last Location header wins; for example, a 403 carrying Location /czechpoint
            // gives redirect "/czechpoint".
            for (int i = 0; headers != null && i < headers.length; i++)
                if (headers[i].getName().equalsIgnoreCase("Location"))
                    redirect = headers[i].getValue();
            // 403 gives NOT_APPROVED, 0 (no HTTP response at all, as when the server is down)
            // gives NETWORK_ERROR, and any other code, such as 404 or 500, gives ERROR.
            send(handler, new PapiResult(status == 403 ? PapiResult.NOT_APPROVED
                    : status == 0 ? PapiResult.NETWORK_ERROR : PapiResult.ERROR, data, redirect));
        }
    }
}
