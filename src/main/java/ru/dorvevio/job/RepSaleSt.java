/*
 * Builds a per-goods sales report for a date range, optionally limited to one client, writes it as
 * an HTML table and opens it in HtmlRep. onCreate wires the buttons and check boxes, defaults the
 * range to the current month and opens a readable database through DBHelper. The Run button calls
 * runRep, which joins nkl_z, nkl_tl and goods into curRep and then calls runRepHTML to walk that
 * cursor. runRepHTML uses the column check boxes to choose which columns to write, and sums the
 * totals as it goes. The client filter lives in codeOneKl and nameOneKl: onActivityResult sets
 * them from the Klients result, and unticking cBoxOneKl clears them.
 */
package ru.dorvevio.job;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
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

public final class RepSaleSt extends AppCompatActivity {
    private DBHelper MyDBHelper;
    /**
     * Opened once in onCreate and reused by every runRep call; runRep skips the query when it is
     * no longer open.
     */
    private SQLiteDatabase MyDB;
    /**
     * Holds the result of the latest runRep query, which runRepHTML reads immediately afterwards;
     * it is set to null when the database is closed.
     */
    private Cursor curRep;
  /**
   * Locale-dependent medium format, used only for button captions and the report heading, never
   * for query parameters.
   */
  private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
  /**
   * Formats the range bounds as yyyy-MM-dd strings, which are passed as the docdate comparison
   * arguments.
   */
  private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * The range is half-open: beginDat is inclusive and endDat is exclusive in the query, so both
   * keep a midnight time part.
   */
  private final Calendar beginDat = Calendar.getInstance();
  private final Calendar endDat = Calendar.getInstance();
  private final ComMod comMod = new ComMod();
  private Button butBeginDat, butEndDat, butOneKl;
  private TextView selName;
  private CheckBox cBoxOneKl, cBoxKol, cBoxPSum, cBoxZSum, cBoxDelta;
  final int REQUEST_CODE_HELP = 20;
  final int REQUEST_CODE_HTML = 30;
  final int REQUEST_CODE_SEL_KL = 50;
  /**
   * Zero means no client is selected; runRep uses it to choose between the all-clients query and
   * the single-client query.
   */
  private Long codeOneKl = 0L;
  private String nameOneKl = "";

    @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rep_sale_st);
    // находим элементы
      butBeginDat = (Button) findViewById(R.id.butBeginDat);
      butEndDat = (Button) findViewById(R.id.butEndDat);
      ImageButton butHelp = (ImageButton) findViewById(R.id.butHelp);
      Button butRun = (Button) findViewById(R.id.butRun);
      butOneKl = (Button) findViewById(R.id.butOneKl);
    // закрепляем обработчики
      butBeginDat.setOnClickListener(listBegin);
    butEndDat.setOnClickListener(listEnd);
    butHelp.setOnClickListener(listHelp);
    butRun.setOnClickListener(listRun);
    butOneKl.setOnClickListener(listOneKl);
    cBoxOneKl = (CheckBox) findViewById(R.id.cBoxOneKl);
    cBoxKol = (CheckBox) findViewById(R.id.cBoxKol);
    cBoxPSum = (CheckBox) findViewById(R.id.cBoxPSum);
    cBoxZSum = (CheckBox) findViewById(R.id.cBoxZSum);
    cBoxDelta = (CheckBox) findViewById(R.id.cBoxDelta);
    selName = (TextView) findViewById(R.id.editSelName);
    cBoxOneKl.setOnClickListener(listChBoxOneKl);
    // текущие дата
      beginDat.set(Calendar.DAY_OF_MONTH, 1);
    beginDat.set(Calendar.HOUR_OF_DAY, 0);
    beginDat.set(Calendar.MINUTE, 0);
    beginDat.set(Calendar.SECOND, 0);
    beginDat.set(Calendar.MILLISECOND, 0);
      endDat.set(Calendar.DAY_OF_MONTH, 1);
      endDat.set(Calendar.HOUR_OF_DAY, 0);
      endDat.set(Calendar.MINUTE, 0);
      endDat.set(Calendar.SECOND, 0);
      endDat.set(Calendar.MILLISECOND, 0);
      // This is added after the day is reset to 1, so a date such as the 31st can never overflow
      // into the month after next.
      endDat.add(Calendar.MONTH, 1);
      butBeginDat.setText(localDF.format(beginDat.getTime()));
      butEndDat.setText(localDF.format(endDat.getTime()));
    // находим БД
      MyDBHelper = new DBHelper(this, comMod.getVerDB());
      MyDB = MyDBHelper.getReadableDatabase();
	  // инициализируем рекламу
	  if (comMod.testYandexAd()) {
		BannerAdView mAdView = findViewById(R.id.banner_view);
		mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
		mAdView.setAdSize(BannerAdSize.fixedSize(this, 320, 250));
		// Создайте запрос с помощью класса AdRequest.Builder.
		AdRequest adRequest = new AdRequest.Builder().build();
		// Начните загрузку объявления в баннер.
		mAdView.loadAd(adRequest);
	  } else {
		  BannerAdView mAdView = findViewById(R.id.banner_view);
		  mAdView.setVisibility(View.GONE);
	  }
  }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the client button caption after returning from another screen, so it shows
        // either the prompt or the selected client's name.
        if (codeOneKl == 0) {
            butOneKl.setText(getString(R.string.stLab44));
        } else {
            butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
        }
    }
	
    private void showBeginDD() {
    // Only year, month and day change here, so the midnight time set in onCreate is kept. The
    // picker's month is zero-based, the same as Calendar.MONTH, so it is stored as is.
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // отображаем введенное значение
          beginDat.set(Calendar.YEAR, year);
          beginDat.set(Calendar.MONTH, monthOfYear);
          beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
          butBeginDat.setText(localDF.format(beginDat.getTime()));
      }
    };
    // вызываем диалог
    DatePickerDialog d = new DatePickerDialog(this, myCallBack, beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
    d.setTitle(getString(R.string.stLab11));
    d.show();
  }

  private void showEndDD() {
    // Mirrors showBeginDD for the exclusive upper bound. Picking 10 May as the end means documents
    // dated 10 May are not counted.
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // отображаем введенное значение
          endDat.set(Calendar.YEAR, year);
          endDat.set(Calendar.MONTH, monthOfYear);
          endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
          butEndDat.setText(localDF.format(endDat.getTime()));
      }
    };
    // вызываем диалог
      DatePickerDialog d = new DatePickerDialog(this, myCallBack, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
      d.setTitle(getString(R.string.stLab12));
    d.show();
  }


    /**
     * Runs the query and, when the database is open, goes straight on to writing and showing the
     * HTML report.
     */
    private void runRep() {
        if (MyDB.isOpen()) {
            // zsum prices quantity at the goods' norm_zcen, while rsum prices it at each line's
            // rcen. runRepHTML reads these aliases by name, so they must not be renamed.
            String[] columns = {"t.[_id]", "g.[id]", "g.[name]", "g.[pack]", "SUM(t.[kol]) AS kol", "SUM(t.[kol] * g.[norm_zcen]) AS zsum", "SUM(t.[kol] * t.[rcen]) AS rsum"};
            // Both branches share the same columns, grouping and ordering. The second adds a
            // leading id_klients argument, so the order of the selection arguments must match the
            // order of the placeholders.
            if (curRep != null) curRep.close();
            if (codeOneKl == 0) {
             curRep = MyDB.query("nkl_z z, nkl_tl t, goods g ", columns,
                     "(z.[docdate] >= ?)AND(z.[docdate] < ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])AND(t.[id_goods] = g.[id])AND(g.[upname] like ?)",
                     new String[]{dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()), "%" + selName.getText().toString().trim().toUpperCase() + "%"},
                     "g.[id], g.[name], g.[pack]",
                     null,
                     "g.[upname] COLLATE LOCALIZED ASC");
            } else {
                curRep = MyDB.query("nkl_z z, nkl_tl t, goods g ", columns,
                        "(z.[id_klients] = ?)AND(z.[docdate] >= ?)AND(z.[docdate] < ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])AND(t.[id_goods] = g.[id])AND(g.[upname] like ?)",
                        new String[]{codeOneKl.toString(), dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()), "%" + selName.getText().toString().trim().toUpperCase() + "%"},
                        "g.[id], g.[name], g.[pack]",
                        null,
                        "g.[upname] COLLATE LOCALIZED ASC");
            }
            runRepHTML();
        } else {
            // With a closed database no report is written or opened.
            curRep = null;
        }
    } // runRep

  private void runRepHTML(){
    // A fixed file name, so each run overwrites the previous report.
    String fPath = ComMod.getDirReports() + "/salest.html";
    FileWriter fw;
      // Running totals for the footer row; each one starts at zero and gains one cursor row per
      // loop step.
      Double d_kol, d_pack, d_zsum, d_rsum, m_kol = 0.0, m_kol_pack, m_zsum = 0.0, m_rsum = 0.0;
      m_kol_pack = 0.0;
    try {
      fw = new FileWriter(fPath);
      fw.write("<!DOCTYPE html>");
      fw.write("<html>");
      fw.write("<head><meta charset=\"utf-8\"><style>@page { margin: 15mm; }</style></head>");
      fw.write("<body>");
      fw.write("<table border=\"1\" width=\"95%\" >");
      fw.write("<p>" + getString(R.string.stLabRep27_1) + "<br/>");
        // The client line appears in the heading only when a client filter is active.
        if (codeOneKl != 0) {
            fw.write(getString(R.string.stLab27) + ": " + nameOneKl + "<br/>");
        }
        fw.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " " + getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");
      fw.write("<thead>");
      fw.write("<tr>");
        fw.write("<td>" + getString(R.string.stLabRep28) + "</td>");
        // The header cells are written in the order count, cost sum, delta, sale sum. The row and
        // footer cells follow the same order, so any reordering must be applied in all three
        // places.
        if (cBoxKol.isChecked()) {
            fw.write("<td>" + getString(R.string.stLabRep13) + "</td>");
        }
      if (cBoxZSum.isChecked()) {
        fw.write("<td>" + getString(R.string.stLabRep24) + "</td>");
      }
        if (cBoxDelta.isChecked()) {
            fw.write("<td>" + getString(R.string.stLabRep26) + "</td>");
        }
      if (cBoxPSum.isChecked()) {
        fw.write("<td>" + getString(R.string.stLabRep25) + "</td>");
      }
      fw.write("</tr>");
      fw.write("</thead>");
        // Moves by absolute position through every grouped row, in the upname order the query set.
        for (int i = 0; i < curRep.getCount(); i++) {
            curRep.moveToPosition(i);
            String goodsName = curRep.getString(curRep.getColumnIndexOrThrow("name"));
            d_kol = curRep.getDouble(curRep.getColumnIndexOrThrow("kol"));
            d_pack = curRep.getDouble(curRep.getColumnIndexOrThrow("pack"));
            d_zsum = curRep.getDouble(curRep.getColumnIndexOrThrow("zsum"));
            d_rsum = curRep.getDouble(curRep.getColumnIndexOrThrow("rsum"));
            // A pack of zero is treated as 1 so the division below cannot divide by zero.
            if (d_pack.equals(0.0)) {
                d_pack = 1.0;
            }
            m_kol = m_kol + d_kol;
            // Converts a quantity into packs. For example, 24 units with a pack of 6 add 4.0
            // to m_kol_pack.
            m_kol_pack = m_kol_pack + d_kol / d_pack;
            m_rsum = m_rsum + d_rsum;
            m_zsum = m_zsum + d_zsum;
            fw.write("<tr align=\"right\">");
            fw.write("<td align=\"left\">" + goodsName + "</td>");
            if (cBoxKol.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(d_kol) + "</td>");
            }
            if (cBoxZSum.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(d_zsum) + "</td>");
            }
            if (cBoxDelta.isChecked()) {
                // The delta is the sale sum minus the cost sum. For example, rsum 1500 and zsum
                // 1200 give 300.
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(d_rsum - d_zsum) + "</td>");
            }
            if (cBoxPSum.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(d_rsum) + "</td>");
            }
            fw.write("</tr>");
        }
      // The footer row reuses the same column switches and applies them to the accumulated totals,
      // so its delta equals the sum of the row deltas.
      fw.write("<tr align=\"right\">");
        fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
        if (cBoxKol.isChecked()) {
            fw.write("<td width=\"10%\">" + ComMod.fCount.format(m_kol) + "</td>");
        }
      if (cBoxZSum.isChecked()) {
        fw.write("<td width=\"10%\">" + ComMod.fSum.format(m_zsum) + "</td>");
      }
        if (cBoxDelta.isChecked()) {
            fw.write("<td width=\"10%\">" + ComMod.fSum.format(m_rsum - m_zsum) + "</td>");
        }
      if (cBoxPSum.isChecked()) {
        fw.write("<td width=\"10%\">" + ComMod.fSum.format(m_rsum) + "</td>");
      }
      fw.write("</tr>");
      fw.write("</table>");
      fw.write("</body>");
      fw.write("</html>");
      // The file is flushed and closed before HtmlRep is started, so the viewer reads the complete
      // file.
      fw.flush();
      fw.close();
      // Passes both the file path and a display name, which HtmlRep reads under these extra keys.
      Intent sint = new Intent().setClass(RepSaleSt.this, HtmlRep.class);
      sint.putExtra("repFile", fPath);
        sint.putExtra("repFileUserName", getString(R.string.stLabRep27));
      startActivityForResult(sint, REQUEST_CODE_HTML);
    } catch (IOException e) {
      Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
    } // try
  } // runRepHTML

  /*
  ****************************************************************************** 
  * Описание: getting results from other activities
  * Парам. : requestCode Код запроса
  * Парам. : resultCode Код результата
  * Парам. : data Интент с результатами
  ****************************************************************************** .
  */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK results are handled here. Any other result is passed to the superclass, which
    // means a cancelled client selection leaves the current filter unchanged.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
          case REQUEST_CODE_HELP:
          // помощь
          break;
          case REQUEST_CODE_SEL_KL:
              // A missing selKlCode extra gives 0, which means "no client", so runRep falls back
              // to the all-clients query.
              codeOneKl = data.getLongExtra("selKlCode", 0);
              nameOneKl = data.getStringExtra("selKlName");
              butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
              break;
          default:
          // ошибочный запрос
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private final View.OnClickListener listBegin = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showBeginDD();
    }
  };

  private final View.OnClickListener listEnd = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        showEndDD();
    }
  };

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent hInt = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // The code 101 tells HelpInfo which help entry to show for this screen.
            hInt.putExtra("codeHelp", 101);
            startActivityForResult(hInt, REQUEST_CODE_HELP);
        }
    };

    private final View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent sint = new Intent().setClass(RepSaleSt.this, Klients.class);
            // Klients is opened in a selection mode defined by these extras; its choice comes back
            // through REQUEST_CODE_SEL_KL.
            sint.putExtra("accountType", 1);
            sint.putExtra("flagAll", false);
            startActivityForResult(sint, REQUEST_CODE_SEL_KL);
        }
    };

    private final View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ticking only shows the button, and the filter stays at zero until a client is
            // actually chosen.
            if (cBoxOneKl.isChecked()) {
                butOneKl.setVisibility(View.VISIBLE);
                if (codeOneKl == 0) {
                    butOneKl.setText(getString(R.string.stLab44));
                } else {
                    butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
                }
            } else {
                butOneKl.setVisibility(View.GONE);
                // Unticking clears the stored client, so the next runRep covers all clients even
                // though the button is hidden.
                codeOneKl = 0L;
                nameOneKl = "";
            }
        }
    };

    // закрываем БД вместе с экраном
    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }
} // class
