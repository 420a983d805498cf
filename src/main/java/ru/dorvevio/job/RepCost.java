/*
 * Builds a one-page HTML report of client balances for a chosen date range and opens it in a
 * viewer activity. Two date buttons hold a half-open range that defaults to the current month.
 * Pressing run calls runRep, which sums money movements per client into repMap (subtracting
 * write-offs, adding receipts) and attaches name and group from klients. It then re-keys the
 * records by name into repMapSort and passes that to runRepHTML_2. The maps are activity fields
 * shared by these steps, so the order of the passes matters, and every query uses the read-only
 * database opened once in onCreate.
 */
package ru.dorvevio.job;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class RepCost extends AppCompatActivity {
    /**
     * localDF shows dates in the device locale on the buttons and in the report header, while dbDF
     * turns the same Calendars into query text.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The range is half-open: a document counts when docdate is at or after beginDat and strictly
     * before endDat. Both Calendars are changed in place by the pickers.
     */
    private Calendar beginDat = Calendar.getInstance();
    private Calendar endDat = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    /**
     * Only clients whose type_kl equals this value are printed. Records with no klients row keep
     * RecordDolg's default group 1 and so never match it.
     */
    private Integer indGroup = 3;

    final int REQUEST_CODE_HELP      = 20;
    final int REQUEST_CODE_HTML      = 30;
    final int REQUEST_CODE_REP_OPTIONS = 80;

    /**
     * Keyed by client code while balances are accumulated.
     */
    private final TreeMap<Integer, RecordDolg> repMap = new TreeMap<>();        // для поиска
    /**
     * Keyed by upper-cased name plus "[(code)]". TreeMap order then lists the report
     * alphabetically, and two clients with the same name still get separate rows.
     */
    private final TreeMap<String, RecordDolg> repMapSort = new TreeMap<>();     // для сортировки отчета

    private Button butBeginDat;
    private Button butEndDat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_cost);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);

        ImageButton butHelp = findViewById(R.id.butHelp);
        Button butRun = findViewById(R.id.butRun);

        butEndDat.setOnClickListener(listEnd);
        butBeginDat.setOnClickListener(listBegin);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);

        // Time fields are zeroed so the range starts at midnight. The pickers later change only
        // year, month and day, so the range stays midnight-aligned.
        beginDat.set(Calendar.DAY_OF_MONTH, 1);     // первое число текущего месяца
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);

        // If today is 15 March, beginDat becomes 1 March and endDat 1 April. Because the end is
        // exclusive, the default range covers exactly March.
        endDat.set(Calendar.DAY_OF_MONTH, 1);       // первое число следующего месяца
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // This readable handle is used by all three query passes for the life of the activity.
        MyDB = MyDBHelper.getReadableDatabase();
    }

    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();
        }
    };

    private void showEndDD() {
        DatePickerDialog.OnDateSetListener endDL = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The chosen day becomes the exclusive end, so picking 31 March leaves out
                // documents dated that day.
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        // The dialog opens on the Calendar's current value, so repeated picks start from the last
        // choice.
        DatePickerDialog pickEndDlg = new DatePickerDialog(this, endDL,
                endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        pickEndDlg.setTitle(getString(R.string.stLab12));
        pickEndDlg.show();
    }

    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();
        }
    };

    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener beginDL = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog pickBeginDlg = new DatePickerDialog(this, beginDL,
                beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        pickBeginDlg.setTitle(getString(R.string.stLab11));
        pickBeginDlg.show();
    }

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // HelpInfo receives 150 under "codeHelp" to pick which help to show.
            intent.putExtra("codeHelp", 150);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };

    /**
     * Groups the money rows in the range by id_klient_i and subtracts each group's total from that
     * client's balance. If the client is absent, a record is created with the negated total. If
     * the database is not open, nothing is added.
     */
    private void runRepMoneyI() {
        // смотрим денежные движения (списание)
        String[] columns = {"id_klient_i", "SUM(sum_m) AS sum_money"};
        String selection = "(docdate >= ?)AND(docdate < ?)";
        // The bounds are passed as yyyy-MM-dd text, a form whose text order matches date order.
        String[] selectionArgs = {dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime())};
        String groupBy = "id_klient_i";
        String having = null;
        String orderBy = null;

        if (MyDB.isOpen()) {
            Cursor csrDolg = MyDB.query("money", columns, selection, selectionArgs, groupBy, having, orderBy);
            for (int iMon = 0; iMon < csrDolg.getCount(); iMon++) {
                csrDolg.moveToPosition(iMon);
                Integer code = csrDolg.getInt(csrDolg.getColumnIndexOrThrow("id_klient_i"));   // код пришел по дебетовой части (списание)
                Double sum = csrDolg.getDouble(csrDolg.getColumnIndexOrThrow("sum_money"));
                if (repMap.containsKey(code)) {
                    repMap.get(code).sumDolg = repMap.get(code).sumDolg - sum;
                } else {
                    repMap.put(code, new RecordDolg(code, -sum));
                }
            }
            csrDolg.close();
        }
    }

    /**
     * Mirrors runRepMoneyI for id_klient_p, but adds the group total instead of subtracting it.
     * For example, client 7 with 100 written off and 30 received ends at -100 + 30 = -70,
     * whichever pass creates the record.
     */
    private void runRepMoneyP() {
        // смотрим денежные движения (поступление)
        String[] columns = {"id_klient_p", "SUM(sum_m) AS sum_money"};
        String selection = "(docdate >= ?)AND(docdate < ?)";
        String[] selectionArgs = {dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime())};
        String groupBy = "id_klient_p";
        String having = null;
        String orderBy = null;

        if (MyDB.isOpen()) {
            Cursor csrDolg = MyDB.query("money", columns, selection, selectionArgs, groupBy, having, orderBy);
            for (int iMon = 0; iMon < csrDolg.getCount(); iMon++) {
                csrDolg.moveToPosition(iMon);
                Integer code = csrDolg.getInt(csrDolg.getColumnIndexOrThrow("id_klient_p"));   // код пришел по кредитовой части (поступление)
                Double sum = csrDolg.getDouble(csrDolg.getColumnIndexOrThrow("sum_money"));
                if (repMap.containsKey(code)) {
                    repMap.get(code).sumDolg = repMap.get(code).sumDolg + sum;
                } else {
                    repMap.put(code, new RecordDolg(code, sum));
                }
            }
            csrDolg.close();
        }
    }

    /**
     * Fills in name and group only for clients already in repMap, so it must run after both money
     * passes. All klients rows are read, but clients with no movements in the range are skipped.
     */
    private void runRepKlients() {
        // смотрим клиентов
        if (MyDB.isOpen()) {
            Cursor csrKl = MyDB.query("klients", null, null, null, null, null, null);
            for (int iKl = 0; iKl < csrKl.getCount(); iKl++) {
                csrKl.moveToPosition(iKl);
                Integer code = csrKl.getInt(csrKl.getColumnIndexOrThrow("id"));
                if (repMap.containsKey(code)) {
                    Integer group = csrKl.getInt(csrKl.getColumnIndexOrThrow("type_kl"));
                    String fio = csrKl.getString(csrKl.getColumnIndexOrThrow("name"));
                    repMap.get(code).nameKlient = fio;
                    repMap.get(code).group = group;
                }
            }
            csrKl.close();
        }
    }

    /**
     * Holds one client's balance line. The copy constructor gives repMapSort its own record rather
     * than sharing the one stored in repMap.
     */
    private class RecordDolg {
        public  Integer     code;           /* код клиента */
        public  Double      sumDolg;        /* задолженность */
        public  String      nameKlient;     /* наименование клиента */
        public  Integer     group;          /* группа*/
        public RecordDolg (Integer code, Double sumDolg) {
            this.code = code;
            this.sumDolg = sumDolg;
            this.nameKlient = "";
            this.group = 1;
        }
        public RecordDolg (RecordDolg rd) {
            this.code = rd.code;
            this.sumDolg = rd.sumDolg;
            this.nameKlient = rd.nameKlient;
            this.group = rd.group;
        }
    }

    /**
     * Runs the passes in a fixed order, builds the sorted map and writes the report. It then
     * clears both maps, so each run starts empty and no records are kept between runs.
     */
    private void runRep() {
        repMap.clear();         // для поиска
        repMapSort.clear();     // для сортировки отчета

        runRepMoneyI();
        runRepMoneyP();
        runRepKlients();

        // создаем отчет для сортировки
        for (Map.Entry<Integer, RecordDolg> entry : repMap.entrySet()) {
            RecordDolg rFound = entry.getValue();
            // A client named "abc" with code 12 gets the key "ABC[(12)]". A record with no klients
            // row has an empty name and sorts first, keyed only by its code.
            repMapSort.put(rFound.nameKlient.toUpperCase() + "[" + "(" + rFound.code.toString() + ")" + "]", new RecordDolg(rFound));
        }

        // вывод отчетов
        runRepHTML_2();

        repMap.clear();
        repMapSort.clear();
    }

    /**
     * Writes cost.html into the reports directory, replacing the file from any earlier run. It
     * then starts HtmlRep with the full path and a display name. An IOException ends the method
     * without starting HtmlRep.
     */
    private void runRepHTML_2() {
        // создание файла html-отчета по заданным параметрам и загрузка его в окно
        // форма отчета: клиент, сумма

        String repFile = ComMod.getDirReports() + "/" + "cost.html";
        try {
            FileWriter fOut = new FileWriter(repFile);
            fOut.write("<!DOCTYPE html>");
            fOut.write("<html>");
            fOut.write("<head><meta charset=\"utf-8\"><style>@page { margin: 15mm; }</style></head>");
            fOut.write("<body>");

            fOut.write("<table border=\"1\" width=\"95%\" >");      // ТАБЛИЦА
            fOut.write("<p>" + getString(R.string.stLabRep80)+"<br/>");
            fOut.write(getString(R.string.stLabRep02)+ " " + localDF.format(beginDat.getTime())+ " " + getString(R.string.stLabRep03)+ " " + localDF.format(endDat.getTime())+"</p>");

            fOut.write("<thead>");
            fOut.write("<tr>");
            fOut.write("<td>"+ getString(R.string.stLabRep82)+"</td>");
            fOut.write("<td>"+ getString(R.string.stLabRep10)+"</td>");
            fOut.write("</tr>");
            fOut.write("</thead>");

            // sumAll starts at zero, so an empty report still gets a total row showing 0.
            Double sumAll = 0.0d;
            Double sumUslug;
            for (Map.Entry<String, RecordDolg> entry: repMapSort.entrySet()) {
                RecordDolg rFound = entry.getValue();
                // Rows with a zero balance or another group are skipped. sumAll totals only the
                // printed rows: balances of -70 and 40 give a total of -30.
                if (rFound.sumDolg.compareTo(0.0d)!=0 && rFound.group == indGroup) {
                    sumUslug = rFound.sumDolg;
                    sumAll = sumAll + sumUslug;
                    fOut.write("<tr align=\"right\">");
                    // Names are HTML-encoded so characters such as < or & in a client name cannot
                    // break the table markup.
                    fOut.write("<td align=\"left\">" + TextUtils.htmlEncode(rFound.nameKlient) + "</td>");
                    fOut.write("<td width=\"10%\">" + ComMod.fSum.format(sumUslug) + "</td>");
                    fOut.write("</tr>");
                }
            }

            // The closing total row reuses the sum column's header string as its label.
            fOut.write("<tr align=\"right\">");
            fOut.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            fOut.write("<td width=\"10%\">" + ComMod.fSum.format(sumAll) + "</td>");
            fOut.write("</tr>");

            fOut.write("</table>");                                 // ТАБЛИЦА

            fOut.write("</body>");
            fOut.write("</html>");
            // Flushing and closing before HtmlRep starts ensures the viewer reads the complete
            // file.
            fOut.flush();
            fOut.close();
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", repFile);        // полное имя файла отчета
            intent.putExtra("repFileUserName", getString(R.string.stLabRep81));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    }

    // события от дочерних окон при их закрытии
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results other than RESULT_OK are passed to the superclass. An OK result from the
        // help or viewer screen needs no action here.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // закрываем БД вместе с экраном
    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }
}
