/*
 * Drives the two captcha screens end to end with Robolectric, against a PassbookPortal that each
 * test starts and stops. ClaimCaptchaActivityNew's result goes as HTML to ClaimWebviewActivity,
 * and CaptchaActivityNew's goes as extras to BalanceActivity. Each answer is taken from
 * portal.lastCaptcha(), so it always belongs to the screen that fetched a captcha last. AsyncTasks
 * run inline, and start and submit idle the main looper, so every chained task, dialog and next
 * activity is in place before assertions run.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PassbookPortal;

/** The claim-status and passbook-balance jobs against the stand-in portal, which these tests start. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaJobsTest {

    /**
     * JUnit makes a new instance per test, so sessions and lastCaptcha never carry over between
     * tests.
     */
    private final PassbookPortal portal = new PassbookPortal();

    @Before
    public void startPortal() throws Exception {
        // started inside the test's Android environment, so that its TLS comes from the same provider as the app's
        portal.start();
        // each AsyncTask's work runs as it is started; idling the main looper then runs the rest of the chain
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() creates, starts and resumes the activity; the idle that follows finishes what it
        // posted, so a captcha has been issued when this returns.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void submit(Activity screen, String captcha) {
        ((EditText) screen.findViewById(R.id.editTextAnswer)).setText(captcha);
        screen.findViewById(R.id.buttonSubmit).performClick();
        // Idling after the click lets the whole chain of requests finish, together with the dialog
        // or next activity it brings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Shows the error dialog that a wrong answer brings, and that its OK closes the screen. */
    private static void assertErrorClosesScreen(Activity screen, int message) {
        assertEquals(screen.getString(message), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isFinishing turns true only once the screen has called finish.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void claimStatusFromTheLauncher() {
        // Uses the login screen's real output, so the captcha screen gets the UAN and the hashed
        // password as the app sends them.
        Intent captchaIntent = shadowOf(ClaimLoginActivityTest.logIn("100200300400", "Secret@123", false))
                .getNextStartedActivity();

        ClaimCaptchaActivityNew screen = start(ClaimCaptchaActivityNew.class, captchaIntent);
        ImageView captcha = screen.findViewById(R.id.imageView);
        // 150 is the width of the PNG the portal draws, so the image shown is the one it sent.
        assertEquals(150, ((BitmapDrawable) captcha.getDrawable()).getBitmap().getWidth());
        // Appending X gives six characters where the portal's captchas have five, so this answer
        // can never match.
        submit(screen, portal.lastCaptcha() + "X");
        assertErrorClosesScreen(screen, R.string.invalid_captcha_code);

        // Refresh brings a new captcha with a new session, and only its answer signs in
        ClaimCaptchaActivityNew retry = start(ClaimCaptchaActivityNew.class, captchaIntent);
        // Starting the retry issued a fresh captcha; keeping its text lets the next check show
        // that Refresh issued another.
        String first = portal.lastCaptcha();
        retry.findViewById(R.id.refreshcaptcha).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(first, portal.lastCaptcha());
        submit(retry, portal.lastCaptcha());

        Intent statementIntent = shadowOf(retry).getNextStartedActivity();
        assertEquals(ClaimWebviewActivity.class.getName(), statementIntent.getComponent().getClassName());
        String statement = statementIntent.getStringExtra("statement");
        assertTrue(statement, statement.contains("<td>MHBAN250300012345</td>") && statement.contains("<td>Under Process</td>"));

        ClaimWebviewActivity web = start(ClaimWebviewActivity.class, statementIntent);
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the only child of the content frame, because the activity set it directly
        // as its content view.
        assertEquals(statement, shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void passbookBalance() throws Exception {
        // The password here is one character short of the one that signs in below, so the portal
        // rejects it.
        Intent wrong = new Intent(RuntimeEnvironment.getApplication(), CaptchaActivityNew.class)
                .putExtra("uannumber", "100900800700").putExtra("password", ClaimLoginActivityTest.portalHash("Pass#987"));
        CaptchaActivityNew screen = start(CaptchaActivityNew.class, wrong);
        submit(screen, portal.lastCaptcha());
        assertErrorClosesScreen(screen, R.string.invalid_username_or_password);

        Intent right = new Intent(wrong).putExtra("password", ClaimLoginActivityTest.portalHash("Pass#9876"));
        CaptchaActivityNew retry = start(CaptchaActivityNew.class, right);
        submit(retry, portal.lastCaptcha());

        Intent balanceIntent = shadowOf(retry).getNextStartedActivity();
        assertEquals(BalanceActivity.class.getName(), balanceIntent.getComponent().getClassName());
        assertEquals("DLCPM00987650000098765", balanceIntent.getStringExtra("memid"));
        assertEquals("4800", balanceIntent.getStringExtra("empbal"));
        assertEquals("1470", balanceIntent.getStringExtra("emrbal"));
        assertEquals("21270", balanceIntent.getStringExtra("totalbal"));
        assertEquals(Arrays.asList("Apr-2025", "2400", "735", "0", "15000", "May-2025", "2400", "735", "0", "0"),
                balanceIntent.getSerializableExtra("statement"));

        BalanceActivity balance = start(BalanceActivity.class, balanceIntent);
        // Shows the member id, then seven rows: the three balances, the column header, and one row
        // per month with its four amounts joined by " | ".
        assertEquals(Arrays.asList("DLCPM00987650000098765", "Employee share = 4800", "Employer share = 1470",
                "Total balance = 21270", "Wage month = Employee | Employer | Interest | Transfer",
                "Apr-2025 = 2400 | 735 | 0 | 15000", "May-2025 = 2400 | 735 | 0 | 0"), ClaimDetailActivityTest.shown(balance));
    }

    @Test
    public void aStatementThatCannotBeReadShowsTheNetworkErrorAndOpensNothing() throws Exception {
        // this member has no claims, so the portal's claim status fragment holds no table
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimCaptchaActivityNew.class)
                .putExtra("uannumber", "100300500700").putExtra("password", ClaimLoginActivityTest.portalHash("Plain@2468"));
        ClaimCaptchaActivityNew claims = start(ClaimCaptchaActivityNew.class, intent);
        submit(claims, portal.lastCaptcha());
        // A response with no claim table is reported with the same network_error dialog as a
        // failed connection, and no screen opens.
        assertEquals(claims.getString(R.string.network_error), latestDialogMessage());
        assertNull(shadowOf(claims).getNextStartedActivity());

        // the portal goes away as the fourth task, the statement request, starts
        int[] started = {0};
        // The counter is an int array because a lambda cannot change a captured local int.
        // Stopping the portal just before the fourth task runs makes that request fail after the
        // earlier ones succeeded.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (++started[0] == 4) {
                portal.stop();
            }
            task.run();
        });
        // Keeps the member's extras but targets CaptchaActivityNew, so the passbook path signs in
        // with the same account.
        CaptchaActivityNew balance = start(CaptchaActivityNew.class, new Intent(intent).setClass(claims, CaptchaActivityNew.class));
        submit(balance, portal.lastCaptcha());
        assertEquals(balance.getString(R.string.network_error), latestDialogMessage());
        assertNull(shadowOf(balance).getNextStartedActivity());
    }

    @Test
    public void withoutANetworkTheErrorDialogShowsAndNothingIsSent() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screens show the error and send nothing, as the unchanged
        // lastCaptcha below shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String issued = portal.lastCaptcha();

        ClaimCaptchaActivityNew screen = start(ClaimCaptchaActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), ClaimCaptchaActivityNew.class));
        assertEquals(screen.getString(R.string.network_error), latestDialogMessage());

        // An empty answer is refused on the field with please_enter_captcha before any request.
        submit(screen, "");
        EditText answer = screen.findViewById(R.id.editTextAnswer);
        assertEquals(screen.getString(R.string.please_enter_captcha), answer.getError().toString());
        // assertSame shows that the portal issued no new captcha string at all, so no request
        // reached it.
        assertSame(issued, portal.lastCaptcha());
    }
}
