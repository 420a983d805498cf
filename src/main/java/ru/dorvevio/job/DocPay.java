/*
 * Shows and edits one payment document in the money table: its date, two client references, a sum
 * and a note. onCreate reads the modeInd, SelID and selKlCode extras; mode 1 disables every input
 * and OK, so the form only displays. videoDoc loads the row with both client names, or fills
 * defaults for a new document. The client buttons open the Klients list and onActivityResult
 * stores the chosen id and name; the date button edits docD through a DatePickerDialog. OK calls
 * saveDoc, which inserts when selID is -1 and otherwise updates, and onDestroy closes the database
 * helper.
 */
package ru.dorvevio.job;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DocPay extends AppCompatActivity {
    // Общие функции программы
    private ComMod comMod = new ComMod();

    // Доступ к БД
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    // данные выбранного документа
    private Calendar docD = Calendar.getInstance();
    /**
     * Client ids of the two parties; saveDoc accepts a document only when both are above 1.
     */
    private Long klient_i = 1L;
    private Long klient_p = 1L;
    private String name_kl_i = "";
    private String name_kl_p = "";
    private Double sumM = 0.0;
    private String prim = "";

    // Предустановленный код клиента
    private Long defKlCode = 1L;

    // Текущий режим работы
    // 1 - просмотр
    private Long selMode = 1L;

    // Параметры шапки документа
    private Button butDocDat;
    private Button but_kl_i;
    private Button but_kl_p;
    private Button butYes;
    private Button butNo;
    private EditText editSum;
    private EditText editPrim;

    // код выделенной строки
    private Long selID = -1L;

    // Формат даты на экране и в БД
    private SimpleDateFormat videoDF = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Dates are stored as yyyy-MM-dd text and shown as dd.MM.yyyy; docD is converted between them
     * on load, display and save.
     */
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    // Идентификаторы вызываемых activity
    final int REQUEST_CODE_SEL_KL_I = 10;
    /**
     * These codes tell onActivityResult which client button started the Klients list.
     */
    final int REQUEST_CODE_SEL_KL_P = 15;
    final int REQUEST_CODE_HELP = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_doc);

        butYes = (Button) findViewById(R.id.butYes);
        butNo = (Button) findViewById(R.id.butNo);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);

        ImageButton butHelp = (ImageButton) findViewById(R.id.butHelp);
        butHelp.setOnClickListener(listHelp);

        but_kl_i = (Button) findViewById(R.id.but_kl_i);
        but_kl_p = (Button) findViewById(R.id.but_kl_p);
        butDocDat = (Button) findViewById(R.id.butDD);

        but_kl_i.setOnClickListener(list_kl_i);
        but_kl_p.setOnClickListener(list_kl_p);
        butDocDat.setOnClickListener(listDocDat);

        editSum = (EditText) findViewById(R.id.editSum);
        editPrim = (EditText) findViewById(R.id.editPrim);

        // Открытие БД
        MyDBHelper = new DBHelper(DocPay.this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        // Получение данных из вызывающей формы
        // Режим работы и код редактируемого документа
        Intent intent = getIntent();
        // With no modeInd extra the mode is 1, which makes the form view-only.
        selMode = intent.getLongExtra("modeInd", 1);
        selID = intent.getLongExtra("SelID", -1);
        // Предустановленный код клиента
        defKlCode = intent.getLongExtra("selKlCode", 0);

        // Настройка ввода данных шапки
        if (selMode == 1) {
            // In view mode only Cancel and Help stay usable.
            butYes.setEnabled(false);
            but_kl_i.setEnabled(false);
            but_kl_p.setEnabled(false);
            butDocDat.setEnabled(false);
            editSum.setEnabled(false);
            editPrim.setEnabled(false);
        }

        // Загрузка данных заголовка документа в поля
        videoDoc();
    }


    // Загрузка данных документа
    public void videoDoc() {
        Cursor mCur;

        // Загрузка данных документа в поля
        String[] Columns = new String[]{
                "z.[_id]",
                "z.[id]",
                "z.[docdate]",
                "z.[id_klient_i]",
                "z.[id_klient_p]",
                "z.[prim]",
                "z.[sum_m]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS name_klient_i",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS name_klient_p" };
        String[] parWhere = {selID.toString()};
        // Each subquery returns the name of one client id from klients; the name is null when no
        // such client exists.
        mCur = MyDB.query("money z ", Columns, "(z.[id] = ?)", parWhere, null, null, null);

        if (mCur.moveToFirst()) {
            try {
                // A docdate that does not match yyyy-MM-dd is replaced by the current date.
                docD.setTime(dbDF.parse(mCur.getString(mCur.getColumnIndexOrThrow("docdate"))));
            } catch (ParseException e) {
                docD.setTime(Calendar.getInstance().getTime());
            }
            klient_i = mCur.getLong(mCur.getColumnIndexOrThrow("id_klient_i"));
            klient_p = mCur.getLong(mCur.getColumnIndexOrThrow("id_klient_p"));
            name_kl_i = mCur.getString(mCur.getColumnIndexOrThrow("name_klient_i"));
            name_kl_p = mCur.getString(mCur.getColumnIndexOrThrow("name_klient_p"));

            sumM = mCur.getDouble(mCur.getColumnIndexOrThrow("sum_m"));
            prim = mCur.getString(mCur.getColumnIndexOrThrow("prim"));
        } else {
            // Новый документ
            docD.setTime(Calendar.getInstance().getTime());

            // A new document starts with both parties set to defKlCode, which is 0 when the caller
            // passed no selKlCode, and the buttons show the stLab41 and stLab42 labels instead of
            // names.
            klient_i = defKlCode;
            klient_p = defKlCode;
            name_kl_i = getString(R.string.stLab41);
            name_kl_p = getString(R.string.stLab42);

            sumM = 0.0;
            prim = "";
        }
        mCur.close();

        but_kl_i.setText(name_kl_i);
        but_kl_p.setText(name_kl_p);
        butDocDat.setText(videoDF.format(docD.getTime()));

        // A zero sum leaves the field empty; otherwise the cursor is placed after the formatted
        // number.
        if (sumM.compareTo(0.0) == 0) editSum.setText("");
        else {
            editSum.setText(comMod.fInput.format(sumM));
            editSum.setSelection(editSum.getText().toString().length());
        }
        editPrim.setText(prim);

        videoDolg();
    }

    private void videoDolg() {
    }

    // сохранение нового документа
    private void addNewDoc() {
        // Данные заголовка документа
        ContentValues docCV = new ContentValues();

        // The new row id returned by insert is kept in selID, so a later save on the same form
        // updates this row instead of inserting another.
        docCV.put("docdate", dbDF.format(docD.getTime()));
        docCV.put("id_klient_i", klient_i.toString());
        docCV.put("id_klient_p", klient_p.toString());
        docCV.put("sum_m", sumM);
        docCV.put("prim", prim);

        // запись документа в таблицу оплат
        selID = MyDB.insert("money", null, docCV);
    }

    // сохранение старого документа
    private void saveOldDoc() {
        // Обновление заголовка документа
        ContentValues docCV = new ContentValues();

        // Writes the same columns as addNewDoc; client ids are stored as their decimal strings.
        docCV.put("docdate", dbDF.format(docD.getTime()));
        docCV.put("id_klient_i", klient_i.toString());
        docCV.put("id_klient_p", klient_p.toString());
        docCV.put("sum_m", sumM);
        docCV.put("prim", prim);
        
        // обновление заголовка
        String[] parMas = {selID.toString()};
        MyDB.update("money", docCV, "(id = ?)", parMas);
    }

    /**
     * Returns true only when both clients have ids above 1 and the sum parses. With klient_i 5,
     * klient_p 1, stMes27 is shown and nothing is written. With both above 1 and sum "12,5", sumM
     * becomes 12.5, unrounded, and the row is inserted or updated.
     */
    private Boolean saveDoc() {
        // Сохранение данных документа
        Boolean finish;
        finish = false;

        // Проверка данных по документу
        if (klient_i > 1 && klient_p > 1) {
            // примечание
            prim = editPrim.getText().toString().trim();

            // сумма оплаты
            try {
                // An empty sum is saved as 0.0; text that is not a number throws and leaves finish
                // false.
                if (editSum.getText().toString().trim().equalsIgnoreCase("")) sumM = 0.0;
                else sumM = Double.parseDouble(editSum.getText().toString().replace(",", "."));

                // Добавление или обновление данных документа
                if (selID.longValue() == -1) addNewDoc();
                else saveOldDoc();

                // Reached only after the insert or update call has returned without throwing.
                finish = true;
            } catch (Exception e) {
            }
        } else
            Toast.makeText(DocPay.this, getString(R.string.stMes27), Toast.LENGTH_LONG).show();

        return finish;
    }

    // кнопка ОК
    View.OnClickListener listYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // On any false result stMes02 is shown, so a failed client check shows stMes27 first
            // and then stMes02.
            if (saveDoc()) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    };

    // кнопка Отмена
    View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    // кнопка помощь
    View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // Help opens with code 10.
            intent.putExtra("codeHelp", 10);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // Окно выбора даты документа
    View.OnClickListener listDocDat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDocDat();
        }
    };

    // Окно выбора первого клиента
    View.OnClickListener list_kl_i = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Выбор клиента
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            // Both client buttons ask for the same list with accountType 1 and differ only in
            // request code.
            intent.putExtra("accountType", 1);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_I);
        }
    };

    // Окно выбора второго клиента
    View.OnClickListener list_kl_p = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Выбор клиента
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            intent.putExtra("accountType", 1);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_P);
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // данные возвращаемые вызванными activity
        if (resultCode == RESULT_OK) {
            // выбор клиента
            if (requestCode == REQUEST_CODE_SEL_KL_I) {
                // A missing selKlCode gives 0, which saveDoc then rejects.
                klient_i = data.getLongExtra("selKlCode", 0);
                name_kl_i = data.getStringExtra("selKlName");
                but_kl_i.setText(name_kl_i);
                videoDolg();
            }

            if (requestCode == REQUEST_CODE_SEL_KL_P) {
                klient_p = data.getLongExtra("selKlCode", 0);
                name_kl_p = data.getStringExtra("selKlName");
                but_kl_p.setText(name_kl_p);
                videoDolg();
            }
        }
    }

    // Окно выбора даты документа
    private void showDocDat() {
        // вызов диалога установки его даты
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker arg0, int year, int month, int day) {
                // month comes from the picker zero-based, the same base Calendar.MONTH uses.
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, month);
                docD.set(Calendar.DAY_OF_MONTH, day);
                butDocDat.setText(videoDF.format(docD.getTime()));
            }
        };

        // The dialog opens on the date currently held in docD.
        DatePickerDialog prDialog = new DatePickerDialog(this, myCallBack,
                docD.get(Calendar.YEAR),
                docD.get(Calendar.MONTH),
                docD.get(Calendar.DAY_OF_MONTH));
        prDialog.setTitle("Дата документа");
        prDialog.show();
    }

    // закрываем БД вместе с экраном
    @Override
    protected void onDestroy() {
        // Closing the helper also closes the MyDB connection obtained from it.
        MyDBHelper.close();
        super.onDestroy();
    }
}
