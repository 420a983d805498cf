/*
 * Builds a movement report for one product over a chosen period. The user sets beginDat and endDat
 * with date dialogs and picks a product on the Goods screen, and onActivityResult stores it in
 * codeTov and nameTov. runRep then reads that product's document lines from SQLite. Lines inside
 * the period go into treeMap, and earlier lines are folded into beginOst. runRepHTML turns that
 * shared state into an HTML table and opens it in HtmlRep. The database handle is opened once in
 * onCreate, and every query reuses it.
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
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public final class RepMoveGood            //отчет по движ товару
extends AppCompatActivity
{
   private Button butBeginDat;       // дата начала периода
   private Button butEndDat;         // дата окончания периода
   private ImageButton butHelp;      // кнопка help
   private Button butSelTov;         // выбор товара
   private Button butRun;            // кнопка формирования печатной формы
   
   /**
    * Gives zero-padded year-month-day text, which sorts in date order as a plain string. runRep
    * relies on this both for string compareTo against the start date and for ordering the tree
    * keys.
    */
   private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd"); // формат даты в БД
   /**
    * Used only for display: the button labels, the report heading and each row's date cell.
    */
   private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM); // местный формат даты
   /**
    * Both start as the current moment; onCreate trims them to month boundaries before they are
    * first shown.
    */
   private Calendar beginDat = Calendar.getInstance();  // дата начала периода
   private Calendar endDat = Calendar.getInstance();   // дата окончания периода
   
   /**
    * Of the three request codes, only REQUEST_CODE_SEL_TOV is acted on when a result comes back;
    * returns from help and from the HTML viewer are ignored.
    */
   final int REQUEST_CODE_SEL_TOV = 10; // код для возврата из выбора товара
   final int REQUEST_CODE_HELP = 20; // код для возврата из help
   final int REQUEST_CODE_HTML = 30; // код для возврата из формы с html-отчетом
   
   private final ComMod comMod = new ComMod(); // объект с общими функциями
                                                
   private DBHelper MyDBHelper;
   private SQLiteDatabase MyDB;
   
   private String nameTov = "(not)";  // наименование товара
   /**
    * Stays 0 until a product is chosen, so running the report before selection queries lines with
    * id_goods equal to 0.
    */
   private Long codeTov = 0L;
   /**
    * Reset to zero on each run and lowered by every line dated before the start date. For example,
    * earlier lines of 5 and 3 leave it at -8.
    */
   private Double beginOst = 0.0; // остаток на начало периода
   
   /**
    * One report row. dat is already converted from database format to the local display format
    * when the row is built.
    */
   private class MoveRec { // запись в дереве
      public String dat = "";
      public String nameKl = "";
      public Double kolPrh = 0.0;
      public Double kolNkl = 0.0;
      public String link = "";

      public MoveRec(String vdat, String vnameKL, Double vprh, Double vnkl, String vlink) {// конструктор
         Calendar c1dat = Calendar.getInstance(); 
         try { // дата
            // If the stored date cannot be parsed, the row is still kept but shows an empty date
            // cell.
            c1dat.setTime(dbDF.parse(vdat)); 
            dat = localDF.format(c1dat.getTime());
         } catch (ParseException e) {
            dat = "";
         }         
         nameKl = vnameKL;  // наименование контрагента
         kolPrh = vprh;     // кол-во прихода
         kolNkl = vnkl;     // кол-во расхода
         link = vlink;
      }
   }
   
   /**
    * Keys are the database date string, then "2", then the line id, so TreeMap's natural string
    * order puts rows in ascending date order, whatever order the query returned them in.
    */
   private TreeMap<String, MoveRec> treeMap; // дерево для сортировки записей по датам и внутри дня по ид записи
                                                   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.rep_move_good);

      butBeginDat = findViewById(R.id.butBeginDat);
      butEndDat = findViewById(R.id.butEndDat);
      butHelp = findViewById(R.id.butHelp);
      butSelTov = findViewById(R.id.butSelTov);
      butRun = findViewById(R.id.butRun);
      
      butBeginDat.setOnClickListener(listBegin);
      butEndDat.setOnClickListener(listEnd);
      butHelp.setOnClickListener(listHelp);
      butSelTov.setOnClickListener(listSelTov);
      butRun.setOnClickListener(listRun);
         
      // Sets the start to midnight on the first day of the current month.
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
      // The end becomes the first day of the next month; Calendar.add rolls December over into
      // January of the next year. Because the query uses a strict docdate < end, the default
      // period covers exactly the current month.
      endDat.add(Calendar.MONTH, 1);

      butBeginDat.setText(localDF.format(beginDat.getTime())); 
      butEndDat.setText(localDF.format(endDat.getTime()));
      
      // The database version comes from comMod and is passed to the helper; the readable handle is
      // kept for all later queries.
      MyDBHelper = new DBHelper(this, comMod.getVerDB());
      MyDB = MyDBHelper.getReadableDatabase();
      butSelTov.setText(getString(R.string.stLabRep48));
      
      // The banner is loaded only when comMod.testYandexAd returns true; otherwise the view is
      // hidden, so it takes no space in the layout.
      if (comMod.testYandexAd()) {
         BannerAdView banner = (BannerAdView)findViewById(R.id.banner_view); 
         banner.setAdUnitId("YOUR_AD_UNIT_ID"); // рекламный код            
         banner.setAdSize(BannerAdSize.fixedSize(this, 320, 250));
         final AdRequest adRequest = new AdRequest.Builder().build(); 
         banner.loadAd(adRequest); 
      } else {
         BannerAdView banner = (BannerAdView)findViewById(R.id.banner_view); 
         banner.setVisibility(View.GONE); //отключаем 
      } 
   }
   
   private View.OnClickListener listBegin = new View.OnClickListener() {
      public void onClick(View v) { 
         showBeginDD();
      }
   };

   private View.OnClickListener listEnd = new View.OnClickListener() {
      public void onClick(View v) { 
         showEndDD();
      }
   };

   private View.OnClickListener listHelp = new View.OnClickListener() {
      public void onClick(View v) {
         Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
         // Passes help topic 103 so HelpInfo knows which page to show for this report.
         intent.putExtra("codeHelp", 103);
         startActivityForResult(intent, REQUEST_CODE_HELP); 
      }
   };
   
   private View.OnClickListener listRun = new View.OnClickListener() {
      public void onClick(View v) { 
         runRep();
      }
   };
   
   private View.OnClickListener listSelTov = new View.OnClickListener() {
      public void onClick(View v) {
         // Opens the product list for a result; the chosen code arrives in onActivityResult under
         // selTovCode.
         Intent intent = new Intent().setClass(RepMoveGood.this, Goods.class); 
         startActivityForResult(intent, REQUEST_CODE_SEL_TOV); 
      }
   };
   
 //******************************************************************************
   private void showBeginDD() { 

      DatePickerDialog.OnDateSetListener onDS1 = new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, int year, 
                                int monthOfYear, int dayOfMonth) {
            // Only the date fields change, so the zeroed time of day set in onCreate is kept.
            beginDat.set(Calendar.YEAR, year);
            beginDat.set(Calendar.MONTH, monthOfYear);
            beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            butBeginDat.setText(localDF.format(beginDat.getTime()));
         } 
      };     
      // The dialog opens on the currently stored start date, so reopening it shows the last
      // choice.
      DatePickerDialog dialog = new DatePickerDialog(this, onDS1,
                                                     beginDat.get(Calendar.YEAR),
                                                     beginDat.get(Calendar.MONTH),
                                                     beginDat.get(Calendar.DAY_OF_MONTH));
      dialog.setTitle(getString(R.string.stLab11)); 
      dialog.show(); 

   } 
   
   private void showEndDD() { 

      DatePickerDialog.OnDateSetListener onDS1 = new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, int year, 
                                int monthOfYear, int dayOfMonth) {
            // Same as for the start date: only year, month and day are replaced.
            endDat.set(Calendar.YEAR, year);
            endDat.set(Calendar.MONTH, monthOfYear);
            endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            butEndDat.setText(localDF.format(endDat.getTime()));
         } 
      };     
      DatePickerDialog dialog = new DatePickerDialog(this, onDS1,
                                                     endDat.get(Calendar.YEAR),
                                                     endDat.get(Calendar.MONTH),
                                                     endDat.get(Calendar.DAY_OF_MONTH));
      dialog.setTitle(getString(R.string.stLab12)); 
      dialog.show(); 

   }
   
   /**
    * Rebuilds treeMap and beginOst from scratch on every run, so repeated runs never mix in rows
    * from an earlier product or period.
    */
   private void runRep() { // выбрать данные и вывести
      treeMap = new TreeMap<>();
      beginOst = 0.0;
      
      // If the database is not open, the tree stays empty and beginOst stays 0, and a report with
      // only the heading and a zero total is still written.
      if(MyDB.isOpen()) {
         // Joins header table nkl_z to line table nkl_tl through t.id_z = z.id, keeps only the
         // chosen product and dates before the end date, and fetches the client name with a
         // correlated subquery. The returned order does not decide the report order, because the
         // tree re-sorts the rows.
         Cursor curNkl = MyDB.query("nkl_z z, nkl_tl t ",
                                    new String [] {"t.[_id]", 
                                                   "t.[id]",
                                                   "z.[docdate]", 
                                                   "z.[id_klients]",
                                                   "z.[prim]",
                                                   "z.[id] AS doc_id",
                                                   "t.[kol]", 
                                                   "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klients]"+
                                                      " GROUP BY k.[id]) AS name_klients"}, 
                     "(z.[docdate] < ?)AND(t.[id_z] = z.[id])AND(t.[id_goods] = ?)",
                     new String []{dbDF.format(endDat.getTime()), codeTov.toString()},null,null, 
                     "z.[docdate] DESC, t.[id] DESC");
         
                             
         for (int i = 0; i < curNkl.getCount(); i++) {
            
            curNkl.moveToPosition(i);
            String nameKL = curNkl.getString(curNkl.getColumnIndexOrThrow("name_klients")); // наименование клиента
            String docDate = curNkl.getString(curNkl.getColumnIndexOrThrow("docdate")); // дата документа          
            Double kol = curNkl.getDouble(curNkl.getColumnIndexOrThrow("kol"));// колл-во
            Long idDoc_tl = curNkl.getLong(curNkl.getColumnIndexOrThrow("id"));// строка
            Long idDoc_id = curNkl.getLong(curNkl.getColumnIndexOrThrow("doc_id"));// шапка
            // Both sides are yyyy-MM-dd strings, so text comparison matches date order. The start
            // date itself is inclusive, and anything earlier counts toward the opening balance.
            if(docDate.compareTo(dbDF.format(beginDat.getTime())) >= 0) { // в пределах периода
                                                                
               // Every fetched quantity goes into the outgoing column, with 0.0 as incoming. The
               // link is built from the header id, not the line id, so all lines of one document
               // point to the same target.
               MoveRec rec = new MoveRec(docDate, nameKL, 0.0, kol, "http://nkl/"+idDoc_id.toString());
               // For line id 17, the key is the date string followed by "217".
               treeMap.put(docDate+"2"+idDoc_tl.toString(), rec); // добавить в дерево с сортировкой по дате и ид записи
            } else {
               beginOst -= kol;
            }
         }        
         curNkl.close();
                            
      }
      
      // Runs even when no rows were found, so the viewer always receives a fresh file.
      runRepHTML();
   }
   
   private void runRepHTML() { // запусть формирование html отчета и перейти на форму
      
      // Each run writes to the same file name, replacing the previous report.
      String pr = ComMod.getDirReports()+"/movegood.html";// имя html файла отчета
      FileWriter fr;
      try {
         fr = new FileWriter(pr);
         fr.write("<!DOCTYPE html>");
         fr.write("<html>");
         fr.write("<head><meta charset=\"utf-8\">"+
                  "<style>@page { margin: 15mm; }</style></head>");// для маленьких телефонов
         
         fr.write("<body>");

         fr.write("<table border=\"1\" width=\"95%\" >");
         fr.write("<p>"+getString(R.string.stLabRep01_1)+" "+nameTov+"<br/>");
         fr.write(getString(R.string.stLabRep02)+" "+localDF.format(beginDat.getTime())+" "+
                  getString(R.string.stLabRep03)+" "+localDF.format(endDat.getTime())+"</p>");
         fr.write("<thead>");///шапка таблицы
         fr.write("<tr>");
         
         fr.write("<td width=\"10%\">"+getString(R.string.stLabRep04)+"</td>");
         fr.write("<td>"+getString(R.string.stLabRep05)+"</td>");
         fr.write("<td width=\"10%\">"+getString(R.string.stLabRep07)+"</td>");
         fr.write("</tr>");
         fr.write("</thead>");
         
         // Totals start from the opening balance for ost and from zero for the sums; each row then
         // moves ost by kolPrh minus kolNkl.
         Double ost = beginOst;
         Double sPrh = 0.0;
         Double sNkl = 0.0;
         // Iterates in ascending key order, that is by date and then by the id suffix.
         for (Map.Entry<String, MoveRec> pair : treeMap.entrySet()) { // проходим по дереву
            MoveRec rec = pair.getValue();
            ost += rec.kolPrh - rec.kolNkl;
            sPrh += rec.kolPrh;
            sNkl += rec.kolNkl;
            fr.write("<tr align=\"right\">");
            fr.write("<td width=\"10%\">"+rec.dat+"</td>");
            fr.write("<td align=\"left\"><a href=\""+rec.link+"\">"+rec.nameKl+"</a> </td>");            
            // A zero quantity prints as an empty cell instead of a formatted zero.
            if (rec.kolNkl != 0) {
               fr.write("<td width=\"10%\">"+ComMod.fCount.format(rec.kolNkl)+"</td>");
            } else {
               fr.write("<td width=\"10%\"></td>");
            }
            fr.write("</tr>");
         }
         // The closing row holds only the label and the sum of the outgoing column.
         fr.write("<tr align=\"right\">");
         fr.write("<td width=\"10%\"></td>");
         
         fr.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>");
         fr.write("<td width=\"10%\">"+ComMod.fCount.format(sNkl)+"</td>");
         
         fr.write("</tr>");
         fr.write("</table>");
         fr.write("</body>");
         fr.write("</html>");
         fr.flush();
         fr.close();   
         
         // The viewer starts only after the file has been flushed and closed; an IOException
         // anywhere above skips it, and the user sees no report.
         Intent intent = new Intent().setClass(RepMoveGood.this, HtmlRep.class);
         intent.putExtra("repFile",pr);
         intent.putExtra("repFileUserName",getString(R.string.stLabRep01));
         startActivityForResult(intent, REQUEST_CODE_HTML); // запуск формы
         
      } catch (IOException e) {}
           
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) { 
 
      // Cancelled returns are ignored, so the previous product stays selected.
      if(resultCode == RESULT_OK) { 

         if (requestCode == REQUEST_CODE_SEL_TOV) {// просмотр выбора товара
            // If the extra is missing, getLongExtra returns 0 and the report then queries product
            // code 0.
            codeTov = data.getLongExtra("selTovCode", 0L);
            nameTov = getNameTov(codeTov);
            butSelTov.setText(getString(R.string.stLabRep11)+": "+nameTov);            
         }   
      }   
   }
   
   /**
    * Looks up the product name by code, taking at most one row; returns the stLab17 text when the
    * database is closed or no row matches.
    */
   private String getNameTov(Long id) { // наименование товара по коду
      String rez = getString(R.string.stLab17); //запись не найдена
      if(MyDB.isOpen()) {
         Cursor curGoods = MyDB.query("goods", 
                             new String [] {"name"}, 
                             "id = ?", 
                             new String []{id.toString()},null,null, "id DESC", "1");              
         // Both a null cursor and an empty result leave the default text in rez.
         if (curGoods!=null) if (curGoods.moveToFirst()) {
            rez = curGoods.getString(curGoods.getColumnIndexOrThrow("name"));
         }
         if (curGoods != null) curGoods.close();
      }
      return rez;
   } 
    

   // закрываем БД вместе с экраном
   @Override
   protected void onDestroy() {
      MyDBHelper.close();
      super.onDestroy();
   }
}
