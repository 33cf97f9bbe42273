/*
 * Collects a UAN and password, optionally remembers them in the private "loginPrefs" preferences,
 * and starts ClaimCaptchaActivityNew once the UAN has at least 12 characters and the password is
 * not empty. Before the hand-off, the MD5 hex of the password is wrapped in a fixed literal on
 * both sides and that string is hashed with SHA-512. Only the resulting hex string travels in the
 * intent. onCreate sizes and loads a banner ad and restores any saved credentials.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ClaimLoginActivity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences prefs;
    private EditText uanInput;
    private EditText passwordInput;
    private SharedPreferences.Editor prefsEditor;
    private CheckBox saveCheckBox;

    private AdView adView;

    private Boolean saveLogin;
    private Button loginButton;
    private String uanNumber;
    private String password;

    /**
     * BigInteger(1, digest) reads the 16 digest bytes as a positive number whose hex form drops
     * leading zeros; a digest starting with byte 0x0a gives 31 digits, so one "0" is added in
     * front. The input is encoded with the platform default charset, and the method returns null
     * if MD5 is unavailable.
     */
    public static String md5Hex(String message) {
        String hash;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            hash = new BigInteger(1, md.digest()).toString(16);
            // left-pad to the full 32 hex digits
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = null;
        }
        return hash;
    }

    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Each byte is masked to 0..255 and OR'd with 0x100 so that toHexString always gives three
     * digits, of which substring(1, 3) keeps the last two; for example, byte 0x05 becomes 0x105,
     * then "105", then "05". The 64-byte digest gives 128 hex characters.
     */
    public static String sha512Hex(final String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] hash = digest.digest(message.getBytes("UTF-8"));
        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < hash.length; i++) {
            hexString.append(Integer.toHexString(hash[i] & 0xff | 0x100).substring(1, 3));
        }

        return hexString.toString();
    }


    /**
     * Overwrites the password field with its hash; onClick reads the field again from the input
     * before each call, so the hash is always computed from the typed text.
     */
    public void proceedToCaptcha() {
        // the portal expects SHA-512 of the wrapped MD5 hash of the password
        password = "kr9rk" + md5Hex(password) + "kr9rk";

        try {
            password = sha512Hex(password);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        Intent intent = new Intent(this, ClaimCaptchaActivityNew.class);
        intent.putExtra("uannumber", uanNumber);
        intent.putExtra("password", password);
        startActivity(intent);
    }

    public void loadAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }


    @Override
    public void onClick(View v) {
        // Input is read and preferences are written only for the login button, and this happens
        // before validation, so rejected input is also remembered when the box is checked.
        if (v == loginButton) {


            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(uanInput.getWindowToken(), 0);

            uanNumber = uanInput.getText().toString();
            password = passwordInput.getText().toString();

            if (saveCheckBox.isChecked()) {
                prefsEditor.putBoolean("saveLogin", true);
                prefsEditor.putString("username", uanNumber);
                prefsEditor.putString("password", password);
            } else {

                // Clearing removes every key in loginPrefs, including the saveLogin flag, so the
                // fields start empty on the next launch.
                prefsEditor.clear();

            }
            // commit writes synchronously, so the saved state is on disk before proceedToCaptcha
            // starts the next activity.
            prefsEditor.commit();

        }


        // Each failed check sets an error and requests focus, and the UAN checks run last; a
        // 10-digit UAN with an empty password marks both fields and leaves focus on the UAN.
        if (TextUtils.isEmpty(password)) {

            passwordInput.setError(getString(R.string.password_cannot_be_empty));
            passwordInput.requestFocus();

        }

        if (uanNumber.length() < 12) {

            uanInput.setError(getString(R.string.invalid_uan_number));
            uanInput.requestFocus();
        }

        if (TextUtils.isEmpty(uanNumber)) {
            uanInput.setError(getString(R.string.uan_number_cannot_be_empty));
            uanInput.requestFocus();
        }

        // Proceeds only when all three checks pass; for example, a 12-character UAN with any
        // non-empty password is accepted, while an 11-character one is not.
        if (!TextUtils.isEmpty(uanNumber) && uanNumber.length() >= 12 && !TextUtils.isEmpty(password)) {
            proceedToCaptcha();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim);


        FrameLayout adContainerView = findViewById(R.id.adView_home);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ads));
        adContainerView.addView(adView);

        loadAd();


        //Get the reference of the views


        loginButton = findViewById(R.id.buttonLogin);

        loginButton.setOnClickListener(this);
        uanInput = findViewById(R.id.editTextUsername);
        passwordInput = findViewById(R.id.editTextPassword);
        saveCheckBox = findViewById(R.id.saveLoginCheckBox);

        //Creating the instance of the SharedPreference for the saving the state
        // of the Checkbox after app restart

        prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();


        //Check if the checkbox is selected and insert the stored value of
        //the username and password back into the corresponding field

        saveLogin = prefs.getBoolean("saveLogin", false);

        // Restores the stored UAN and plain password and ticks the box again, so the next click
        // saves them again unless the box is unticked.
        if (saveLogin) {
            uanInput.setText(prefs.getString("username", ""));
            passwordInput.setText(prefs.getString("password", ""));
            saveCheckBox.setChecked(true);
        }

    }

}
