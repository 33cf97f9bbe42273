/*
 * Tests the sign-in screen: its checks on the UAN and password fields, the Intent it sends to
 * ClaimCaptchaActivityNew, and how the save-login checkbox keeps or clears the fields for the next
 * launch. portalHash recomputes the expected hash with the JDK alone, so a change in the app's
 * hashing fails here. CaptchaJobsTest also uses logIn to reach the captcha screen.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClaimLoginActivityTest {

    /** What the portal expects for a password, computed here apart from the app's code. */
    static String portalHash(String password) throws Exception {
        // The MD5 hex of the password is wrapped in the literal kr9rk on both sides before
        // SHA-512. Both digests are lower-case hex, which is the form PassbookPortal compares
        // against.
        return hex("SHA-512", "kr9rk" + hex("MD5", password) + "kr9rk");
    }

    private static String hex(String algorithm, String text) throws Exception {
        // HexFormat.of() writes two lower-case digits per byte with no separators.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Starts the sign-in screen, fills it in and presses login. */
    static ClaimLoginActivity logIn(String uan, String password, boolean save) {
        ClaimLoginActivity activity = Robolectric.buildActivity(ClaimLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(uan);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.saveLoginCheckBox)).setChecked(save);
        // Leaves the started Intent and any field errors for the caller to inspect.
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    private static String field(ClaimLoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aValidLoginIsSavedAndStartsTheCaptchaScreenWithTheHashedPassword() throws Exception {
        Intent started = shadowOf(logIn("100200300400", "Secret@123", true)).getNextStartedActivity();
        assertEquals(ClaimCaptchaActivityNew.class.getName(), started.getComponent().getClassName());
        assertEquals("100200300400", started.getStringExtra("uannumber"));
        assertEquals(portalHash("Secret@123"), started.getStringExtra("password"));

        // A fresh activity reads what the saved login left, as the next app launch would.
        ClaimLoginActivity restarted = Robolectric.buildActivity(ClaimLoginActivity.class).setup().get();
        assertEquals("100200300400", field(restarted, R.id.editTextUsername));
        assertEquals("Secret@123", field(restarted, R.id.editTextPassword));
        assertTrue(((CheckBox) restarted.findViewById(R.id.saveLoginCheckBox)).isChecked());

        // a login without the box ticked clears what was kept
        logIn("100200300400", "Secret@123", false);
        ClaimLoginActivity cleared = Robolectric.buildActivity(ClaimLoginActivity.class).setup().get();
        assertEquals("", field(cleared, R.id.editTextUsername));
        assertFalse(((CheckBox) cleared.findViewById(R.id.saveLoginCheckBox)).isChecked());
    }

    @Test
    public void invalidInputShowsFieldErrorsAndStartsNothing() {
        // Eleven digits, one short of the twelve in the valid UAN above, bring the
        // invalid_uan_number error.
        ClaimLoginActivity activity = logIn("12345678901", "Secret@123", false);
        EditText uan = activity.findViewById(R.id.editTextUsername);
        EditText password = activity.findViewById(R.id.editTextPassword);
        assertEquals(activity.getString(R.string.invalid_uan_number), uan.getError().toString());

        uan.setText("");
        password.setText("");
        // With both fields empty, one click sets an empty-field error on each, and no screen
        // starts.
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals(activity.getString(R.string.uan_number_cannot_be_empty), uan.getError().toString());
        assertEquals(activity.getString(R.string.password_cannot_be_empty), password.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
