/*
 * Drives a login-and-fetch sequence against the EPF member passbook portal through four chained
 * background tasks that share state through activity fields. LoadCaptchaTask loads the login page,
 * keeps its session cookies and shows the captcha image embedded in it. The submit button then
 * runs CheckLoginTask, which posts the captcha answer together with the UAN and hashed password
 * from the intent. After a good login, FetchPassbookTask scrapes the member id, its token and the
 * claim status path from the passbook page. FetchStatementTask then posts these to that path and
 * hands the extracted table HTML to ClaimWebviewActivity, so each task needs the fields filled by
 * the one before it.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brararia.aseelzameer.epfbalanceclaimstatus.dialog.NetworkErrorDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClaimCaptchaActivityNew extends AppCompatActivity {

    private AdView adView;
    ImageView captchaImage;
    EditText captchaInput;
    Button submitButton;
    String captchaAnswer;
    ProgressDialog progressDialog;
    String uanNumber;
    String password;
    /**
     * Session cookies from the login page response. Every later request sends them, so
     * LoadCaptchaTask must have run before any other task starts.
     */
    Map cookies;
    Document statementDocument;
    String captchaBase64;
    String loginResponse;
    String passbookHtml;

    ArrayList<String> itemTitle = new ArrayList<>();
    ArrayList<String> itemValue = new ArrayList<>();

    /**
     * Path fragment taken from the passbook page script, which FetchStatementTask appends to the
     * portal base URL. It stays unset when the pattern never matches.
     */
    String claimStatusPath;

    String statementHtml;

    /**
     * Both values come from the last option of the member selector that the loop in
     * FetchPassbookTask visits, so with several member ids only the last one is used.
     */
    String memberId;
    String memberIdToken;

    /**
     * Converts the display width from pixels to density-independent units and asks for an anchored
     * adaptive banner of that width; for example, 1080 px at density 2.75 gives (int) 392.7 = 392.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void loadAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }

    /**
     * Returns false both when there is no active network and when the active one reports itself
     * not connected.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Hides the current captcha and shows the loading panel, then fetches a new captcha with new
     * session cookies; LoadCaptchaTask.onPostExecute switches the visibility back.
     */
    public void Refresh(View view) {
        findViewById(R.id.imageView).setVisibility(View.GONE);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        new LoadCaptchaTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claimcaptcha);

        FrameLayout adContainerView = findViewById(R.id.adView_home);
        adView = new AdView(this);

        //set ad unit Id stored in string xml
        adView.setAdUnitId(getString(R.string.banner_ads));
        adContainerView.addView(adView);

        loadAd();

        captchaImage = findViewById(R.id.imageView);

        TextView refreshTxt = findViewById(R.id.refreshcaptcha);
        captchaInput = findViewById(R.id.editTextAnswer);
        submitButton = findViewById(R.id.buttonSubmit);

        uanNumber = getIntent().getStringExtra("uannumber");
        password = getIntent().getStringExtra("password");

        // The first captcha, and with it the cookies, loads only when a network is present;
        // otherwise cookies stays unset until Refresh runs.
        if (!isNetworkAvailable()) {
            new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();
        } else {
            new LoadCaptchaTask().execute();

        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                captchaAnswer = captchaInput.getText().toString();

                // The empty-answer check and the network check each give their own feedback
                // independently, so both can show at once; the login task starts only when both
                // pass.
                if (TextUtils.isEmpty(captchaAnswer)) {

                    captchaInput.setError(getString(R.string.please_enter_captcha));
                    captchaInput.requestFocus();
                }

                if (!isNetworkAvailable()) {
                    new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();
                }

                if (!TextUtils.isEmpty(captchaAnswer) && isNetworkAvailable()) {

                    new CheckLoginTask().execute();
                }

            }
        });

    }

    /**
     * Posts the captcha answer, UAN and hashed password as form fields to the portal's login check
     * endpoint, reusing the cookies of the captcha page so that the answer belongs to the session
     * that produced the image.
     */
    private class CheckLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                // Sent with browser-like AJAX headers and a 300000 ms (five minute) timeout; the
                // raw body is kept in loginResponse so that onPostExecute can tell a reply from a
                // failed request.
                loginResponse = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook/passbook/api/ajax/checkLogin")
                        .cookies(cookies)
                        .ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .followRedirects(true)
                        .header("Host", "passbook.epfindia.gov.in")
                        .header("Connection", "keep-alive")
                        .userAgent("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36")
                        .header("X-Requested-With", "XMLHttpRequest")
                        .header("Origin", "https://passbook.epfindia.gov.in")
                        .referrer("https://passbook.epfindia.gov.in/MemberPassBook/Login")
                        .header("Accept-Encoding", "gzip, deflate, br")
                        .header("Accept-Language", "en-GB,en;q=0.9,hi-IN;q=0.8,hi;q=0.7,mr-IN;q=0.6,mr;q=0.5,en-US;q=0.4")
                        .header("Sec-Fetch-Site", "same-origin")
                        .header("Sec-Fetch-Mode", "cors")
                        .header("Sec-Fetch-Dest", "empty")
                        .header("Accept", "application/json, text/javascript, */*; q=0.01")
                        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                        .data("captcha", captchaAnswer)
                        .data("password", password)
                        .data("username", uanNumber)
                        .timeout(300000)
                        .execute()
                        .body();


                // The body is matched by substring against the portal's two known error texts; any
                // other body counts as a passed login and falls through to return null.
                if (loginResponse.contains("Invalid User Name or Password")) {

                    return "credentialerror";

                }
                if (loginResponse.contains("Invalid Captcha code !")) {

                    return "captchaerror";

                }


            } catch (IOException e) {

                new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();

            }

            // null stands for both a passed login and an IOException; onPostExecute tells them
            // apart through loginResponse.
            return null;

        }

        protected void onPreExecute() {
            super.onPreExecute();

            // This one dialog stays up through FetchPassbookTask and FetchStatementTask and is
            // dismissed by whichever step ends the chain.
            progressDialog = new ProgressDialog(ClaimCaptchaActivityNew.this);
            progressDialog.setTitle(getString(R.string.claim_status));
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.show();

        }

        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Both error outcomes dismiss the progress dialog and show an alert whose OK button
            // finishes this activity.
            if (s == "credentialerror") {

                progressDialog.dismiss();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ClaimCaptchaActivityNew.this);
                builder1.setTitle("Error...");
                builder1.setCancelable(true);
                builder1.setMessage(getString(R.string.invalid_username_or_password));
                builder1.setPositiveButton(Html.fromHtml("<font color=\'#954CFB\'>OK</font>"),
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {

                                 ClaimCaptchaActivityNew.this.finish();
                             }
                         });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            } else if (s != null && s.equals("captchaerror")) {

                progressDialog.dismiss();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ClaimCaptchaActivityNew.this);
                builder1.setTitle("Error...");
                builder1.setCancelable(true);
                builder1.setMessage(getString(R.string.invalid_captcha_code));
                builder1.setPositiveButton(Html.fromHtml("<font color=\'#954CFB\'>OK</font>"),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                ClaimCaptchaActivityNew.this.finish();
                            }
                        });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            } else if (loginResponse != null) {

                // Any other reply means the login passed, so the passbook fetch starts while the
                // progress dialog is still showing.
                new FetchPassbookTask().execute();


            } else {

                progressDialog.dismiss();
                new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();

            }

        }
    }


    /**
     * Final step: posts the member id, its token and a table name built from the id to the claim
     * status path, then keeps only the table markup from the returned HTML fragment.
     */
    private class FetchStatementTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();
            // statementDocument stays null when the request, the JSON parsing or the table cut
            // fails, so that case shows the network error dialog instead of opening the web view.
            if (statementDocument == null) {
                new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();
                return;
            }
            Intent intent = new Intent(ClaimCaptchaActivityNew.this, ClaimWebviewActivity.class);
            intent.putExtra("statement", statementDocument.toString());
            startActivity(intent);

        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                // claimStatusPath starts with "/passbook/ajax/", so it joins the MemberPassBook
                // base directly; the tbl field is the id with a prefix, for example memberId
                // "ABC123" gives "tbl_ABC123".
                String statementResponse = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook" + claimStatusPath)
                        .cookies(cookies)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .header("Host", "passbook.epfindia.gov.in")
                        .header("Connection", "keep-alive")
                        .userAgent("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36")
                        .header("Accept-Encoding", "gzip, deflate, br")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
                        .data("mid", memberId)
                        .data("midToken", memberIdToken)
                        .data("tbl", "tbl_" + memberId)
                        .timeout(300000)
                        .execute()
                        .body();


                // The body is a JSON array of objects, each with an html field; each pass
                // overwrites statementHtml, so only the html of the last element is kept.
                JSONArray statementResponseArray = new JSONArray(statementResponse);

                for (int i = 0; i < statementResponseArray.length(); i++) {

                    JSONObject jsonObject = statementResponseArray.getJSONObject(i);

                    // The cut that follows runs from the first "<table" up to, but not including,
                    // the last "</table>", and the Jsoup parser closes the open table when it
                    // builds the document.
                    statementHtml = jsonObject.getString("html");
                }


                // keep only the claim status table of the returned fragment
                statementDocument = Jsoup.parse("<!DOCTYPE html><html><body>" + statementHtml.substring(statementHtml.indexOf("<table"), statementHtml.lastIndexOf("</table>")) + "</body></html>");

            } catch (IOException | JSONException | IndexOutOfBoundsException | NullPointerException e) {
                // a fragment without a table, or an empty array, leaves statementDocument null
                e.printStackTrace();
            }


            // The result travels through statementDocument, not through the return value.
            return null;
        }
    }


    /**
     * Loads the passbook page with the logged-in cookies and scrapes the three values the
     * statement request needs: the member id and its token from the member selector, and the claim
     * status path from the page script.
     */
    private class FetchPassbookTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {

            try {

                passbookHtml = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook/passbook")
                        .cookies(cookies)
                        .ignoreContentType(true)
                        .followRedirects(true)
                        .header("Host", "passbook.epfindia.gov.in")
                        .header("Connection", "keep-alive")
                        .userAgent("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36")
                        .header("Accept-Encoding", "gzip, deflate, br")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
                        .timeout(300000)
                        .execute()
                        .body();


                Document passbookDocument = Jsoup.parse(String.valueOf(passbookHtml));
                // option:gt(0) skips the option at index 0 of #selectmid; for each remaining
                // option, the text is the member id and the value attribute is its token.
                Elements memberDetails = passbookDocument.select("#selectmid option:gt(0)");


                for (Element memberDetail : memberDetails) {

                    memberId = memberDetail.text();
                    memberIdToken = memberDetail.attr("value");

                }


                // The endpoint is searched for only in the last script element of the page.
                Elements scripts = passbookDocument.getElementsByTag("script");

                String script = scripts.last().toString();

                // the claim status endpoint path is embedded in the page script
                Pattern pattern = Pattern.compile("/passbook/ajax/(.*)/get-claim-status");
                Matcher matcher = pattern.matcher(script);


                // group() returns the whole match, from "/passbook/ajax/" to "/get-claim-status".
                // Because the greedy (.*) cannot cross a newline, the match reaches the last such
                // ending on that line, and any "';" inside the match is then removed.
                if (matcher.find()) {

                    claimStatusPath = matcher.group();
                    claimStatusPath = claimStatusPath.replace("';", "");

                }


            } catch (IOException e) {

                e.printStackTrace();
            }


            return null;

        }


        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            // Only a missing page body stops the chain here. A page without members or a path
            // still goes on to FetchStatementTask, whose failure then shows as a network error.
            if (passbookHtml != null) {


                new ClaimCaptchaActivityNew.FetchStatementTask().execute();

            } else {

                progressDialog.dismiss();
                new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();
            }
        }
    }

    /**
     * Fetches the login page without cookies and stores the cookies it sets as the session for
     * later tasks, then extracts the captcha image data. Each run replaces both, so a refreshed
     * captcha also starts a new session.
     */
    private class LoadCaptchaTask extends AsyncTask<Void, Void, Void> {

        StringBuilder output = new StringBuilder();

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                /* fire the request and get response */
                Connection.Response response = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook/Login")
                        .timeout(100000)
                        .execute();

                /*  get cookies for use in subsequent login  */
                cookies = response.cookies();

                /* local check to see return success or failure in connection */
                if (response.statusCode() == 200) {

                    /* parse the html */
                    Document document = Jsoup.parse(response.body());

                    /* the captcha image is embedded as a base64 data url */
                    Elements captchaImageElements = document.getElementsByAttributeValue("name", "imgCaptcha");
                    // The src is a data URL such as "data:image/png;base64,AAAA"; everything after
                    // the first comma is the base64 payload.
                    captchaBase64 = captchaImageElements.attr("src").substring(captchaImageElements.attr("src").indexOf(",") + 1);

                } else {

                    new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();

                }

            } catch (IOException e) {
                output.append("Error : ").append(e.getMessage()).append("\n");
            }

            return null;

        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread, so the loading panel is swapped back whatever the outcome.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);

            // Decodes the base64 text into image bytes and then into a bitmap. An unset payload,
            // as after a failed first load, shows the network error dialog instead.
            if (captchaBase64 != null) {
                byte[] decodedString = Base64.decode(captchaBase64.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                captchaImage.setImageBitmap(decodedByte);
            } else {

                new NetworkErrorDialog(ClaimCaptchaActivityNew.this).showDialog();
            }

        }

        protected void onPreExecute() {

            super.onPreExecute();

        }
    }
}
