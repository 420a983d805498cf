/*
 * Movement report for one account over a chosen period, the sibling of RepMoveGood. The user sets
 * beginDat and endDat and picks an account on the Klients screen. runRep reads the account's
 * invoices (plus), received documents (minus) and payments (payer minus, receiver plus) dated
 * before endDat: earlier ones fold into beginOst, the rest go into treeMap by date. runRepHTML
 * writes movekl.html with a running balance and opens it in HtmlRep. The closing balance equals
 * RepDolg's balance of the account at the same end date.
 */
package ru.dorvevio.job;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the chosen period, the picked account and the last report's rows between runs. runRep
 * relies on onCreate having opened MyDB first.
 */
public final class RepMoveKl              //отчет по движению по счету
extends AppCompatActivity
{
   private Button butBeginDat;       // дата начала периода
   private Button butEndDat;         // дата окончания периода
   private Button butSelKl;          // выбор счета

   /**
    * Formats the period bounds for the SQL and parses each row's docdate. Fixed-width yyyy-MM-dd
    * strings sort in date order, which the begin check in addDocs and the key order of treeMap
    * both depend on.
    */
   private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd"); // формат даты в БД
   /**
    * Used for every date the user sees: the two buttons, the MoveRec cells and the report heading.
    */
   private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM); // местный формат даты
   private final Calendar beginDat = Calendar.getInstance();  // дата начала периода
   /**
    * Exclusive: every query keeps only docdate < endDat, so a document dated exactly on endDat
    * belongs to the next period.
    */
   private final Calendar endDat = Calendar.getInstance();    // дата окончания периода (не входит)

   final int REQUEST_CODE_SEL_KL = 10; // код для возврата из выбора счета
   /**
    * onActivityResult reacts only to REQUEST_CODE_SEL_KL, so closing the report screen changes
    * nothing here.
    */
   final int REQUEST_CODE_HTML = 30;   // код для возврата из формы с html-отчетом

   /**
    * Used here only for getVerDB when opening the database.
    */
   private final ComMod comMod = new ComMod();
   private SQLiteDatabase MyDB;

   private String nameKl = "";   // наименование счета
   /**
    * Stays 0 until an account is picked in Klients, and the report still runs with that value.
    */
   private Long codeKl = 0L;     // код счета
   /**
    * runRep resets this and addDocs adds or subtracts every document dated before beginDat.
    */
   private Double beginOst = 0.0; // остаток на начало периода
   /**
    * Key = db date + kind digit + id padded to 10 digits, so rows sort by date, then kind 1..4,
    * then id.
    */
   private TreeMap<String, MoveRec> treeMap; // записи периода по датам

   /**
    * One report row: exactly one of sumPlus and sumMinus carries the amount and the other is 0.0.
    */
   private class MoveRec { // запись в дереве
      public String dat;
      public String doc;
      public Double sumPlus;
      public Double sumMinus;
      public String link;

      /**
       * Turns the db date into the local display form. A date that fails to parse leaves an empty
       * date cell instead of stopping the report.
       */
      public MoveRec(String vdat, String vdoc, Double vplus, Double vminus, String vlink) {
         Calendar c1dat = Calendar.getInstance();
         try {
            c1dat.setTime(dbDF.parse(vdat));
            dat = localDF.format(c1dat.getTime());
         } catch (ParseException e) {
            dat = "";
         }
         doc = vdoc;
         sumPlus = vplus;
         sumMinus = vminus;
         link = vlink;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.rep_move_kl);

      butBeginDat = findViewById(R.id.butBeginDat);
      butEndDat = findViewById(R.id.butEndDat);
      butSelKl = findViewById(R.id.butSelKl);
      // showDD writes the picked day straight into the shared Calendar, so runRep reads it without
      // any copy step.
      butBeginDat.setOnClickListener(v -> showDD(beginDat, butBeginDat, R.string.stLab11));
      butEndDat.setOnClickListener(v -> showDD(endDat, butEndDat, R.string.stLab12));
      butSelKl.setOnClickListener(listSelKl);
      findViewById(R.id.butRun).setOnClickListener(v -> runRep());

      // период по умолчанию - текущий месяц, конец - первое число следующего
      for (Calendar c : new Calendar[] {beginDat, endDat}) {
         // Both calendars start at midnight on day 1 of the current month.
         c.set(Calendar.DAY_OF_MONTH, 1);
         c.set(Calendar.HOUR_OF_DAY, 0);
         c.set(Calendar.MINUTE, 0);
         c.set(Calendar.SECOND, 0);
         c.set(Calendar.MILLISECOND, 0);
      }
      // Moving the exclusive end one month ahead makes the default period the whole current month,
      // from the first of this month up to but not including the first of the next.
      endDat.add(Calendar.MONTH, 1);
      butBeginDat.setText(localDF.format(beginDat.getTime()));
      butEndDat.setText(localDF.format(endDat.getTime()));
      butSelKl.setText(getString(R.string.stLab44));

      // Opened once per screen; runRep checks isOpen before querying it.
      MyDB = new DBHelper(this, comMod.getVerDB()).getReadableDatabase();
   }

   /**
    * Opens Klients restricted to account type 1; the picked code and name come back through
    * onActivityResult.
    */
   private final View.OnClickListener listSelKl = new View.OnClickListener() {
      public void onClick(View v) {
         Intent intent = new Intent().setClass(RepMoveKl.this, Klients.class);
         intent.putExtra("accountType", 1);
         startActivityForResult(intent, REQUEST_CODE_SEL_KL);
      }
   };

   /**
    * The dialog opens on the Calendar's current day. DatePicker months are 0-based like
    * Calendar.MONTH, so the values pass through unchanged.
    */
   private void showDD(final Calendar dat, final Button but, int title) {
      DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // set(y, m, d) keeps the time of day, which onCreate zeroed.
            dat.set(year, monthOfYear, dayOfMonth);
            but.setText(localDF.format(dat.getTime()));
         }
      }, dat.get(Calendar.YEAR), dat.get(Calendar.MONTH), dat.get(Calendar.DAY_OF_MONTH));
      dialog.setTitle(getString(title));
      dialog.show();
   }

   // Складывает суммы документов запроса: sign 1 - приход, -1 - расход
   private void addDocs(String kind, String sql, int sign, String doc, String link) {
      Cursor cur = MyDB.rawQuery(sql, new String[] {codeKl.toString(), dbDF.format(endDat.getTime())});
      String begin = dbDF.format(beginDat.getTime());
      while (cur.moveToNext()) {
         String dat = cur.getString(0);
         Long id = cur.getLong(1);
         Double sum = cur.getDouble(2);
         // Plain string comparison is enough because both sides are yyyy-MM-dd.
         if (dat.compareTo(begin) >= 0) { // в пределах периода
            MoveRec rec = new MoveRec(dat, doc + " № " + id, sign > 0 ? sum : 0.0, sign < 0 ? sum : 0.0,
                    link.isEmpty() ? "" : link + id);
            // The kind digit keeps an invoice and a payment with the same date and id from
            // overwriting each other. Zero padding makes id 9 (0000000009) sort before id 10.
            treeMap.put(dat + kind + String.format("%010d", id), rec);
         } else {
            beginOst += sign * sum;
         }
      }
      cur.close();
   }

   private void runRep() { // выбрать данные и вывести
      // Cleared on each run so pressing Run again does not add the same documents twice.
      treeMap = new TreeMap<>();
      beginOst = 0.0;
      // With a closed database the report is still written, with a zero opening balance and no
      // rows.
      if (MyDB.isOpen()) {
         // The %s slots take the price column and the table prefix twice. GROUP BY z.id gives one
         // summed kol × price per document header.
         String tl = "SELECT z.[docdate], z.[id], SUM(t.[kol] * t.[%s]) FROM %s_z z, %s_tl t"
                 + " WHERE (z.[id_klients] = ?)AND(z.[docdate] < ?)AND(t.[id_z] = z.[id]) GROUP BY z.[id]";
         // The %s slot selects which side of the payment must equal the account.
         String money = "SELECT [docdate], [id], [sum_m] FROM money WHERE ([%s] = ?)AND([docdate] < ?)";
         // Kinds 1–4 are invoices (rcen, plus), receipts (zcen, minus), money rows where the
         // account is id_klient_p (plus) and where it is id_klient_i (minus).
         addDocs("1", String.format(tl, "rcen", "nkl", "nkl"), 1, getString(R.string.stLabDocType1), "http://nkl/");
         addDocs("2", String.format(tl, "zcen", "prh", "prh"), -1, getString(R.string.stLabRep35_3), "");
         addDocs("3", String.format(money, "id_klient_p"), 1, getString(R.string.stLabRep35_6), "http://money/");
         addDocs("4", String.format(money, "id_klient_i"), -1, getString(R.string.stLabRep35_6), "http://money/");
      }
      // Runs even when the database was closed, so a report file is always attempted.
      runRepHTML();
   }

   private void runRepHTML() { // сформировать html отчет и перейти на форму
      // Fixed file name, so each run overwrites the previous report.
      String pr = ComMod.getDirReports() + "/movekl.html";
      // If any write throws IOException, the catch does nothing and HtmlRep is not started.
      try {
         FileWriter fr = new FileWriter(pr);
         fr.write("<!DOCTYPE html>");
         fr.write("<html>");
         fr.write("<head><meta charset=\"utf-8\"><style>@page { margin: 15mm; }</style></head>");
         fr.write("<body>");
         fr.write("<table border=\"1\" width=\"95%\" >");
         fr.write("<p>" + getString(R.string.stLabRep35_1) + " " + nameKl + "<br/>");
         fr.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " "
                 + getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");
         fr.write("<thead><tr>");
         fr.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
         fr.write("<td>" + getString(R.string.stLabRep35_2) + "</td>");
         fr.write("<td width=\"10%\">" + getString(R.string.stLabRep35_3) + "</td>");
         fr.write("<td width=\"10%\">" + getString(R.string.stLabRep35_4) + "</td>");
         fr.write("<td width=\"10%\">" + getString(R.string.stLabRep35_5) + "</td>");
         fr.write("</tr></thead>");
         // Opening row: only the label and the beginOst column are filled.
         fr.write("<tr align=\"right\"><td></td><td align=\"left\">" + getString(R.string.stLabRep35_5)
                 + "</td><td></td><td></td><td>" + ComMod.fSum.format(beginOst) + "</td></tr>");

         // Running balance: beginOst 100, a plus row of 150 gives 250, and then a minus row of 200
         // gives 50.
         Double ost = beginOst;
         Double sPlus = 0.0;
         Double sMinus = 0.0;
         for (Map.Entry<String, MoveRec> pair : treeMap.entrySet()) {
            MoveRec rec = pair.getValue();
            ost += rec.sumPlus - rec.sumMinus;
            sPlus += rec.sumPlus;
            sMinus += rec.sumMinus;
            // Only rows with a link prefix become anchors.
            String doc = rec.link.isEmpty() ? rec.doc : "<a href=\"" + rec.link + "\">" + rec.doc + "</a>";
            fr.write("<tr align=\"right\">");
            fr.write("<td>" + rec.dat + "</td>");
            fr.write("<td align=\"left\">" + doc + "</td>");
            // A zero amount prints as an empty cell rather than 0.00.
            fr.write("<td>" + (rec.sumPlus != 0 ? ComMod.fSum.format(rec.sumPlus) : "") + "</td>");
            fr.write("<td>" + (rec.sumMinus != 0 ? ComMod.fSum.format(rec.sumMinus) : "") + "</td>");
            fr.write("<td>" + ComMod.fSum.format(ost) + "</td>");
            fr.write("</tr>");
         }
         // Totals row: period sums of both columns and the closing balance, which is the last
         // running value.
         fr.write("<tr align=\"right\"><td></td><td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
         fr.write("<td>" + ComMod.fSum.format(sPlus) + "</td><td>" + ComMod.fSum.format(sMinus) + "</td>");
         fr.write("<td>" + ComMod.fSum.format(ost) + "</td></tr>");
         fr.write("</table>");
         fr.write("</body>");
         fr.write("</html>");
         // The file must be complete and closed before HtmlRep is started to read it.
         fr.flush();
         fr.close();

         Intent intent = new Intent().setClass(RepMoveKl.this, HtmlRep.class);
         intent.putExtra("repFile", pr);
         intent.putExtra("repFileUserName", getString(R.string.stLabRep35));
         startActivityForResult(intent, REQUEST_CODE_HTML);
      } catch (IOException e) {}
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only a confirmed pick from Klients changes the account; a cancelled pick keeps the
      // previous one.
      if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SEL_KL) {
         // Falls back to 0 if the result lacks selKlCode.
         codeKl = data.getLongExtra("selKlCode", 0L);
         nameKl = data.getStringExtra("selKlName");
         butSelKl.setText(getString(R.string.stLab27) + ": " + nameKl);
      }
   }
}
