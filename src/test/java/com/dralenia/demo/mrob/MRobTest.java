/*
 * Robolectric tests that drive MainActivity against the Servers class and the PeigProvider from
 * stubs. They check toasts, dialog titles, button visibility and the HTML last loaded into the
 * WebView. Start.launch starts the servers and optionally installs PEIG. Every click or dialog
 * answer here is followed by idle, so assertions see the app's action finished. setUp resets
 * static state that would otherwise carry over from one test to the next.
 */
package com.dralenia.demo.mrob;

import static com.dralenia.demo.mrob.Start.idle;
import static com.dralenia.demo.mrob.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import com.dralenia.peig.PeigProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import example.Servers;

@RunWith(RobolectricTestRunner.class)
public class MRobTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // The running-action flag and PeigProvider's fields are static and live for the whole run.
        MRobApplication.resetActionRunning();
        PeigProvider.identity = "jan.novak";
        PeigProvider.status = "OK";
    }

    @Test
    public void startRestoresProofingLevelAndShowsMainFragment() throws Exception {
        // The preference is written before the application's onCreate is rerun, so the assertion
        // shows that the level is restored from preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Constants.PREF_PROOFED, Constants.PROOFING_EID).commit();
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(Constants.PROOFING_EID, MRobApplication.proofingLevel());
        activity = launch(false);
        // At the EID level the refresh button shows and the ros button stays hidden.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MainFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_refresh).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_ros).getVisibility());
    }

    @Test
    public void firstRunWithoutPeigOpensItsStorePage() throws Exception {
        // Without the PEIG package the app shows a toast and opens the same market URI that
        // Papi.installPEIG builds.
        activity = launch(false);
        assertEquals(activity.getString(R.string.peig_not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.dralenia.peig",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void eidSignInAsksForTheLinkOrForCzechPoint() throws Exception {
        // jan.novak signs in and ends at the EID level, with the identity-transfer dialog open.
        launch(true);
        assertEquals(Constants.PROOFING_EID, MRobApplication.proofingLevel());
        assertEquals("Přenos identity", dialogTitle());

        // A second identity from stubs/identities.txt, starting from the NONE level, stays at NONE
        // and gets a different dialog.
        PeigProvider.identity = "eva.mala";
        MRobApplication.setProofingLevel(Constants.PROOFING_NONE);
        launch(true);
        assertEquals(Constants.PROOFING_NONE, MRobApplication.proofingLevel());
        assertEquals("Váš mobilní telefon nebyl ověřen!", dialogTitle());
        // Recreating an activity while its action runs must still let the action finish, or idle
        // would end with the flag set.
        Robolectric.buildActivity(MainActivity.class).setup().get().recreate();
        idle();
        assertFalse(MRobApplication.isActionRunning());
    }

    @Test
    public void linkingWithPovolitShowsTheRobPageAndZrusitItsToast() throws Exception {
        activity = launch(true);
        // Declining shows a toast; refresh offers the dialog again, and accepting then links the
        // identity and reveals the ros button.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pokud neschválíte přenos identity"));
        click(R.id.btn_refresh);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(MRobApplication.isProofed());
        assertTrue(page().contains("Registr obyvatel: Jan Novák") && page().contains("Husova 14"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_ros).getVisibility());
    }

    @Test
    public void agendaPagesShowTheDataOfTheSignedInIdentity() throws Exception {
        linked();
        click(R.id.btn_ros);
        assertTrue(page().contains("Registr osob: Jan Novák") && page().contains("IČO 12345678"));
        click(R.id.btn_rob1);
        assertTrue(page().contains("Husova 14"));
        click(R.id.btn_rob2);
        assertTrue(page().contains("Využití údajů ROB: Jan Novák"));
        // Splitting on "<li>" gives one more part than there are entries: the read after linking,
        // readRos and rob1's read make three.
        assertEquals(3, page().split("<li>").length - 1);
        // No idle between the click and recreate, so the action is running when the activity is
        // rebuilt.
        activity.findViewById(R.id.btn_ros).performClick();
        activity.recreate();
        idle();
        assertFalse(MRobApplication.isActionRunning());
    }

    @Test
    public void lostSessionSignsInAgain() throws Exception {
        linked();
        // Dropping every session is what a server restart does; the next click must sign in again
        // and still show the read page.
        Servers.sessions.clear();
        click(R.id.btn_ros);
        assertTrue(page().contains("Registr obyvatel: Jan Novák"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_ros).getVisibility());
    }

    @Test
    public void wrongFactorRefusalAndNoServerShowTheirToasts() throws Exception {
        // Each status from PEIG gets its own toast; after Servers.stop, status 0 gives the
        // communication error toast, and the next test's launch starts the servers again.
        MRobApplication.setProofingLevel(Constants.PROOFING_ROB);
        PeigProvider.status = "FACTOR";
        launch(true);
        assertEquals("Chybně zadaný osobní faktor!", ShadowToast.getTextOfLatestToast());
        PeigProvider.status = "REFUSED";
        launch(true);
        assertEquals("Odmítnuto uživatelem.", ShadowToast.getTextOfLatestToast());
        PeigProvider.status = "OK";
        Servers.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("Chyba komunikace.", ShadowToast.getTextOfLatestToast());
    }

    private void linked() throws Exception {
        activity = launch(true);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Idles after clicking so the click's network work and callbacks finish before the caller
     * asserts.
     */
    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Answers the most recent AlertDialog, whichever screen opened it.
     */
    private static void answerDialog(int button) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private String page() {
        return Start.page(activity);
    }
}
