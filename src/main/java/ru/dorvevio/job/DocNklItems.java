/*
 * Edits the quantity and retail price of one line of the nkl_tl table. onCreate opens a writable
 * database, reads the line id from the "SelID" extra and calls videoItems, which joins the line
 * with its goods record and fills the fields. The OK button runs saveItems, which parses, rounds
 * and writes both values back to that line, and closes with RESULT_OK only when saving succeeds.
 * Cancel closes with RESULT_CANCELED without writing, and Help opens HelpInfo with code 3.
 */
package ru.dorvevio.job;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DocNklItems extends AppCompatActivity {
    // Общие функции программы
    private ComMod comMod = new ComMod();

    // Доступ к БД
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    // Кнопки формы
    private Button butYes;
    private Button butNo;
    private ImageButton butHelp;

    // Параметры текущего ТМЦ
    private TextView textInfoTov;
    private EditText editKol;
    private EditText editRCen;
    /**
     * Quantity and retail price of the line; saveItems overwrites both from the edit fields before
     * writing them.
     */
    private Double kol = 0.0;
    private Double rcen = 0.0;

    // Данные выбранного товара
    private String name="";
    /**
     * Pack size of the goods; videoItems replaces a stored zero with 1.0, so after loading it is
     * never zero.
     */
    private Double pack = 1.0;
    private Long idGood = 0L;
    private Double zcen = 0.0;

    // ID входной строки
    private Long selID = -1L;

    // адрес выбранного файла
    private String stUri = "";

    // Идентификаторы вызываемых activity
    final int REQUEST_CODE_HELP = 20;

    // FULL PHOTO
    final int REQUEST_FULL_PHOTO = 21;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nkl_doc_items);

        butYes = (Button) findViewById(R.id.butYes);
        butNo = (Button) findViewById(R.id.butNo);
        butHelp = (ImageButton) findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        editKol = (EditText) findViewById(R.id.editKol);
        editRCen = (EditText) findViewById(R.id.editRCen);
        textInfoTov = (TextView) findViewById(R.id.textInfoTov);
 
        // Открытие БД
        MyDBHelper = new DBHelper(DocNklItems.this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        // Считываем ID строки
        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent; if the id matches no line, videoItems falls
        // back to empty defaults.
        selID = intent.getLongExtra("SelID", -1);

        setTitle(getString(R.string.stLab05));
 
        // Загрузка данных строки в поля
        videoItems();

        // Контроль ввода пользователем количества
        editKol.addTextChangedListener(kolTextWatcher);
    }

    TextWatcher kolTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                Double.valueOf(Double.parseDouble(
                        s.toString().trim().replace(",", ".")));
            }
            catch (Exception e) {
            }
        }
    };

    // Загрузка данных строки
    public void videoItems() {
        Cursor mCur;
        String zapros;
 
        // Считывание данных строки и товара
        zapros = "(t.[id] = ?)" +
                 "AND(t.[id_goods] = g.[id])";
        // selID is bound as the only parameter. The goods join means a line whose id_goods has no
        // goods row returns nothing and also lands in the defaults branch.
        String[] parMas = {selID.toString()};
        String[] Columns = new String[]{
                "t.[_id]",
                "t.[id]",
                "t.[id_z]",
                "t.[id_goods]",
                "t.[kol]",
                "t.[zcen]",
                "t.[rcen]",
                "g.[name]",
                "g.[upname]",
                "g.[pack]"};
        mCur = MyDB.query("nkl_tl t, goods g",
                Columns, zapros, parMas,
                null, null, null);

        // Only the first matching row is read.
        if (mCur.moveToFirst()) {
            // Данные строки
            kol = mCur.getDouble(mCur.getColumnIndexOrThrow("kol"));
            rcen = mCur.getDouble(mCur.getColumnIndexOrThrow("rcen"));
            pack = mCur.getDouble(mCur.getColumnIndexOrThrow("pack"));
            name = mCur.getString(mCur.getColumnIndexOrThrow("name"));
            zcen = mCur.getDouble(mCur.getColumnIndexOrThrow("zcen"));
            idGood = mCur.getLong(mCur.getColumnIndexOrThrow("id_goods"));

            if (pack.compareTo(0.0) == 0) pack = 1.0;
         }
         else {
             kol = 0.0;
             rcen = 0.0;
             pack = 1.0;
             name = "";
             zcen = 0.0;
             idGood = 0L;
         }
        mCur.close();

        // A zero quantity leaves the field empty so the user types a fresh value; otherwise the
        // cursor is placed after the formatted number.
        if (kol.compareTo(0.0) == 0) editKol.setText("");
        else {
            editKol.setText(comMod.fInput.format(kol));
            editKol.setSelection(editKol.getText().toString().length());
        }
        // The price is shown even when it is zero, unlike the quantity.
        editRCen.setText(comMod.fInput.format(rcen));

        textInfoTov.setText(name + "\n");
    }

    /**
     * Returns true when both fields parse and the update runs, and false after showing stMes02
     * when anything throws. A comma is accepted as the decimal separator: "2,3456" becomes 2.3456
     * and is rounded to 2.346.
     */
    private Boolean saveItems() {
        // Сохранение данных позиции в таблицу позиций

        ContentValues docCV;
        boolean finish = true;

        // Проверка количества и цены на корректность
        try {
            // An empty or blank quantity is stored as 0.0 rather than rejected.
            if (editKol.getText().toString().trim().equalsIgnoreCase("")) kol = 0.0;
            else {
                kol = Double.parseDouble(editKol.getText().toString().replace(",", "."));
                // округляем до 3 знаков после запятой
                kol = BigDecimal.valueOf(kol).setScale(3, RoundingMode.HALF_UP).doubleValue();
            }
            // The price has no empty check, so a blank price throws NumberFormatException, which
            // the catch turns into a failed save. "10,005" becomes 10.005 and rounds to 10.01.
            rcen = Double.parseDouble(editRCen.getText().toString().replace(",", "."));
            // округляем до 2 знаков после запятой
            rcen = BigDecimal.valueOf(rcen).setScale(2, RoundingMode.HALF_UP).doubleValue();

            // подготовка данных
            docCV = new ContentValues();
            docCV.put("kol", kol);
            docCV.put("rcen", rcen);
            
            // обновление строки
            String[] parMas = {selID.toString()};
            // The number of updated rows is not checked, so finish stays true even when no row has
            // id selID.
            MyDB.update("nkl_tl", docCV, "(id = ?)", parMas);
        } catch (Exception e) {
            Toast.makeText(DocNklItems.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            finish = false;
        }

        return finish;
    }



    View.OnClickListener listYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The form stays open after a failed save so the user can correct the input.
            if (saveItems()) {
                final Intent intent = new Intent();

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 3);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };
}
