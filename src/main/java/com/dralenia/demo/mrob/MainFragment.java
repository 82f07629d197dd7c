/*
 * Runs a staged sign-in and then shows agenda pages from the agenda server in a WebView. At
 * PROOFING_NONE, authenticateEid logs in at the identity provider. checkAgenda then asks the
 * agenda server whether the identity is approved, and proofAgenda asks the user before linking it.
 * Once the level is PROOFING_ROB, startAgenda authenticates per agenda and downloadAndDisplay
 * fetches the page. Each asynchronous step sets the application-wide running action before its
 * call and clears it first in its callback, and clicks are ignored while that action is set or a
 * dialog is open.
 */
package com.dralenia.demo.mrob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dralenia.peig.api.PapiResult;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class MainFragment extends Fragment{
    private static final String LOG_TAG = MainFragment.class.getSimpleName();

    private MainActivity activity;
    /**
     * Per-agenda flag, set after a successful authentication or identity link, so that startAgenda
     * can go straight to the download. It is indexed by agendaId, which getROB, getROS and
     * getROBUses all pass as 0.
     */
    private boolean[] auth = new boolean[3];
    /**
     * Display names indexed by agendaId, used only in the message of the identity-link dialog.
     */
    private String[] agendaString = new String[] {"Registr osob",
            "Výpis bodového hodnocení řidiče"};

    /**
     * True while a dialog from notAuthorized or proofAgenda is open. The three agenda buttons
     * ignore clicks meanwhile, and each dialog's button and cancel handlers clear it.
     */
    private boolean isDialogOn = false;

    @Override
    public void onStart() {
        super.onStart();
        // The activity is cached for the dialog builders, and the cast requires the host to be
        // MainActivity. Clearing isDialogOn here lets the agenda buttons work again after a
        // restart, even if no dialog handler cleared the flag.
        activity = (MainActivity) getActivity();
        isDialogOn = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Buttons are re-synced on every resume because the proofing level may have changed while
        // the fragment was paused.
        refreshButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        rootView.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The refresh button skips the proofing and dialog checks, so it is the entry
                // point when not proofed. getROB then routes to checkAgenda.
                if (!MRobApplication.isActionRunning()) {
                    getROB();
                }
            }
        });
        rootView.findViewById(R.id.btn_rob1).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Agenda buttons act only when idle, proofed and with no dialog open. When not
                // proofed, refreshButtons also disables and hides them.
                if (!MRobApplication.isActionRunning() && MRobApplication.isProofed() && !isDialogOn) {
                    getROB();
                }
            }
        });
        rootView.findViewById(R.id.btn_rob2).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!MRobApplication.isActionRunning() && MRobApplication.isProofed() && !isDialogOn) {
                    getROBUses();
                }
            }
        });
        rootView.findViewById(R.id.btn_ros).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!MRobApplication.isActionRunning() && MRobApplication.isProofed() && !isDialogOn) {
                    getROS();
                }
            }
        });
        WebView wv = (WebView) rootView.findViewById(R.id.web_view_main);
        wv.setWebViewClient(new WebViewClient());

        // On first display the flow starts by itself. At PROOFING_NONE it starts the
        // identity-provider login, and at any other level it calls getROB, which picks checkAgenda
        // or startAgenda. If an action is already running, nothing starts here.
        if (!MRobApplication.isActionRunning()) {
            if (MRobApplication.proofingLevel() == Constants.PROOFING_NONE)
                authenticateEid();
            else
                getROB();
        }
        return rootView;
    }

    /**
     * Starts the identity-provider login only at PROOFING_NONE; at any other level it just
     * refreshes the buttons. On success the level becomes PROOFING_EID and getROB continues, now
     * reaching checkAgenda. If PEIG is missing, the level is reset and its installation is
     * started.
     */
    public void authenticateEid() {
        Log.d(LOG_TAG, ".authenticateEid, DemoBankApplication.actionRunning="
                +MRobApplication.getRunningAction()+", DemoBankApplication.proofingLevel="
                +MRobApplication.proofingLevel());
        try {
            if (MRobApplication.proofingLevel() == Constants.PROOFING_NONE) {
                // Marked running before the call, so button clicks and the get methods do nothing
                // until the handler clears it.
                MRobApplication.setActionLogin();
                // A Handler made with no arguments binds to the calling thread's Looper, so
                // handleMessage runs on the main thread, where the UI calls inside it must run.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        // Cleared first, before the activity check, so the busy flag is released
                        // even when the fragment has been detached.
                        MRobApplication.resetActionRunning();
                        if (getActivity() == null)
                            return;
                        // The Papi call delivers its outcome as a parcelable stored under the key
                        // result in the message data.
                        PapiResult result = message.getData().getParcelable("result");
                        if (result.isOK()) {
                            Log.d("AUTH OK", result.getData());
                            MRobApplication.setProofingLevel(Constants.PROOFING_EID);
                            refreshButtons();
                            getROB();
                        } else {
                            if (result.peigNotInstalled()) {
                                Log.d("AUTH ERROR", result.getData());
                                MRobApplication.setProofingLevel(Constants.PROOFING_NONE);
                                refreshButtons();
                                Toast.makeText(getActivity(), R.string.peig_not_installed, Toast.LENGTH_LONG).show();
                                MRobApplication.getPapi().installPEIG(getActivity());
                            } else {
                                Log.d("AUTH ERROR", result.getRedirect());
                                notAuthorized();
                            }
                        }
                    }
                };
                MRobApplication.getPapi().draleniaAuthentication(Constants.IDENTITY_PROVIDER_SERVER_URL, handler);
            }
            else
                refreshButtons();
        } catch (Exception e) {
            Log.e("MainFragment", "Login error: ", e);
        }
    }

    /**
     * Drops the level to PROOFING_NONE, shows a cancelable notice and hides the agenda buttons.
     * isDialogOn stays true until the notice is cancelled or its Cancel button is pressed.
     */
    private void notAuthorized() {
        MRobApplication.setProofingLevel(Constants.PROOFING_NONE);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setCancelable(true);
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                isDialogOn = false;
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isDialogOn = false;
            }
        });
        alert.setTitle("Váš mobilní telefon nebyl ověřen!");
        String message =
                "Dostavte se na pobočku Czech POINTu k ověření totožnosti. " +
                        "Pak budete moci pokračovat ve využívání služeb na Vašem mobilním telefonu.";
        alert.setMessage(message);
        isDialogOn = true;
        alert.show();
        refreshButtons();
    }

    /**
     * Views are looked up through the activity, so the fragment must be attached and the layout
     * inflated. The refresh button is shown exactly when the three agenda buttons are hidden.
     */
    private void refreshButtons() {
        if (MRobApplication.isProofed()) {
            getActivity().findViewById(R.id.btn_rob1).setEnabled(true);
            getActivity().findViewById(R.id.btn_rob1).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.btn_ros).setEnabled(true);
            getActivity().findViewById(R.id.btn_ros).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.btn_rob2).setEnabled(true);
            getActivity().findViewById(R.id.btn_rob2).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.btn_refresh).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.btn_rob1).setEnabled(false);
            getActivity().findViewById(R.id.btn_rob1).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.btn_ros).setEnabled(false);
            getActivity().findViewById(R.id.btn_ros).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.btn_rob2).setEnabled(false);
            getActivity().findViewById(R.id.btn_rob2).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three get methods differ only in the path. Each does nothing while an action runs, goes
     * straight to startAgenda when proofed, and otherwise goes to checkAgenda to reach
     * PROOFING_ROB first.
     */
    private void getROB() {
        if (!MRobApplication.isActionRunning()) {
            if (MRobApplication.isProofed()) {
                startAgenda(Constants.ROB_SERVER_URL, Constants.READ_ROB, 0);
            }
            else
                checkAgenda(Constants.ROB_SERVER_URL, Constants.READ_ROB, 0);
        }
    }

    private void getROS() {
        if (!MRobApplication.isActionRunning()) {
            if (MRobApplication.isProofed()) {
                startAgenda(Constants.ROB_SERVER_URL, Constants.READ_ROS, 0);
            } else {
                checkAgenda(Constants.ROB_SERVER_URL, Constants.READ_ROS, 0);
            }
        }
    }

    private void getROBUses() {
        if (!MRobApplication.isActionRunning()) {
            if (MRobApplication.isProofed()) {
                startAgenda(Constants.ROB_SERVER_URL, Constants.READ_USES, 0);
            } else {
                checkAgenda(Constants.ROB_SERVER_URL, Constants.READ_USES, 0);
            }
        }
    }

    /**
     * Stops if PEIG is missing. At PROOFING_NONE it falls back to authenticateEid; at any other
     * level it asks the agenda server through IS_APPROVED whether the identity is already
     * approved.
     */
    private void checkAgenda(final String url, final String path, final int agendaId) {
        if (!checkPeig())
            return;
        if (MRobApplication.proofingLevel() == Constants.PROOFING_NONE) {
            authenticateEid();
        } else {
            MRobApplication.setActionLogin();
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    MRobApplication.resetActionRunning();
                    if (getActivity() == null)
                        return;
                    PapiResult result = message.getData().getParcelable("result");
                    // The payload is compared as text. true raises the level to PROOFING_ROB and
                    // continues to startAgenda; false leads to proofAgenda to link the identity;
                    // any other result, including a failure, only shows a toast.
                    if (result.isOK() && result.getData().equals("true")) {
                        MRobApplication.setProofingLevel(Constants.PROOFING_ROB);
                        refreshButtons();
                        startAgenda(url, path, agendaId);
                    }
                    else if (result.isOK() && result.getData().equals("false")) {
                        auth[agendaId] = false;
                        proofAgenda(url, path, agendaId);
                    }
                    else {
                        auth[agendaId] = false;
                        Toast.makeText(getActivity(), "Chyba při proofingu.", Toast.LENGTH_LONG).show();
                    }
                }
            };
            // The busy flag set above stays on until this handler runs, so a second click cannot
            // start a parallel check.
            MRobApplication.getPapi().draleniaFullOperationGet(url,
                    Constants.IS_APPROVED, null, handler);
        }
    }

    /**
     * Returns false and starts the PEIG installation when its package is not found, so callers
     * must stop on false.
     */
    private boolean checkPeig() {
        boolean installed = true;
        if (!MRobApplication.getPapi().checkPeigPackageName()) {
            Toast.makeText(getActivity(), R.string.peig_not_installed, Toast.LENGTH_LONG).show();
            MRobApplication.getPapi().installPEIG(getActivity());
            installed = false;
        }
        return installed;
    }

    /**
     * Does nothing unless proofed. An agenda already authenticated in this fragment downloads at
     * once; otherwise the fragment first authenticates against the agenda URL and handles the
     * result in the branches below.
     */
    private void startAgenda(final String url, final String path, final int agendaId) {
        if (MRobApplication.isProofed()) {
            if (auth[agendaId]) {
                downloadAndDisplay(url, path, agendaId);
            }
            else {
                MRobApplication.setActionLogin();
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        MRobApplication.resetActionRunning();
                        if (getActivity() == null)
                            return;
                        PapiResult result = message.getData().getParcelable("result");
                        // On success the agenda is marked, so later clicks skip this
                        // authentication until a failure clears the flag.
                        if (result.isOK()) {
                            auth[agendaId] = true;
                            downloadAndDisplay(url, path, agendaId);
                        }
                        else if (!result.isFactorOK()) {
                            Toast.makeText(getActivity(), "Chybně zadaný osobní faktor!", Toast.LENGTH_LONG).show();
                            auth[agendaId] = false;
                        }
                        else if (result.notAcceptedByUser()) {
                            Toast.makeText(getActivity(), "Odmítnuto uživatelem.", Toast.LENGTH_LONG).show();
                            auth[agendaId] = false;
                        }
                        else if (result.isNetworkError()) {
                            Toast.makeText(getActivity(), "Chyba komunikace.", Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Lowering to PROOFING_EID is required, because proofAgenda does
                            // nothing at any other level.
                            MRobApplication.setProofingLevel(Constants.PROOFING_EID);
                            auth[agendaId] = false;
                            proofAgenda(url, path, agendaId);
                        }
                    }
                };
                MRobApplication.getPapi().draleniaAuthentication(url, handler);
            }
        }
    }

    /**
     * Runs only at PROOFING_EID and shows a dialog; only its positive button sends the
     * IDENTITY_LINK request. On success the handler marks the agenda, raises the level to
     * PROOFING_ROB and downloads. On failure it clears the flag, and a not-approved or
     * unrecognised result goes to notAuthorized, which resets the level to PROOFING_NONE.
     */
    private void proofAgenda(final String url, final String path, final int agendaId) {
        if (MRobApplication.proofingLevel() == Constants.PROOFING_EID) {
            // Final so the positive-button listener can pass it to the request. It is used only
            // after that button is pressed.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    MRobApplication.resetActionRunning();
                    if (getActivity() == null)
                        return;
                    PapiResult result = message.getData().getParcelable("result");
                    if (result.isOK()) {
                        auth[agendaId] = true;
                        MRobApplication.setProofingLevel(Constants.PROOFING_ROB);
                        refreshButtons();
                        downloadAndDisplay(url, path, agendaId);
                    }
                    else {
                        auth[agendaId] = false;
                        if (result.notApproved())
                            notAuthorized();
                        else if (!result.isFactorOK())
                            Toast.makeText(getActivity(), "Chybně zadaný osobní faktor!", Toast.LENGTH_LONG).show();
                        else if (result.notAcceptedByUser())
                            Toast.makeText(getActivity(), "Odmítnuto uživatelem.", Toast.LENGTH_LONG).show();
                        else if (result.isNetworkError())
                            Toast.makeText(getActivity(), "Chyba komunikace.", Toast.LENGTH_LONG).show();
                        else {
                            Toast.makeText(getActivity(), "Chyba při proofingu " + result.getData(), Toast.LENGTH_LONG).show();
                            notAuthorized();
                        }
                    }
                }
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            // Not cancelable, so the back key and outside touches do not dismiss it, and the user
            // must choose a button.
            alert.setCancelable(false);
            alert.setPositiveButton("Povolit", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) {
                    // The busy flag is set only when the request is actually sent, and this
                    // handler clears it.
                    MRobApplication.setActionLogin();
                    MRobApplication.getPapi().draleniaFullOperationGet(url, Constants.IDENTITY_LINK,
                            null, handler);
                    isDialogOn = false;
                }
            });
            alert.setNegativeButton("Zrušit", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) {
                    auth[agendaId] = false;
                    Toast.makeText(getActivity(), "Pokud neschválíte přenos identity, " +
                            "nemůžete tuto funkci používat.", Toast.LENGTH_LONG).show();
                    isDialogOn = false;
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    isDialogOn = false;
                }
            });
            alert.setTitle("Přenos identity");
            // agendaId must be 0 or 1 here, because agendaString has two entries.
            alert.setMessage("Povolujete použití Vaší identity z CzechPOINT v agendě " + agendaString[agendaId] + "?");
            isDialogOn = true;
            alert.show();
        }
    }

    /**
     * Shows a loading page, then fetches url + path with the async client from Papi, for example
     * ROB_SERVER_URL followed by READ_USES. The reply is rendered in the WebView with that same
     * address as its base URL, so relative links in the page resolve against the agenda server.
     */
    private void downloadAndDisplay(final String url, final String path, final int agendaId) {
        WebView wv = (WebView) getActivity().findViewById(R.id.web_view_main);
        // Passing null as the encoding makes loadData treat the text as URL-encoded rather than
        // base64.
        wv.loadData("<html><body><h2>Načítám ...</h2></body></html>", "text/html; charset=UTF-8", null);
        // The request is marked busy for its whole duration, and both the success and failure
        // callbacks clear the flag first.
        MRobApplication.setActionLogin();
        MRobApplication.getPapi().getAsyncClient().get(url + path, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
                MRobApplication.resetActionRunning();
                if (getActivity() == null)
                    return;
                final String data = new String(responseBody);
                WebView wv = (WebView) getActivity().findViewById(R.id.web_view_main);
                // A body containing this marker resets the level to PROOFING_NONE, clears the
                // agenda flag and restarts login through authenticateEid. The body is still loaded
                // into the WebView afterwards.
                if (data.contains("DRALENIA error")) {
                    MRobApplication.setProofingLevel(Constants.PROOFING_NONE);
                    auth[agendaId] = false;
                    authenticateEid();
                }
//                Display in WebView
                wv.loadDataWithBaseURL(url + path, data, "text/html", "utf-8", null);
            }

            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                    Throwable e) {
                MRobApplication.resetActionRunning();
                if (getActivity() == null)
                    return;
                // A failed download clears the agenda flag, so the next attempt authenticates
                // again in startAgenda. The proofing level is kept.
                auth[agendaId] = false;
                Toast.makeText(getActivity(), "Chyba při načítání agendy " + responseCode,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
