/*
 * Builds a sales-dynamics report from the local SQLite database and shows it as an HTML page. The
 * user picks a half-open date range, a grouping of day, month or week, an optional single client
 * and the columns to include. runRep runs an aggregate query over order headers, order lines and
 * goods, then hands the cursor to runRepHTML through the shared curRep field. runRepHTML writes a
 * table file and opens it in HtmlRep. Client choice comes back from the Klients screen through
 * onActivityResult and is kept in codeOneKl and nameOneKl until the checkbox is cleared.
 */
package ru.dorvevio.job;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

//Динамика продаж
public final class RepSaleDynam extends AppCompatActivity {

    /**
     * Created in onCreate from comMod.getVerDB(); the read-only handle in MyDB is what runRep
     * queries, after checking that it is still open.
     */
    private DBHelper MyDBHelper;
    private  SQLiteDatabase              MyDB;
    /**
     * Assigned only in runRep and read by runRepHTML, so runRepHTML must run after runRep has set
     * it; it is null when the database was closed.
     */
    private  Cursor curRep;
    private final java.text.DateFormat localDF = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
    /**
     * Month labels use svDFM, week labels join two svDFW dates, and day labels use localDF.
     */
    private final SimpleDateFormat svDFM = new SimpleDateFormat("MMM yyyy");
    private final SimpleDateFormat svDFW = new SimpleDateFormat("dd MMM");
    /**
     * Formats the period bounds into the same year-month-day text that the query compares against
     * z.[docdate] and that strftime parses.
     */
    private final SimpleDateFormat dbDF  = new SimpleDateFormat("yyyy-MM-dd");
    private final ComMod comMod = new ComMod();
    /**
     * Together these form the period [beginDat, endDat): rows dated on endDat itself are excluded
     * by the query's strict "<".
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat   = Calendar.getInstance();
    private Button butBeginDat;
    private Button butEndDat;
    private ImageButton butHelp;
    private Spinner spinCodeDetal;
    /**
     * Holds the spinner position at the moment the report is run, so both runRep and runRepHTML
     * pick the same grouping and labels.
     */
    private Integer codeDetal=0;
    /**
     * Request codes tell apart the screens started for a result; only REQUEST_CODE_SEL_KL is acted
     * on in onActivityResult.
     */
    final int REQUEST_CODE_HELP=20;
    final int REQUEST_CODE_HTML=30;
    final int REQUEST_CODE_SEL_KL=50;
    /**
     * Zero means no client is selected, and the query then covers all clients; any other value
     * becomes the first query argument.
     */
    private Long codeOneKl=0l;
    private String nameOneKl="";
    private Button butOneKl;
    private CheckBox cBoxOneKl;
    private CheckBox cBoxKol;
    private CheckBox cBoxZSum;
    private CheckBox cBoxDelta;
    private CheckBox cBoxPSum;

    //**********************************************************************************************
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_sale_dynam);

        //Связываем кнопки с кодом
        butBeginDat = (Button) findViewById(R.id.butBeginDat);
        butEndDat   = (Button) findViewById(R.id.butEndDat);
        butHelp     = (ImageButton) findViewById(R.id.butHelp);
        Button butRun = (Button      ) findViewById(R.id.butRun);
        butOneKl    = (Button) findViewById(R.id.butOneKl);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);
        butOneKl.setOnClickListener(listOneKl);
        cBoxOneKl   = (CheckBox) findViewById(R.id.cBoxOneKl);
        cBoxKol     = (CheckBox) findViewById(R.id.cBoxKol  );
        cBoxPSum    = (CheckBox) findViewById(R.id.cBoxPSum );
        cBoxZSum    = (CheckBox) findViewById(R.id.cBoxZSum );
        cBoxDelta   = (CheckBox) findViewById(R.id.cBoxDelta);
        cBoxOneKl.setOnClickListener(listChBoxOneKl);

        // The start is truncated to midnight on the 1st, so if the screen opens on the 15th, the
        // default start is the 1st of that month at 00:00.
        beginDat.set(Calendar.DAY_OF_MONTH, 1); //Первое число текущего месяца
        beginDat.set(Calendar.HOUR_OF_DAY , 0);
        beginDat.set(Calendar.MINUTE      , 0);
        beginDat.set(Calendar.SECOND      , 0);
        beginDat.set(Calendar.MILLISECOND , 0);

        endDat.set(Calendar.DAY_OF_MONTH, 1); //Первое число текущего месяца
        endDat.set(Calendar.HOUR_OF_DAY , 0);
        endDat.set(Calendar.MINUTE      , 0);
        endDat.set(Calendar.SECOND      , 0);
        endDat.set(Calendar.MILLISECOND , 0);
        // The end is moved to the 1st of the next month, so the default half-open period covers
        // the whole current month; December rolls over into January of the next year.
        endDat.add(Calendar.MONTH, 1); //Первое число следующего месяца

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText  (localDF.format(endDat.getTime()));

        //Настраиваем спинер группировки данных
        spinCodeDetal = (Spinner) findViewById(R.id.spinCodeDetal);
        // The order of entries in R.array.codeDetal must match the codeDetal values tested in
        // runRep and runRepHTML.
        ArrayAdapter spinAdapter = ArrayAdapter.createFromResource(this,
                                                                   R.array.codeDetal ,
                                                                   android.R.layout.simple_spinner_item );
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCodeDetal .setAdapter(spinAdapter);

        //Получаем бд
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // Only a readable handle is taken, because this screen runs queries and never writes.
        MyDB = MyDBHelper.getReadableDatabase();

        //Если в данной сборке необходимо показывать рекламу
        if(comMod.testYandexAd()) {
            // When the build shows ads, a fixed 300x250 banner is loaded into the layout's banner
            // view.
            BannerAdView mBanner = (BannerAdView) findViewById(R.id.banner_view);
            mBanner.setAdUnitId("AD_UNIT_ID_PLACEHOLDER");
            mBanner.setAdSize(BannerAdSize.fixedSize(this, 300, 250));
            // Создание запроса рекламы.
            final AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Загрузка объявления.
            mBanner.loadAd(adRequest);
        }else{
            // Without ads the banner view is removed from the layout with GONE, so it takes no
            // space.
            BannerAdView mBanner = (BannerAdView) findViewById(R.id.banner_view);
            mBanner.setVisibility(View.GONE);
        }
    }

    //**********************************************************************************************
    @Override protected void onResume(){
        super.onResume();

        // Refreshes the client button text when the screen resumes, choosing between the prompt
        // and "label: name" by whether a client code is set.
        if(codeOneKl ==0l){
            butOneKl.setText(getString(R.string.stLab44));
        }else{
            butOneKl.setText(getString(R.string.stLab27)+": "+ nameOneKl);
        }
    }

    //Выбор начальной даты периода
    //**********************************************************************************************
    private void showBeginDD(){
        // создаем OnDateSetListener
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            // Only year, month and day are replaced, so the midnight time set in onCreate is kept.
            // No ordering against endDat is enforced: an end on or before the start matches no
            // rows, and the table then holds only a zero total row.
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                beginDat.set(Calendar.YEAR        , year);
                beginDat.set(Calendar.MONTH       , monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        // создаем и отображаем диалог
        android.app.DatePickerDialog dialogDalay = new android.app.DatePickerDialog( RepSaleDynam.this,
                                                                                     myCallBack,
                                                                                     beginDat.get(Calendar.YEAR),
                                                                                     beginDat.get(Calendar.MONTH),
                                                                                     beginDat.get(Calendar.DAY_OF_MONTH));
        dialogDalay.setTitle(getString(R.string.stLab11));
        dialogDalay.show();
    }

    //Выбор конечной даты периода
    //**********************************************************************************************
    private void showEndDD(){
        // создаем OnDateSetListener
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            // The picked day becomes the exclusive upper bound, so picking the 31st leaves out
            // sales made on the 31st.
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                endDat.set(Calendar.YEAR        , year);
                endDat.set(Calendar.MONTH       , monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        // создаем и отображаем диалог
        android.app.DatePickerDialog dialogDalay = new android.app.DatePickerDialog( RepSaleDynam.this,
                                                                                     myCallBack,
                                                                                     endDat.get(Calendar.YEAR),
                                                                                     endDat.get(Calendar.MONTH),
                                                                                     endDat.get(Calendar.DAY_OF_MONTH));
        dialogDalay.setTitle(getString(R.string.stLab12));
        dialogDalay.show();
    }

    //Кнопка выбора начальной даты
    //**********************************************************************************************
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();

        }
    };

    //**********************************************************************************************
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();
        }
    };

    //Кнопка просмотра справки
    //**********************************************************************************************
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        // Opens the help screen with topic code 102; its result is not handled in
        // onActivityResult.
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 102);
            startActivityForResult(intent,REQUEST_CODE_HELP);
        }
    };

    //Кнопка формирования отчета
    //**********************************************************************************************
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };

    //**********************************************************************************************
    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        public void onClick(View v) {
            //Создаем интент
            Intent intent = new Intent()
                    .setClass(RepSaleDynam.this,Klients.class);
            // Klients is opened with accountType 1 and flagAll false, and the chosen client comes
            // back as selKlCode and selKlName.
            intent.putExtra("accountType",1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent,REQUEST_CODE_SEL_KL); //Запускаем выбор клиента и ожидаем результат
        }
    };

    //**********************************************************************************************
    private final View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
        public void onClick(View v) {
            // Checking the box shows the client button with its current label. Unchecking hides it
            // and resets the code to zero, so the next report returns to all clients even though a
            // client was picked before.
            if(cBoxOneKl.isChecked()){
                butOneKl.setVisibility(View.VISIBLE);
                if(codeOneKl ==0l){
                    butOneKl.setText(getString(R.string.stLab44));
                }else{
                    butOneKl.setText(getString(R.string.stLab27)+": "+ nameOneKl);
                }
            }else{
                butOneKl.setVisibility(View.GONE);
                codeOneKl =0l;
                nameOneKl="";
            }
        }
    };

    //**********************************************************************************************
    private void runRep(){

        // The spinner position is used directly as the detail code, and positions other than 1 and
        // 2 fall through to daily grouping.
        codeDetal = spinCodeDetal.getSelectedItemPosition();  //Код детализации, 0-день, 1-месяц, 2-неделя
        // When the database is closed, no query or report is made and curRep is cleared.
        if(MyDB.isOpen()) {

            //Формируем курсор выборки
            String[] select = new String[]{ "t.[_id]"                          //Id строки
                    ,"z.[docdate] AS docdate"                                  //Дата продажи строки
                    ,"MIN(z.[docdate]) AS min_docdate"                         //Первая дата продажи в группе
                    ,"MAX(z.[docdate]) AS max_docdate"                         //Последняя дата продажи в группе
                    ,"strftime('%Y%W', z.[docdate]) AS w"                      //Неделя
                    ,"strftime('%Y%m', z.[docdate]) AS m"                      //Месяц
                    ,"SUM(t.[kol]) AS kol"                                     //Количество
                    ,"SUM(t.[kol] * g.[norm_zcen]) AS zsum"                    //Сумма всего по нормативной цене
                    ,"SUM(t.[kol] * t.[rcen]) AS rsum"                         //Сумма всего по рек. цене
            };
            //Устанавливаем группировку данных в зависимости от детализации данных
            String groupingCol="docdate";
            // The group-by key is the period: the raw docdate for days, strftime '%Y%m' for months,
            // or '%Y%W' (year plus Monday-based week number) for weeks.
            switch (codeDetal){
                case 1: {groupingCol="m"; break;}
                case 2: {groupingCol="w"; break;}
            }
            if (curRep != null) curRep.close();
            // The two branches differ only in the client filter; in the client branch that
            // placeholder comes first, so the argument array has three entries instead of two.
            if(codeOneKl==0l) {
                String where = "(z.[docdate] >= ?)" + //Условие с датой начала отчетного периода
                        "AND(z.[docdate] < ?)" + //Условие с датой конца отчетного периода
                        "AND(t.[id_z] = z.[id])" + //условие  шапка заказа -> строки
                        "AND(z.[id] = t.[id_z])" + //условие  шапка -> строки
                        "AND(t.[id_goods] = g.[id])"; //Товар из строки
                // Both bounds are text in yyyy-MM-dd form, so the comparison with docdate is a
                // string comparison, and endDat is excluded by "<".
                String[] whereArgs = new String[]{dbDF.format(beginDat.getTime()), //Дата начала отчета
                        dbDF.format(endDat.getTime())  //Дата конца  отчета
                };

                // The three tables are listed comma-separated and joined by the where clause.
                // groupingCol goes in as GROUP BY, there is no HAVING, and rows are ordered by
                // docdate using the LOCALIZED collation.
                curRep = MyDB.query("nkl_z z, nkl_tl t, goods g ",              //Таблицы из которых формируем
                        select,                                     // Колонки
                        where,                                      // Значения where
                        whereArgs,                                  // Аргументы where
                        groupingCol,                                // группировка
                        null,                                       // condition HAVING
                        "docdate COLLATE LOCALIZED ASC");           // порядок сортировки
            }else{
                String where = "(z.[id_klients] = ?)" +                     //выбранный клиент
                               "AND(z.[docdate] >= ?)" + //Условие с датой начала отчетного периода
                               "AND(z.[docdate] < ?)" + //Условие с датой конца отчетного периода
                               "AND(t.[id_z] = z.[id])" + //условие  шапка заказа -> строки
                               "AND(z.[id] = t.[id_z])" + //условие  шапка -> строки
                               "AND(t.[id_goods] = g.[id])"; //Товар из строки
                // The argument order must match the placeholders: client code, then start date,
                // then end date.
                String[] whereArgs = new String[]{codeOneKl.toString()           ,   //Код клиента
                                                  dbDF.format(beginDat.getTime()), //Дата начала отчета
                                                  dbDF.format(endDat.getTime())    //Дата конца  отчета
                };
                curRep = MyDB.query("nkl_z z, nkl_tl t, goods g ",              //Таблицы из которых формируем
                                    select,                                     // Колонки
                                    where,                                      // Значения where
                                    whereArgs,                                  // Аргументы where
                                    groupingCol,                                // группировка
                                    null,                                       // condition HAVING
                                    "docdate COLLATE LOCALIZED ASC");           // порядок сортировки
            }

            //Формируем отчет
            runRepHTML();

        } else {
            // Leaves curRep null, and runRepHTML is not called on this path.
            curRep= null;
        }
    }

    //Формируем HTML страничку
    //**********************************************************************************************
    private void runRepHTML(){

        // The file name is fixed, so each run overwrites the previous report in the reports
        // directory.
        String fName = comMod.getDirReports() + "/saledynam.html";
        try {
            // The writer uses the platform default charset, which on Android is UTF-8 and matches
            // the meta charset written in the head.
            FileWriter fw = new FileWriter(fName);
            //Пишем заголовок
            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head><meta charset=\"utf-8\"><style>" +
                    "@page { margin: 15mm; }"         + //Размеры полей
                    "</style></head>");
            fw.write("<body>");
            fw.write("<table border=\"1\" width=\"95%\" >");
            //Формируем описание среза
            fw.write("<p>" + getString(R.string.stLabRep19_1) + "<br/>");
            // The client line appears only while a client code is set.
            if( codeOneKl != 0l )  fw.write(getString(R.string.stLab27)+": "+nameOneKl+"<br/>");
            //Детализация
            switch (codeDetal){
                // The description line names the grouping, using the same codeDetal values as the
                // query; anything other than 1 or 2 is described as daily.
                case 1:  {fw.write(getString(R.string.stLabRep20)+ "<br/>"); break;}
                case 2:  {fw.write(getString(R.string.stLabRep21)+ "<br/>"); break;}
                default: {fw.write(getString(R.string.stLabRep22)+ "<br/>"); break;}
            }

            // The period text shows the end date as picked, even though sales on that day are
            // excluded.
            fw.write(getString(R.string.stLabRep02) +" "+ localDF.format(beginDat.getTime()) + " "+
                    getString(R.string.stLabRep03) +" "+ localDF.format(endDat.getTime()) + "</p>");

            //Шаблон заголовка таблицы
            fw.write("<thead>");
            fw.write("<tr>");
            // Each header cell is guarded by the same checkbox as the data cell in the same
            // position, so column order stays aligned in the rows and in the total.
            fw.write("<td>"+ getString(R.string.stLabRep23) +"</td>");
            if(cBoxKol.isChecked())   fw.write("<td>"+ getString(R.string.stLabRep13)+"</td>");
            if(cBoxZSum.isChecked())  fw.write("<td>"+ getString(R.string.stLabRep24)+"</td>");
            if(cBoxDelta.isChecked()) fw.write("<td>"+ getString(R.string.stLabRep26)+"</td>");
            if(cBoxPSum.isChecked())  fw.write("<td>"+ getString(R.string.stLabRep25)+"</td>");

            fw.write("</tr>");
            fw.write("</thead>");

            // Totals accumulate every measure on each row, whether or not its column is shown, so
            // the total row uses the same sums whatever is ticked.
            Double kolAll = 0d;             //Количество всего
            Double psumAll= 0d;             //Продажи всего
            Double zsumAll= 0d;             //Продажи всего по зак. ценам
            String detXA;
            Calendar tal; //Дата строки
            // Rows are visited by position from 0 to getCount()-1; with an empty result the loop
            // is skipped and only the zero total row is written.
            for(int i =0; i < curRep.getCount(); i++) {
                curRep.moveToPosition(i);
                // In month mode the label comes from docdate, which is the date of some row in the
                // group, formatted as month and year, so any day of the month gives the same
                // label.
                tal = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("docdate")));
                switch (codeDetal){
                    case 1:  {detXA = svDFM.format(tal.getTime()); break;}
                    case 2:  {
                        // The week label spans the first and last actual sale dates in the group,
                        // not the calendar edges of the week. For example, sales only on a Tuesday
                        // and a Thursday give a label from that Tuesday to that Thursday.
                        Calendar dn = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("min_docdate"))); //Первый день недели
                        Calendar dk = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("max_docdate"))); //Последний день недели
                        detXA = svDFW.format(dn.getTime()) + "-" + svDFW.format(dk.getTime());
                        break;
                    }
                    default: {detXA = localDF.format(tal.getTime()); break;}
                }

                // Each SUM is read as a double, so quantities and amounts are formatted by
                // comMod's number formats without integer truncation.
                Double kol = curRep.getDouble(curRep.getColumnIndexOrThrow("kol"));
                Double zsum= curRep.getDouble(curRep.getColumnIndexOrThrow("zsum"));
                Double psum= curRep.getDouble(curRep.getColumnIndexOrThrow("rsum"));

                kolAll += kol;
                psumAll+= psum;
                zsumAll+= zsum;

                fw.write("<tr align=\"right\">"); //Строка таблицы
                fw.write("<td align=\"left\">" + detXA + "</td>");
                if(cBoxKol.isChecked())   fw.write("<td width=\"10%\">" + comMod.fCount.format(kol) + "</td>");
                if(cBoxZSum.isChecked())  fw.write("<td width=\"10%\">" + comMod.fSum.format(zsum) + "</td>");
                // The delta is the recommended-price sum minus the normative-price sum: rsum 1200
                // and zsum 1000 give 200, and the value is negative when normative prices are
                // higher.
                if(cBoxDelta.isChecked()) fw.write("<td width=\"10%\">" + comMod.fSum.format(psum - zsum) + "</td>");
                if(cBoxPSum.isChecked())  fw.write("<td width=\"10%\">" + comMod.fSum.format(psum) + "</td>");
                //Пишем строку таблицы
                fw.write("</tr>");
            }
            // The total row repeats the same checkbox-guarded cell order as the data rows.
            fw.write("<tr align=\"right\">"); //Итог
            fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            if(cBoxKol.isChecked())   fw.write("<td width=\"10%\">" + comMod.fCount.format(kolAll) + "</td>");
            if(cBoxZSum.isChecked())  fw.write("<td width=\"10%\">" + comMod.fSum.format(zsumAll)    + "</td>");
            if(cBoxDelta.isChecked()) fw.write("<td width=\"10%\">" + comMod.fSum.format(psumAll-zsumAll)    + "</td>");
            if(cBoxPSum.isChecked())  fw.write("<td width=\"10%\">" + comMod.fSum.format(psumAll)    + "</td>");
            //Пишем строку таблицы
            fw.write("</tr>");
            fw.write("</table>");
            //Закрываем HTML
            fw.write("</body>");
            fw.write("</html>");

            // The file is flushed and closed before HtmlRep is started, so the viewer reads the
            // complete report.
            fw.flush();
            fw.close();

            //Формируем интент отображения отчета
            Intent intent = new Intent()
                    .setClass(RepSaleDynam.this, HtmlRep.class);
            //Упаковываем данные в intent
            intent.putExtra("repFile", fName);
            // HtmlRep receives the file path and a display title; its result under
            // REQUEST_CODE_HTML is not handled here.
            intent.putExtra("repFileUserName", getString(R.string.stLabRep19));
            startActivityForResult(intent,REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    }

    //обработчик результата выбора клиента
    //**********************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results are acted on, and only the client-picker code is handled. Other
        // codes with RESULT_OK are ignored, and non-OK results go to the superclass.
        if(resultCode==RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEL_KL: {
                    // A missing code extra gives zero, which leaves the screen in the all-clients
                    // state even though the button text shows a name.
                    codeOneKl = data.getLongExtra("selKlCode",0l);
                    nameOneKl = data.getStringExtra("selKlName");
                    butOneKl.setText(getString(R.string.stLab27)+": "+ nameOneKl);
                    break;
                }
            }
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
