/*
 * Shared codes and fixed strings: the action and proofing-level codes, the identity-provider and
 * agenda server base URLs, path suffixes appended to the agenda URL, and the preference key that
 * holds the proofing level.
 */
package com.dralenia.demo.mrob;

public class Constants {
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LOGIN = 1;

    //IDENTITY PROVIDER
    public static final String IDENTITY_PROVIDER_SERVER_URL = "https://eid.idp.example/approve-online";
    public static final String ROB_SERVER_URL = "https://rob-demo.agenda.example/M-Rob-online";

    //ROB agenda PATHS
    public static final String READ_ROB = "/read";
    public static final String READ_ROS = "/readRos";
    public static final String READ_USES = "/readUses";

    public static final String IS_APPROVED = "/isApprovedRemote";
    public static final String IDENTITY_LINK = "/identityLinkRemoteWithInitLF";

    public static String PREF_PROOFED = "AUTH_LEVEL";
    /**
     * Only PROOFING_ROB counts as proofed in MRobApplication.isProofed.
     */
    public static int PROOFING_NONE = 0;
    public static int PROOFING_EID = 1;
    public static int PROOFING_ROB = 2;
}
