/*
 * Builds a per-client balance report as of a chosen date and shows it as an HTML page. Pressing
 * run collects signed totals into repMap, keyed by client id, from four queries: nkl_tl lines add
 * kol * rcen, prh_tl lines subtract kol * zcen, money rows by id_klient_i subtract and money rows
 * by id_klient_p add. It then fills names and groups from klients and re-keys the records by name
 * into repMapSort for alphabetical order. Finally it writes one of two HTML layouts, which HtmlRep
 * opens. Both maps are shared fields and are cleared at the start and end of every run.
 */
package ru.dorvevio.job;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public final class RepDolg extends AppCompatActivity {

    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Formats the end date as yyyy-MM-dd text, which the queries compare with docdate as strings.
     * This ordering matches date order only while both sides use that layout.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    private Button butEndDat;
    private ImageButton butHelp;
    private Button butRun;
    private Spinner spinIndGroup;

    /**
     * Exclusive upper bound of the report: only documents dated before this day count. Shared by
     * the picker, the queries and the report header.
     */
    private Calendar endDat = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    /**
     * 1-based group chosen in the spinner. It is matched against each client's type_kl and also
     * picks the HTML layout.
     */
    private Integer indGroup = 1;

    /**
     * Working accumulator from client id to RecordDolg, filled in runRep's order and emptied after
     * each report.
     */
    private TreeMap<Integer, RecordDolg> repMap = new TreeMap<>();

    /**
     * Same records keyed by upper-cased name plus id, so the TreeMap iterates by name. The id
     * suffix keeps clients with equal names from overwriting each other.
     */
    private TreeMap<String, RecordDolg> repMapSort = new TreeMap<>();

    final int  REQUEST_CODE_HELP  = 20;
    final int  REQUEST_CODE_HTML  = 30;


    /**
     * One client's running balance, whose sign follows the add/subtract rules of the four query
     * methods. The defaults of empty name and group 1 remain until runRepKlients finds the client.
     */
    private class RecordDolg {
        public RecordDolg(Integer nkod, Double sum){
            code = nkod;
            sumDolg = sum;
            nameKlient = "";
            group = 1;
        }

        /**
         * Copy used when moving records into repMapSort, so the sorted map holds its own objects.
         */
        public RecordDolg(RecordDolg r){
            code = r.code;
            sumDolg = r.sumDolg;
            nameKlient = r.nameKlient;
            group = r.group;
        }

        public Integer code = 1;
        public Double sumDolg = 0.0;
        public String nameKlient = "";
        public Integer group = 1;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.rep_dolg);

        butEndDat = (Button) findViewById(R.id.butEndDat);
        butHelp = (ImageButton) findViewById(R.id.butHelp);
        butRun = (Button) findViewById(R.id.butRun);

        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);

        // Default end is tomorrow at 00:00, so with the strict < filter every document dated today
        // is still included.
        endDat.add(Calendar.DAY_OF_MONTH, 1);

        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);

        butEndDat.setText(localDF.format(endDat.getTime()));

        spinIndGroup = (Spinner)findViewById(R.id.spinIndGroup);

        // Opened once here and reused by every query method. Each of those methods skips its work
        // if the database is no longer open.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();

        // When comMod allows ads, a fixed 300x250 banner is loaded. Otherwise the banner view is
        // removed from the layout with GONE.
        if (comMod.testYandexAd()){

            final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

            // Создание экземпляра рекламного запроса.
            final AdRequest adRequest = new AdRequest.Builder().build();

            // Поиск AdView в макете.
            BannerAdView adView = (BannerAdView) findViewById(R.id.banner_view);

            // Передача идентификатора рекламного блока.
            adView.setAdUnitId(AD_UNIT_ID);

            // Установка обязательных реквизитов.
            adView.setAdSize(BannerAdSize.fixedSize(this, 300, 250));

            // Загрузка объявления.
            adView.loadAd(adRequest);

        }else{
            // Скрыть рекламу
            BannerAdView adView = (BannerAdView) findViewById(R.id.banner_view);
            adView.setVisibility(View.GONE);
        }


    }

    private View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 150);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };


    /**
     * Opens a date picker seeded with endDat. The callback changes only year, month and day, so
     * the 00:00:00.000 time set in onCreate stays and the bound remains the start of a day.
     */
    private void showEndDD() {

        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(this, callBack,
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));


        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    /**
     * Adds to each client's balance the sum of kol * rcen over nkl_tl lines joined to their nkl_z
     * header dated before endDat, grouped by z.id_klients. A client met for the first time gets a
     * new record holding that sum.
     */
    private void runRepNkl(){
        final String[] projection = {"z.[id_klients]", "SUM(t.[kol] * t.[rcen]) AS rsum"};

        final String[] selectionArgs = {dbDF.format(endDat.getTime())};

        if( MyDB.isOpen() ) {

            Cursor cursor = MyDB.query("nkl_z z, nkl_tl t ", projection,
                    "(z.[docdate] < ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])", selectionArgs,
                    "z.[id_klients]", null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Integer code = cursor.getInt(cursor.getColumnIndexOrThrow("id_klients"));
                Double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"));

                if (repMap.containsKey(code)){
                    repMap.get(code).sumDolg = repMap.get(code).sumDolg + sum;
                } else {
                    RecordDolg rec = new RecordDolg(code, sum);
                    repMap.put(code, rec);
                }
            }
            cursor.close();
        }


    }


    /**
     * Mirror of runRepNkl over prh_z/prh_tl using kol * zcen, but subtracted. A new client starts
     * at the negated sum, so 300 becomes -300.
     */
    private void runRepPrh(){
        final String[] projection = {"z.[id_klients]", "SUM(t.[kol] * t.[zcen]) AS zsum"};

        final String[] selectionArgs = {dbDF.format(endDat.getTime())};

        if( MyDB.isOpen() ) {

            Cursor cursor = MyDB.query("prh_z z, prh_tl t ", projection,
                    "(z.[docdate] < ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])", selectionArgs,
                    "z.[id_klients]", null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Integer code = cursor.getInt(cursor.getColumnIndexOrThrow("id_klients"));
                Double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("zsum"));

                if (repMap.containsKey(code)){
                    repMap.get(code).sumDolg = repMap.get(code).sumDolg - sum;
                } else {
                    RecordDolg rec = new RecordDolg(code, -sum);
                    repMap.put(code, rec);
                }
            }
            cursor.close();
        }

    }


    /**
     * Sums money.sum_m per id_klient_i for rows before endDat and subtracts it from that client's
     * balance, creating a negative record if the client is new.
     */
    private void runRepMoneyI(){

        final String[] projection = {"id_klient_i", "SUM(sum_m) AS sum_money"};

        final String[] selectionArgs = {dbDF.format(endDat.getTime())};

        if( MyDB.isOpen() ) {

            Cursor cursor = MyDB.query("money", projection,
                    "(docdate < ?)", selectionArgs,
                    "id_klient_i", null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Integer code = cursor.getInt(cursor.getColumnIndexOrThrow("id_klient_i"));
                Double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_money"));

                if (repMap.containsKey(code)){
                    repMap.get(code).sumDolg = repMap.get(code).sumDolg - sum;
                } else {
                    RecordDolg rec = new RecordDolg(code, -sum);
                    repMap.put(code, rec);
                }
            }
            cursor.close();
        }

    }

    /**
     * Same sums per id_klient_p, but added. Through all four steps, a client with 1000 from nkl
     * lines, 300 from prh lines, 200 as id_klient_i and 50 as id_klient_p ends at 1000 - 300 - 200
     * + 50 = 550.
     */
    private void runRepMoneyP(){

        final String[] projection = {"id_klient_p", "SUM(sum_m) AS sum_money"};

        final String[] selectionArgs = {dbDF.format(endDat.getTime())};

        if( MyDB.isOpen() ) {

            Cursor cursor = MyDB.query("money", projection,
                    "(docdate < ?)", selectionArgs,
                    "id_klient_p", null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                Integer code = cursor.getInt(cursor.getColumnIndexOrThrow("id_klient_p"));
                Double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_money"));

                if (repMap.containsKey(code)){
                    repMap.get(code).sumDolg = repMap.get(code).sumDolg + sum;
                } else {
                    RecordDolg rec = new RecordDolg(code, sum);
                    repMap.put(code, rec);
                }
            }
            cursor.close();
        }

    }



    /**
     * Reads every klients row but only updates records already in repMap, copying name and type_kl
     * as group. Clients with no movements never enter the report. Ids missing from klients keep
     * the empty name and group 1, so they appear in the group 1 report.
     */
    private void runRepKlients(){

        if( MyDB.isOpen() ) {

            Cursor cursor = MyDB.query("klients", null, null, null,
                    null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                Integer code = cursor.getInt(cursor.getColumnIndexOrThrow("id"));

                if (repMap.containsKey(code)){
                    Integer rgroup = cursor.getInt(cursor.getColumnIndexOrThrow("type_kl"));

                    String rname = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                    repMap.get(code).nameKlient = rname;
                    repMap.get(code).group = rgroup;
                }
            }
            cursor.close();

        }
    }


    /**
     * The four balance steps may run in any order, since each creates missing records.
     * runRepKlients must come after them because it only fills records that already exist, and the
     * re-keying must follow it so names are present.
     */
    private void runRep(){

        // Spinner positions are 0-based, so the group is position + 1, and the arrayIndType
        // lookups later use indGroup - 1.
        indGroup = spinIndGroup.getSelectedItemPosition() + 1;

        repMap.clear();
        repMapSort.clear();

        runRepNkl();
        runRepPrh();
        runRepMoneyI();
        runRepMoneyP();
        runRepKlients();

        for(Map.Entry<Integer, RecordDolg> it: repMap.entrySet()){
            RecordDolg r = it.getValue();
            // For example, name "Ivan" with code 7 gives the key "IVAN[(7)]". A client with no
            // name gets just "[(7)]".
            String k = r.nameKlient.toUpperCase() + "[(" + r.code.toString() + ")]";
            RecordDolg rs = new RecordDolg(r);
            repMapSort.put(k, rs);
        }

        // Group 1 gets the layout that splits balances into two amount columns by sign. Any other
        // group gets one signed column.
        if(indGroup == 1){
            runRepHTML_1();
        } else {
            runRepHTML_2();
        }

        // Cleared again so the records don't stay in memory after the report file is written.
        repMap.clear();
        repMapSort.clear();

    }

    /**
     * Writes dolg.html with one row per client of the selected group whose balance is nonzero.
     * Positive balances go in the first amount column and the magnitude of negative ones in the
     * second. Totals: sumR1 is the net, sumR2 the positives and sumR3 the negated negatives, so
     * sumR1 = sumR2 - sumR3. For balances 550 and -120 that gives 430, 550 and 120. The file is
     * overwritten on each run, and an IOException skips opening HtmlRep.
     */
    private void runRepHTML_1(){

        String nFile = ComMod.getDirReports() + "/dolg.html";

        try {

            FileWriter wFile = new FileWriter(nFile);

            wFile.write("<!DOCTYPE html>");
            wFile.write("<html>");
            wFile.write("<head><meta charset=\"utf-8\"><style>@page { margin: 15mm; }</style></head>");
            wFile.write("<body>");

            wFile.write("<table border=\"1\" width=\"95%\" >");

            wFile.write("<p>" + getString(R.string.stLabRep34_1) + "<br/>");
            wFile.write(getResources().getStringArray(R.array.arrayIndType)[indGroup-1] + "<br/>");
            wFile.write(getString(R.string.stLabRep04) + " " + localDF.format(endDat.getTime()) + "</p>");

            wFile.write("<thead>");
            wFile.write("<tr>");
            wFile.write("<td>" + getString(R.string.stLabRep37) + "</td>");
            wFile.write("<td>" + getString(R.string.stLabRep38) + "</td>");
            wFile.write("<td>" + getString(R.string.stLabRep39) + "</td>");
            wFile.write("</tr>");
            wFile.write("</thead>");

            Double sumR1 = 0.0;
            Double sumR2 = 0.0;
            Double sumR3 = 0.0;

            for(Map.Entry<String, RecordDolg> it: repMapSort.entrySet()){
                RecordDolg r = it.getValue();
                // Only exact zero balances are dropped. Because sumDolg is a double, a balance
                // that nets to zero only up to rounding is still listed.
                if(r.sumDolg.compareTo(0.0) != 0 && r.group == indGroup){
                    wFile.write(("<tr align=\"right\">"));
                    // Client names are HTML-escaped before writing. Header texts come from
                    // resources and are written as they are.
                    wFile.write("<td align=\"left\">" + TextUtils.htmlEncode(r.nameKlient) + "</td>");
                    sumR1 = sumR1 + r.sumDolg;
                    if (r.sumDolg > 0) {
                        sumR2 = sumR2 + r.sumDolg;
                        wFile.write("<td width=\"10%\">" + ComMod.fSum.format(r.sumDolg) + "</td>");
                        wFile.write("<td width=\"10%\">" + "</td>");
                    }else{
                        sumR3 = sumR3 - r.sumDolg;
                        wFile.write("<td width=\"10%\">" + "</td>");
                        wFile.write("<td width=\"10%\">" + ComMod.fSum.format(-r.sumDolg) + "</td>");
                    }
                    wFile.write("</tr>");
                }
            }

            wFile.write(("<tr align=\"right\">"));
            wFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "  " + ComMod.fSum.format(sumR1) + "</td>");
            wFile.write("<td width=\"10%\">" + ComMod.fSum.format(sumR2) + "</td>");
            wFile.write("<td width=\"10%\">" + ComMod.fSum.format(sumR3) + "</td>");
            wFile.write("</tr>");

            wFile.write("</table>");
            wFile.write("</body>");
            wFile.write("</html>");

            wFile.flush();
            wFile.close();

            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", nFile);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep19));
            // The viewer receives the file path and a display name. The request code matters only
            // to onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e){
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same file and header as runRepHTML_1, but with one column holding the signed balance and a
     * single net total in the last row. The same zero filter and group match apply.
     */
    private void runRepHTML_2(){

        String nFile = ComMod.getDirReports() + "/dolg.html";

        try {

            FileWriter wFile = new FileWriter(nFile);

            wFile.write("<!DOCTYPE html>");
            wFile.write("<html>");
            wFile.write("<head><meta charset=\"utf-8\"><style>@page { margin: 15mm; }</style></head>");
            wFile.write("<body>");

            wFile.write("<table border=\"1\" width=\"95%\" >");

            wFile.write("<p>" + getString(R.string.stLabRep34_1) + "<br/>");
            wFile.write(getResources().getStringArray(R.array.arrayIndType)[indGroup-1] + "<br/>");
            wFile.write(getString(R.string.stLabRep04) + " " + localDF.format(endDat.getTime()) + "</p>");

            wFile.write("<thead>");
            wFile.write("<tr>");
            wFile.write("<td>" + getString(R.string.stLabRep37) + "</td>");
            wFile.write("<td>" + getString(R.string.stLabRep40) + "</td>");
            wFile.write("</tr>");
            wFile.write("</thead>");

            Double sumR1 = 0.0;

            for(Map.Entry<String, RecordDolg> it: repMapSort.entrySet()){
                RecordDolg r = it.getValue();
                if(r.sumDolg.compareTo(0.0) != 0 && r.group == indGroup){
                    sumR1 = sumR1 + r.sumDolg;
                    wFile.write(("<tr align=\"right\">"));
                    wFile.write("<td align=\"left\">" + TextUtils.htmlEncode(r.nameKlient) + "</td>");
                    wFile.write("<td width=\"10%\">" + ComMod.fSum.format(r.sumDolg) + "</td>");
                    wFile.write("</tr>");
                }
            }

            wFile.write(("<tr align=\"right\">"));
            wFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            wFile.write("<td width=\"10%\">" + ComMod.fSum.format(sumR1) + "</td>");
            wFile.write("</tr>");

            wFile.write("</table>");
            wFile.write("</body>");
            wFile.write("</html>");

            wFile.flush();
            wFile.close();

            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", nFile);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep19));
            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e){
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * OK results from HelpInfo and HtmlRep are ignored here. Only other results reach the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK){
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // закрываем БД вместе с экраном
    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }
}
