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

import com.brararia.aseelzameer.epfbalanceclaimstatus.network.NetworkErrorNotice;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import g.a.a_2;
import g.a.c_2;
import g.a.i.h;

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

    String uanNumber,password, captchaAnswer,ajaxPath,captchaBase64,loginResponse,passbookResponse,totalBalance,employeeBalance,employerBalance,passbookHtml,tableHtml;
    EditText captchaInput;
    Map cookies;
    ProgressDialog progressDialog;
    ImageView captchaImage;
    Button submitButton;
    String  memberSummaryValue;
    String memberId;
    String memberIdToken;
    ArrayList<String> statementLines = new ArrayList<>();
    ArrayList<String> statementRows = new ArrayList<>();
    private AdView adView;
    private AdSize buildAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the adaptive size. For example, 1080 px at density 2.625 gives
        // 411.
        int adWidth = (int) (widthPixels / density);

        // Get an adaptive ad size for this width.
        return  AdSize.a(this, adWidth);
    }
    public final boolean isNetworkAvailable() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public void loadAd() {

        // Create an ad request to load an ad.
        AdRequest adRequest = new AdRequest.Builder().d();
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }



    /**
     * Hides the image and shows the loading panel; CaptchaLoadTask.onPostExecute switches them
     * back.
     */
    public void Refresh(View v) {
        findViewById(R.id.imageView).setVisibility(View.GONE);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        new CaptchaLoadTask().execute();
    }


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

                a_2 conn1 = c_2.a("https://passbook.epfindia.gov.in/MemberPassBook/Login");

                conn1.e(100000);
                a_2.e_2 resp1 = conn1.a();

                // These cookies come from the page that served the captcha. They are stored in a
                // field so every later request can pass the same map.
                cookies = resp1.h();

                // status of first request
                if (resp1.u() == 200)
                {
                    h response = c_2.b(resp1.a());
                    g.a.k.c_2 html = response.q0("name", "imgCaptcha");
                    // The captcha image is an inline data URI; keep only the Base64 part.
                  captchaBase64 =  html.j("src").substring(html.j("src").indexOf(",") + 1);
                }
                else
                {
                    new NetworkErrorNotice(CaptchaActivityNew.this).show();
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
            // captchaBase64 is still null when the request failed or did not return status 200.
            if(captchaBase64!=null) {
                byte[] decodedString = Base64.decode(captchaBase64.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                captchaImage.setImageBitmap(decodedByte);
            }
            else
                {
                    new NetworkErrorNotice(CaptchaActivityNew.this).show();
                }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);
        FrameLayout adContainerView = findViewById(R.id.adView_home);
        // Create an AdView and set the ad unit ID on it.
        adView = new AdView(this);
        // The ad unit ID has to be set before loadAd runs, and loadAd sizes the ad from the screen
        // width.
        adView.setAdUnitId(getString(R.string.banner_ads));
        adContainerView.addView(adView);
        loadAd();
        captchaImage = (ImageView) findViewById(R.id.imageView);
        TextView refresh = (TextView) findViewById(R.id.refreshcaptcha);
        captchaInput = (EditText) findViewById(R.id.editTextAnswer);
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        // Either extra is null if the starting Intent did not set it. Both are sent unchanged in
        // the login form.
        uanNumber = getIntent().getStringExtra("uannumber");
        password = getIntent().getStringExtra("password");

        if (!isNetworkAvailable())
        {

               new NetworkErrorNotice(CaptchaActivityNew.this).show();

        }
        else
        {
            new CaptchaLoadTask().execute();
        }


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                captchaAnswer = captchaInput.getText().toString();

                // The three checks are separate. An empty answer with no network shows both the
                // field error and the notice, and login starts only when both conditions pass.
                if(TextUtils.isEmpty(captchaAnswer))
                {
                    captchaInput.setError(getString(R.string.please_enter_captcha));
                    captchaInput.requestFocus();
                }
                if(!isNetworkAvailable())
                {
                    new NetworkErrorNotice(CaptchaActivityNew.this).show();
                }
                if (!TextUtils.isEmpty(captchaAnswer) && isNetworkAvailable())
                {

                        new LoginTask().execute();


                }
            }
        });




    }
    private class LoginTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // This dialog stays up through the member and statement requests and is dismissed
            // either in an error branch here or in StatementTask.onPostExecute.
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
                a_2 conn2 = c_2.a("https://passbook.epfindia.gov.in/MemberPassBook/passbook/api/ajax/checkLogin");
                conn2.j(cookies);
                conn2.f(true);
                conn2.d(a_2.c_2.POST);
                conn2.c(true);
                conn2.b("Host", "passbook.epfindia.gov.in");
                conn2.b("Connection", "keep-alive");
                conn2.i("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36");
                conn2.b("X-Requested-With", "XMLHttpRequest");
                conn2.b("Origin", "https://passbook.epfindia.gov.in");
                conn2.h("https://passbook.epfindia.gov.in/MemberPassBook/Login");
                conn2.b("Accept-Encoding", "gzip, deflate, br");
                conn2.b("Accept-Language", "en-GB,en;q=0.9,hi-IN;q=0.8,hi;q=0.7,mr-IN;q=0.6,mr;q=0.5,en-US;q=0.4");
                conn2.b("Sec-Fetch-Site", "same-origin");
                conn2.b("Sec-Fetch-Mode", "cors");
                conn2.b("Sec-Fetch-Dest", "empty");
                conn2.b("Accept", "application/json, text/javascript, */*; q=0.01");
                conn2.b("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn2.g("captcha", captchaAnswer);
                conn2.g("password", password);
                conn2.g("username", uanNumber);
                conn2.e(300000);

                // get the response and parse html
                a_2.e_2 resp2 = conn2.a();
                loginResponse = resp2.a();
                // Only these two exact messages count as failures. Any other non-null response is
                // treated as a successful login.
                if (loginResponse.contains("Invalid User Name or Password"))
                    return "credentialerror";
                else if (loginResponse.contains("Invalid Captcha code !"))
                    return "captchaerror";

            }
             catch (IOException e) {
                new NetworkErrorNotice(CaptchaActivityNew.this).show();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String loginerror)
        {
            super.onPostExecute(loginerror);

            // The == test holds only while doInBackground returns this exact string literal,
            // because both sides are then the same interned instance.
            if(loginerror == "credentialerror")
           {
               progressDialog.dismiss();
               AlertDialog.Builder dialog = new AlertDialog.Builder(CaptchaActivityNew.this);
               dialog.s("Error...");
               dialog.d(true);
               dialog.i(getString(R.string.invalid_username_or_password));
               dialog.p(Html.fromHtml("<font color='#954CFB'>OK</font>"), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface alert, int i) {

                       // Finishing the activity on OK means a retry starts from a new screen with
                       // a new captcha rather than reusing this one.
                       finish();

                   }
               });

               AlertDialog alert = dialog.a();
               alert.show();
            }
            else if(loginerror!=null&&loginerror.equals("captchaerror")) {
                progressDialog.dismiss();
                AlertDialog.Builder dialog = new AlertDialog.Builder(CaptchaActivityNew.this);
                dialog.s("Error...");
                dialog.d(true);
                dialog.i(getString(R.string.invalid_captcha_code));
                dialog.p(Html.fromHtml("<font color='#954CFB'>OK</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert, int i) {

                        finish();

                    }
                });

                AlertDialog alert = dialog.a();
                alert.show();

            }

            else if (loginResponse != null)
            { // request 3
                // Each task starts the next one from its onPostExecute, so the requests run
                // strictly in order and pass data through shared fields.
                new MemberListTask().execute();
            }
            else
            {   new NetworkErrorNotice(CaptchaActivityNew.this).show();
            }

        }
    }
    private class MemberListTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            try
            {


                a_2 conn3 = c_2.a("https://passbook.epfindia.gov.in/MemberPassBook/passbook");
                conn3.j(cookies);
                conn3.f(true);
                conn3.c(true);

                conn3.b("Host", "passbook.epfindia.gov.in");
                conn3.b("Connection", "keep-alive");

                conn3.i("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36");

                conn3.b("Accept-Encoding", "gzip, deflate, br");

                conn3.b("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");

                conn3.e(300000);

                // get the response and parse html
                a_2.e_2 resp3 = conn3.a();
                passbookResponse = resp3.a();
                h document = c_2.b(String.valueOf(passbookResponse));
                // ":gt(0)" skips the first option. The loop keeps the last remaining option, so
                // with several members only the last is used; with none, memberId and
                // memberIdToken keep their earlier values.
                List<h> options = document.I0("#selectmid option:gt(0)");

                for (h option : options) {
                    memberId = option.B0();
                    memberIdToken = option.d("value");
                }

                g.a.k.c_2 scriptElements = document.r0("script");

                // The statement endpoint path is embedded in an inline script.
                Pattern MY_PATTERN = Pattern.compile("/passbook/ajax/.*");
                Matcher m = MY_PATTERN.matcher(scriptElements.l().toString());

                // Without a match, ajaxPath stays as it was; if it is null, the URL built for the
                // statement request ends in "null".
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
            if (passbookResponse != null)
            {
                new StatementTask().execute();
            }
            else {
                new NetworkErrorNotice(CaptchaActivityNew.this).show();
            }

        }
    }

    private class StatementTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {

            try
            {
                // ajaxPath starts with "/", so it joins directly onto the base path.
                a_2 conn4 = c_2.a("https://passbook.epfindia.gov.in/MemberPassBook" + ajaxPath);
                conn4.j(cookies);
                conn4.f(true);
                conn4.d(a_2.c_2.POST);
                conn4.c(true);

                conn4.b("Host", "passbook.epfindia.gov.in");
                conn4.b("Connection", "keep-alive");

                conn4.i("Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Mobile Safari/537.36");

                conn4.b("Accept-Encoding", "gzip, deflate, br");

                conn4.b("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");

                conn4.g("mid", memberId);
                conn4.g("midToken", memberIdToken);
                conn4.g("tbl", "tbl_"+memberId);
                conn4.e(300000);

                // get the response and parse html
                a_2.e_2 resp4 = conn4.a();
                JSONArray jsonArray = new JSONArray(resp4.a());

                // Only the last element's "html" value survives the loop. An empty array leaves
                // passbookHtml as it was before.
                for(int i=0;i<jsonArray.length();i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    passbookHtml = jsonObject.getString("html");
                }

               h passbook = c_2.b(passbookHtml);
               // The summary block is read by position: rows 0, 1 and 2 each take their second
               // cell.
               h womContainer = passbook.I0("div#div_pb_data_start").get(0);
               h employeeRow = womContainer.I0("tr").get(0);
               employeeBalance = employeeRow.I0("td").get(1).N0();
               h  employerRow = womContainer.I0("tr").get(1);
               employerBalance = employerRow.I0("td").get(1).N0();
               h  summaryRow = womContainer.I0("tr").get(2);
               memberSummaryValue = summaryRow.I0("td").get(1).N0();
               h  tableElement = passbook.I0("table#tbl_"+memberId).get(0);
               tableHtml = tableElement.toString();
               // The slice starts at the first "<table" and stops before the last "</table>", so
               // the closing tag itself is left out of the rebuilt page.
               h doc = c_2.b("<!DOCTYPE html><html><body>"+ tableHtml.substring(tableHtml.indexOf("<table"),tableHtml.lastIndexOf("</table>"))+"</body></html>");
               h footerTd = doc.I0("tfoot.tfooter").m();
                // These footer cells replace the balances read from the summary rows above, so the
                // footer values are the ones passed on. The total comes from footer cell 5.
                employeeBalance  = footerTd.I0("td").get(1).N0();
                employerBalance  = footerTd.I0("td").get(2).N0();
                totalBalance= footerTd.I0("td").get(5).N0();

                h table = doc.I0("table").m();
                if (table != null) {

                   List<h> rows = table.I0("tr");

                    // Rows 0 and 1 and the last row are skipped; with 6 rows only indexes 2, 3 and
                    // 4 are read. Each row read must have at least eight cells, since cell 7 is
                    // used, and an index error here is not caught by the catch below.
                    for(int i=2;i<rows.size()-1;i++) {
                        h row = rows.get(i);
                        List<h> tds = row.I0("td");
                        String monthYear = tds.get(0).N0();
                        String cont1 = tds.get(2).N0();
                        String cont2 = tds.get(3).N0();
                        String interest = tds.get(4).N0();
                        String transfer = tds.get(7).N0();

                        // Each row adds five values in a fixed order (month/year, cont1, cont2,
                        // interest, transfer), so statementRows is a flat list read in groups of
                        // five.
                        statementRows.add(monthYear);
                        statementRows.add(cont1);
                        statementRows.add(cont2);
                        statementRows.add(interest);
                        statementRows.add(transfer);

                    }
                    statementLines.addAll(statementRows);

                } else {
                    // This branch leaves only a one-entry list, which is not a multiple of five.
                    statementLines.add(0, "No Record(s) Found");
                }

            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            progressDialog.dismiss();

            Intent balanceIntent = new Intent(CaptchaActivityNew.this, BalanceActivity.class);
            // BalanceActivity reads the values under these keys, with "statement" holding the flat
            // five-per-row list.
            balanceIntent.putExtra("statement", statementLines);
            balanceIntent.putExtra("empbal", employeeBalance);
            balanceIntent.putExtra("emrbal", employerBalance);
            balanceIntent.putExtra("totalbal", totalBalance);
            balanceIntent.putExtra("memid", memberId);
            startActivity(balanceIntent);


        }
    }



}
