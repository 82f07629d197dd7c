/*
 * Holds process-wide state in static fields that MainFragment reads and writes: the Papi object,
 * the proofing level and the code of the one action in progress. The constructor stores instance
 * before onCreate creates Papi and restores the level from the default shared preferences through
 * setProofingLevel, which needs instance as its Context.
 */
package com.dralenia.demo.mrob;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralenia.peig.api.Papi;

public class MRobApplication extends Application {
    public static MRobApplication instance;
    private static Papi papi;
    private static int proofingLevel = Constants.PROOFING_NONE;
    /**
     * ACTION_NONE (0) means idle and any positive code counts as running, so this works as one
     * busy flag shared by all requests.
     */
    private static int actionRunning = Constants.ACTION_NONE;

    public static int getRunningAction() {
        return actionRunning;
    }

    public static boolean isActionRunning() {
        return actionRunning > 0;
    }

    public static void setActionLogin() {
        actionRunning = Constants.ACTION_LOGIN;
    }

    public static void resetActionRunning() {
        actionRunning = Constants.ACTION_NONE;
    }

    public static int proofingLevel() {
        return proofingLevel;
    }

    public static void setProofingLevel(int proofingLevel) {
        MRobApplication.proofingLevel = proofingLevel;
        // Persisted with apply(), which writes in the background, while the static field is
        // already updated for readers.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(Constants.PREF_PROOFED, MRobApplication.proofingLevel).apply();
    }

    public static boolean isProofed() {
        return MRobApplication.proofingLevel == Constants.PROOFING_ROB;
    }

    public MRobApplication() {
        instance = this;
    }

    public static Papi getPapi() {
        return papi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        papi = new Papi(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int level = Constants.PROOFING_NONE;
        try {
            // getInt throws if the key holds a value of another type, and the level then stays
            // PROOFING_NONE.
            level = settings.getInt(Constants.PREF_PROOFED, Constants.PROOFING_NONE);
        }catch (Exception e) {
        }
        setProofingLevel(level);
    }
}
