/*
 * Signs a member in to the EPF passbook website and passes the balances and statement rows it
 * scrapes to BalanceActivity. On start it loads a banner ad and, if a network is up, fetches the
 * login page to show its captcha. The submit button then starts LoginTask, MemberListTask and
 * StatementTask in a chain, each started from the previous task's onPostExecute. The tasks share
 * activity fields: cookies from the captcha request go with every later request, and the member
 * id, token and ajax path read from the passbook page shape the statement request. A failure at a
 * step dismisses the progress dialog and shows a NetworkErrorDialog or an alert.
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

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaActivityNew extends AppCompatActivity {

    /**
     * Background tasks write these fields and later onPostExecute callbacks read them; since each
     * task is started from the previous task's onPostExecute, every write happens before the
     * matching read.
     */
    String uanNumber,password, captchaAnswer,ajaxPath,captchaBase64,loginResponse,passbookResponse,totalBalance,employeeBalance,employerBalance,passbookHtml,tableHtml;
    EditText captchaInput;
    /**
     * Raw cookie name-to-value map from the login page response; requests two to four send it back
     * unchanged, and that is what links them to the same session.
     */
    Map cookies;
    ProgressDialog progressDialog;
    ImageView captchaImage;
    Button submitButton;
    String  memberSummaryValue;
    String memberId;
    String memberIdToken;
    /**
     * Filled from statementRows on success, or with a single "No Record(s) Found" entry when no
     * table is found, and sent to BalanceActivity as the "statement" extra.
     */
    ArrayList<String> statementLines = new ArrayList<>();
    /**
     * Flat list holding five strings per table row read: month, two contribution cells, interest
     * and transfer.
     */
    ArrayList<String> statementRows = new ArrayList<>();
    private AdView adView;
    /**
     * Converts the screen width from pixels to dp by dividing by density; for example, 1080 px at
     * density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize buildAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get an adaptive ad size for this width.
        return  AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Returns true only when there is an active network and it reports connected; with no active
     * network the first check short-circuits and returns false.
     */
    public final boolean isNetworkAvailable() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Needs adView created with its unit id set, as onCreate does; the size is set before loadAd
     * is called.
     */
    public void loadAd() {

        // Create an ad request to load an ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }



    /**
     * Hides the image and shows the loading panel; CaptchaLoadTask.onPostExecute reverses this. A
     * reload also replaces the cookies, so the new captcha belongs to a fresh session.
     */
    public void Refresh(View v) {
        findViewById(R.id.imageView).setVisibility(View.GONE);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        new CaptchaLoadTask().execute();
    }


    /**
     * Fetches the login page on a worker thread, stores its cookies and the captcha's Base64 text,
     * then decodes and shows the image on the UI thread.
     */
    private class CaptchaLoadTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {



            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            StringBuilder output = new StringBuilder();
            try
            {
                // request 1

                Connection conn1 = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook/Login");

                // 100000 ms, that is 100 seconds, before the request fails with an IOException.
                conn1.timeout(100000);
                Connection.Response resp1 = conn1.execute();

                // Cookies are stored before the status check, so they are replaced even when the
                // status is not 200.
                cookies = resp1.cookies();

                // status of first request
                if (resp1.statusCode() == 200)
                {
                    Document document = Jsoup.parse(resp1.body());
                    // For a src such as "data:image/png;base64,AAAA" the text after the first
                    // comma is kept; with no comma indexOf gives -1, plus one is 0, and the whole
                    // value is kept.
                    Elements captchaImageElements = document.getElementsByAttributeValue("name", "imgCaptcha");
                    // The captcha image is an inline data URI; keep only the Base64 part.
                  captchaBase64 =  captchaImageElements.attr("src").substring(captchaImageElements.attr("src").indexOf(",") + 1);
                }
                else
                {
                    new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();
                }
            }
            catch (IOException e1)
            {
                output.append("Error : " + e1.getMessage() + "\n");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {

            super.onPostExecute(result);
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            // Null when no captcha was read; the image is decoded with the standard Base64 flags
            // and placed into the captcha ImageView.
            if(captchaBase64!=null) {
                byte[] decodedString = Base64.decode(captchaBase64.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                captchaImage.setImageBitmap(decodedByte);
            }
            else
                {
                    new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();
                }

        }
    }

    /**
     * Reads the "uannumber" and "password" extras from the launching intent; LoginTask sends them
     * later with the captcha answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);
        FrameLayout adContainerView = findViewById(R.id.adView_home);
        // Create an AdView and set the ad unit ID on it.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ads));
        adContainerView.addView(adView);
        loadAd();
        captchaImage = findViewById(R.id.imageView);
        TextView refresh = findViewById(R.id.refreshcaptcha);
        captchaInput = findViewById(R.id.editTextAnswer);
        submitButton = findViewById(R.id.buttonSubmit);
        uanNumber = getIntent().getStringExtra("uannumber");
        password = getIntent().getStringExtra("password");

        // The captcha is fetched only when a network is available; otherwise just the error dialog
        // is shown.
        if (!isNetworkAvailable())
        {

               new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();

        }
        else
        {
            new CaptchaLoadTask().execute();
        }


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The three checks are separate ifs, so an empty answer and a missing network can
                // both be reported; LoginTask starts only when the answer is non-empty and a
                // network is up.
                captchaAnswer = captchaInput.getText().toString();

                if(TextUtils.isEmpty(captchaAnswer))
                {
                    captchaInput.setError(getString(R.string.please_enter_captcha));
                    captchaInput.requestFocus();
                }
                if(!isNetworkAvailable())
                {
                    new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();
                }
                if (!TextUtils.isEmpty(captchaAnswer) && isNetworkAvailable())
                {

                        new LoginTask().execute();


                }
            }
        });




    }
    /**
     * Posts the credentials and captcha answer to the login endpoint; its result string picks an
     * error alert, the next task or a network error.
     */
    private class LoginTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // This dialog stays up through the member and statement requests and is dismissed
            // either in an error branch here or in MemberListTask, or in StatementTask.onPostExecute.
            progressDialog = new ProgressDialog(CaptchaActivityNew.this);
            progressDialog.setTitle(getString(R.string.claim_status));
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try
            {
                Connection conn2 = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook/passbook/api/ajax/checkLogin");
                // Sending the captcha request's cookies lets the server tie this answer to the
                // image it served in that session.
                conn2.cookies(cookies);
                conn2.ignoreContentType(true);
                conn2.method(Connection.Method.POST);
                conn2.followRedirects(true);
                // These headers, with the user agent, referrer and content type set below, match
                // an XMLHttpRequest form post from the site's own login page.
                conn2.header("Host", "passbook.epfindia.gov.in");
                conn2.header("Connection", "keep-alive");
                conn2.userAgent("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36");
                conn2.header("X-Requested-With", "XMLHttpRequest");
                conn2.header("Origin", "https://passbook.epfindia.gov.in");
                conn2.referrer("https://passbook.epfindia.gov.in/MemberPassBook/Login");
                conn2.header("Accept-Encoding", "gzip, deflate, br");
                conn2.header("Accept-Language", "en-GB,en;q=0.9,hi-IN;q=0.8,hi;q=0.7,mr-IN;q=0.6,mr;q=0.5,en-US;q=0.4");
                conn2.header("Sec-Fetch-Site", "same-origin");
                conn2.header("Sec-Fetch-Mode", "cors");
                conn2.header("Sec-Fetch-Dest", "empty");
                conn2.header("Accept", "application/json, text/javascript, */*; q=0.01");
                conn2.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Sent as URL-encoded form fields named captcha, password and username, as the
                // Content-Type header states.
                conn2.data("captcha", captchaAnswer);
                conn2.data("password", password);
                conn2.data("username", uanNumber);
                // 300000 ms, or five minutes; the later requests use the same limit.
                conn2.timeout(300000);

                // get the response and parse html
                Connection.Response resp2 = conn2.execute();
                // The outcome is chosen by substring match on the body: known error texts map to
                // "credentialerror" or "captchaerror", and any other body gives null.
                loginResponse = resp2.body();
                if (loginResponse.contains("Invalid User Name or Password"))
                    return "credentialerror";
                else if (loginResponse.contains("Invalid Captcha code !"))
                    return "captchaerror";

            }
             catch (IOException e) {
                new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String loginerror)
        {
            super.onPostExecute(loginerror);

            // In both error alerts, OK finishes this activity, so the user leaves this screen and
            // no further request is made.
            if(loginerror == "credentialerror")
           {
               progressDialog.dismiss();
               AlertDialog.Builder dialog = new AlertDialog.Builder(CaptchaActivityNew.this);
               dialog.setTitle("Error...");
               dialog.setCancelable(true);
               dialog.setMessage(getString(R.string.invalid_username_or_password));
               dialog.setPositiveButton(Html.fromHtml("<font color='#954CFB'>OK</font>"), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface alert, int i) {

                       finish();

                   }
               });

               AlertDialog alert = dialog.create();
               alert.show();
            }
            else if(loginerror!=null&&loginerror.equals("captchaerror")) {
                progressDialog.dismiss();
                AlertDialog.Builder dialog = new AlertDialog.Builder(CaptchaActivityNew.this);
                dialog.setTitle("Error...");
                dialog.setCancelable(true);
                dialog.setMessage(getString(R.string.invalid_captcha_code));
                dialog.setPositiveButton(Html.fromHtml("<font color='#954CFB'>OK</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert, int i) {

                        finish();

                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();

            }

            else if (loginResponse != null)
            { // request 3
                // A null result with a stored login response means no known error text was found,
                // so the passbook page is requested next; the progress dialog stays up.
                new MemberListTask().execute();
            }
            else
            {   progressDialog.dismiss();
                new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();
            }

        }
    }
    /**
     * Loads the passbook page with the session cookies, reads the member id and token from the
     * member dropdown, and finds the statement endpoint path in the page's last script.
     */
    private class MemberListTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            try
            {


                Connection conn3 = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook/passbook");
                conn3.cookies(cookies);
                conn3.ignoreContentType(true);
                conn3.followRedirects(true);

                conn3.header("Host", "passbook.epfindia.gov.in");
                conn3.header("Connection", "keep-alive");

                conn3.userAgent("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36");

                conn3.header("Accept-Encoding", "gzip, deflate, br");

                conn3.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");

                conn3.timeout(300000);

                // get the response and parse html
                Connection.Response resp3 = conn3.execute();
                passbookResponse = resp3.body();
                Document document = Jsoup.parse(String.valueOf(passbookResponse));
                // The ":gt(0)" selector skips the first option; the loop keeps the last one, so
                // with three options memberId and memberIdToken come from the third.
                List<Element> options = document.select("#selectmid option:gt(0)");

                for (Element option : options) {
                    memberId = option.text();
                    memberIdToken = option.attr("value");
                }

                Elements scriptElements = document.getElementsByTag("script");

                // The statement endpoint path is embedded in an inline script.
                Pattern MY_PATTERN = Pattern.compile("/passbook/ajax/.*");
                // Since "." does not match a line break, the match runs to the end of that script
                // line; for a line ending "/passbook/ajax/x';" the group is "/passbook/ajax/x';",
                // and removing "';" leaves "/passbook/ajax/x".
                Matcher m = MY_PATTERN.matcher(scriptElements.last().toString());

                if (m.find()) {
                    ajaxPath = m.group();
                    ajaxPath =  ajaxPath.replace("';","");
                }



            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The next step depends only on the page having been fetched; ajaxPath is not checked
            // here.
            if (passbookResponse != null)
            {
                new StatementTask().execute();
            }
            else {
                progressDialog.dismiss();
                new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();
            }

        }
    }

    /**
     * Posts the member id and token to the ajax path, extracts the balances and statement rows
     * from the returned HTML, and opens BalanceActivity when a total balance was found.
     */
    private class StatementTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {

            try
            {
                // ajaxPath begins with a slash, so it is appended straight after the site prefix.
                Connection conn4 = Jsoup.connect("https://passbook.epfindia.gov.in/MemberPassBook" + ajaxPath);
                conn4.cookies(cookies);
                conn4.ignoreContentType(true);
                conn4.method(Connection.Method.POST);
                conn4.followRedirects(true);

                conn4.header("Host", "passbook.epfindia.gov.in");
                conn4.header("Connection", "keep-alive");

                conn4.userAgent("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36");

                conn4.header("Accept-Encoding", "gzip, deflate, br");

                conn4.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");

                conn4.data("mid", memberId);
                conn4.data("midToken", memberIdToken);
                // The table name is "tbl_" plus the member id, the same id used to find the
                // statement table below.
                conn4.data("tbl", "tbl_"+memberId);
                conn4.timeout(300000);

                // get the response and parse html
                Connection.Response resp4 = conn4.execute();
                // The body must be a JSON array of objects with an "html" key; the loop keeps the
                // last object's html.
                JSONArray jsonArray = new JSONArray(resp4.body());

                for(int i=0;i<jsonArray.length();i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    passbookHtml = jsonObject.getString("html");
                }

               Document passbook = Jsoup.parse(passbookHtml);
               // Cell 1 of the first three summary rows gives the employee balance, employer
               // balance and member summary value; the two balances are replaced a few steps later
               // by footer values.
               Element summaryContainer = passbook.select("div#div_pb_data_start").get(0);
               Element employeeRow = summaryContainer.select("tr").get(0);
               employeeBalance = employeeRow.select("td").get(1).text();
               Element  employerRow = summaryContainer.select("tr").get(1);
               employerBalance = employerRow.select("td").get(1).text();
               Element  summaryRow = summaryContainer.select("tr").get(2);
               memberSummaryValue = summaryRow.select("td").get(1).text();
               Element  tableElement = passbook.select("table#tbl_"+memberId).get(0);
               tableHtml = tableElement.toString();
               // The substring runs from the first "<table" up to the last "</table>", which is
               // cut off; Jsoup closes the open table when it parses the wrapped document.
               Document doc = Jsoup.parse("<!DOCTYPE html><html><body>"+ tableHtml.substring(tableHtml.indexOf("<table"),tableHtml.lastIndexOf("</table>"))+"</body></html>");
               // Footer cells 1, 2 and 5 give the employee, employer and total balances; a missing
               // footer throws NullPointerException, which is caught below.
               Element tableFooter = doc.select("tfoot.tfooter").first();
                employeeBalance  = tableFooter.select("td").get(1).text();
                employerBalance  = tableFooter.select("td").get(2).text();
                totalBalance= tableFooter.select("td").get(5).text();

                Element table = doc.select("table").first();
                if (table != null) {

                   List<Element> rows = table.select("tr");

                    // Rows 0 and 1 and the last row are skipped; with 6 rows only indexes 2, 3 and
                    // 4 are read. Each row read must have at least eight cells, since cell 7 is
                    // used; an index error here is caught below like a failed request.
                    for(int i=2;i<rows.size()-1;i++) {
                        Element row = rows.get(i);
                        List<Element> tds = row.select("td");
                        String monthYear = tds.get(0).text();
                        String cont1 = tds.get(2).text();
                        String cont2 = tds.get(3).text();
                        String interest = tds.get(4).text();
                        String transfer = tds.get(7).text();

                        statementRows.add(monthYear);
                        statementRows.add(cont1);
                        statementRows.add(cont2);
                        statementRows.add(interest);
                        statementRows.add(transfer);

                    }
                    // Copies every collected row group in order; statementRows keeps its own copy.
                    statementLines.addAll(statementRows);

                } else {
                    statementLines.add(0, "No Record(s) Found");
                }

            }
            catch (IOException | JSONException | IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
                // a statement that could not be read opens no balance screen
                totalBalance = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Dismissed before the branch, so the dialog closes whether the result screen or the
            // error dialog follows.
            progressDialog.dismiss();
            if (totalBalance == null) {
                new NetworkErrorDialog(CaptchaActivityNew.this).showDialog();
                return;
            }

            // BalanceActivity gets the extras "statement", "empbal", "emrbal", "totalbal" and
            // "memid"; the statement list travels as a serializable ArrayList.
            Intent balanceIntent = new Intent(CaptchaActivityNew.this, BalanceActivity.class);
            balanceIntent.putExtra("statement", statementLines);
            balanceIntent.putExtra("empbal", employeeBalance);
            balanceIntent.putExtra("emrbal", employerBalance);
            balanceIntent.putExtra("totalbal", totalBalance);
            balanceIntent.putExtra("memid", memberId);
            startActivity(balanceIntent);


        }
    }



}
