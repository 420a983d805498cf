/*
 * An Android screen that edits one document: a header row in table nkl_z and its item rows in
 * nkl_tl, joined to goods for names and pack sizes. onCreate opens a writable database and reads
 * the mode and document key from the launching intent; videoDoc then fills the header widgets, and
 * loadItems binds the item cursor and computes the totals. Items are added by picking from Goods,
 * by a barcode lookup in rest, or through RestsTree. The header is created on demand by addNewDoc
 * while selID is still -1, so that item rows can reference it. Replies from the child screens
 * arrive in onActivityResult, keyed by the REQUEST_CODE constants. printDoc writes an HTML report
 * and opens it in HtmlRep, and onDestroy closes the database helper.
 */
package ru.dorvevio.job;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DocNkl extends AppCompatActivity {
    /**
     * Opened once in onCreate and used by every query, insert, update and delete here; it is
     * released through MyDBHelper in onDestroy.
     */
    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;
    /**
     * Cursor behind the item list. loadItems closes the old one before replacing it, and positions
     * from list clicks and the context menu index straight into it, so it must be the cursor the
     * current adapter shows.
     */
    private Cursor curItems;
    private SimpleCursorAdapter adpItems;

    private final ComMod comMod = new ComMod();
    /**
     * Holds the document date: read from the database in videoDoc, changed by the date picker, and
     * written back as text through dbDF by addNewDoc and saveOldDoc.
     */
    private final Calendar docD = Calendar.getInstance(); // Дата документа
    /**
     * Counterparty key stored in id_klients. saveDoc refuses to save while it is 0, and videoDoc
     * sets it to 1 when no header row is found.
     */
    private Long codeKl = 0L; // Код контрагента
    private String nameKl = ""; // Наименование контрагента
    private String prim = ""; // Примечание
    /**
     * Taken from the intent extra modeInd. The value 1 turns the screen read-only in onCreate; any
     * other value enables editing.
     */
    private Long selMode = 1L; // Режим работы 0 -Добавление, 1-Просмотр
    /**
     * Key of the header row: -1 until one exists, after which addNewDoc replaces it with the row
     * id returned by insert. It also filters the items in getItems and names the printed file.
     */
    private Long selID = -1L; // Код документа
    /**
     * List position of the row the context menu was opened on, stored in onCreateContextMenu and
     * read in onContextItemSelected.
     */
    private Integer selPosItems;

    private Button butKl;
    private EditText editPrim;
    private Button butDocDat;
    private TextView labInfoDoc;
    private ListView listItems;

    /**
     * localDF formats dates for the buttons and the printout in the device locale; dbDF gives the
     * fixed year-month-day text stored in docdate, which videoDoc parses back.
     */
    final private DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    final private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Each request code tells onActivityResult which child screen is replying; REQUEST_CAMERA is
     * passed only to the permission request in runScan.
     */
    final int REQUEST_CODE_SEL_KL = 10; // запрос Для контрагента
    final int REQUEST_CODE_HELP = 20; // запрос Для помощи
    final int REQUEST_CODE_SEL_TOV = 30; // запрос Для товара
    final int REQUEST_CODE_EDIT_TOV = 40; // запрос Для редактирования товара
    final int REQUEST_CODE_HTML = 50; // запрос Для отчета
    final int REQUEST_CODE_CARD_GOOD = 60; // запрос Для карточки товара
    final int REQUEST_CAMERA = 70; // запрос для открытия камеры

    /**
     * Identifier passed to showDialog by the print button and matched in onCreateDialog to build
     * the report type chooser.
     */
    final int DIALOG_ID = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are bound first, then the database is opened, because videoDoc and loadItems
        // below both query MyDB and write into those views.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nkl_doc);

        final Button butYes;
        final Button butNo;
        final ImageButton butHelp;
        final Button butAdd;
        final View butScan;
        butYes = findViewById(R.id.butYes);
        butNo = findViewById(R.id.butNo);
        butHelp = findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        butKl = findViewById(R.id.butKl);
        butDocDat = findViewById(R.id.butDD);
        butAdd = findViewById(R.id.butAdd);
        butScan = findViewById(R.id.butScan);

        butKl.setOnClickListener(listKl);
        butDocDat.setOnClickListener(listDocDat);
        butAdd.setOnClickListener(listAdd);
        findViewById(R.id.butPrint).setOnClickListener(listPrint);
        butScan.setOnClickListener(v -> runScan());

        editPrim = findViewById(R.id.editPrim);
        labInfoDoc = findViewById(R.id.labInfoDoc);

        listItems = findViewById(R.id.listItems);
        registerForContextMenu(listItems);

        // The schema version comes from comMod, so every screen built with the same ComMod asks
        // DBHelper for the same database version.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        Intent myIntent = getIntent();
        // Both extras have defaults: a launch without extras opens read-only mode with selID -1,
        // so videoDoc shows a blank header.
        selMode = myIntent.getLongExtra("modeInd", 1);
        selID = myIntent.getLongExtra("SelID", -1);
        // In view mode every control that changes data is disabled, and the context menu is
        // unregistered so a long press cannot offer delete or edit.
        if (selMode == 1) {
            butYes.setEnabled(false);
            butKl.setEnabled(false);
            butDocDat.setEnabled(false);
            editPrim.setEnabled(false);
            butAdd.setEnabled(false);
            butScan.setEnabled(false);

            unregisterForContextMenu(listItems);
        }
        // A row click opens the item editor, so it is wired only when editing is allowed.
        if (selMode != 1) {
            listItems.setOnItemClickListener(myItemClickListener);
        }

        videoDoc();

        loadItems();

        listItems.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills the header widgets from the database. With selID -1 the first query matches nothing,
     * and the else branch supplies today's date, counterparty 1 and an empty note. The
     * counterparty name is then looked up separately in klients.
     */
    public void videoDoc() {
        Cursor cr;

        cr = MyDB.query("nkl_z", null, "(id = ?)", new String[]{selID.toString()}, null, null, null);
        if (cr.moveToFirst()) {
            String dat;
            try {
                dat = cr.getString(cr.getColumnIndexOrThrow("docdate"));
                // If the stored text does not match dbDF, the parse fails and the current date is
                // used instead, so the screen still opens.
                docD.setTime(dbDF.parse(dat));
            } catch (ParseException e) {
                docD.setTime(Calendar.getInstance().getTime());
            }
            codeKl = cr.getLong(cr.getColumnIndexOrThrow("id_klients"));
            prim = cr.getString(cr.getColumnIndexOrThrow("prim"));
        } else {
            docD.setTime(Calendar.getInstance().getTime());
            codeKl = 1L;
            prim = "";
        }
        cr.close();

        // A counterparty key with no row in klients leaves the name empty rather than failing.
        cr = MyDB.query("klients", null, "(id = ?)", new String[]{codeKl.toString()}, null, null, null);
        if (cr.moveToFirst()) {
            nameKl = cr.getString(cr.getColumnIndexOrThrow("name"));
        } else {
            nameKl = "";
        }
        cr.close();
        // Key 1 shows the fixed label stLab44 instead of a prefixed name, matching the default
        // videoDoc sets for a new document.
        if (codeKl == 1L) {
            butKl.setText(getString(R.string.stLab44));
        } else {
            butKl.setText(getString(R.string.stLab27) + ": " + nameKl);
        }
        butDocDat.setText(localDF.format(docD.getTime()));
        editPrim.setText(prim);
    }

    /**
     * Inserts a header row from the current fields; id_stores is always 1. SQLiteDatabase.insert
     * returns -1 on failure, so selID then stays -1 and a later call tries the insert again.
     */
    private void addNewDoc() {
        ContentValues values;

        values = new ContentValues();
        values.put("docdate", dbDF.format(docD.getTime()));
        values.put("id_klients", codeKl);
        values.put("id_stores", 1);
        values.put("prim", prim);

        selID = MyDB.insert("nkl_z", null, values);
    }

    /**
     * Writes the same columns as addNewDoc, but as an update of the existing row keyed by selID.
     */
    private void saveOldDoc() {
        ContentValues values;

        values = new ContentValues();
        values.put("docdate", dbDF.format(docD.getTime()));
        values.put("id_klients", codeKl);
        values.put("id_stores", 1);
        values.put("prim", prim);

        MyDB.update("nkl_z", values, "(id = ?)", new String[]{selID.toString()});
    }

    /**
     * Returns true only when the insert or update finished without throwing. A counterparty key of
     * 0 shows stMes03 and returns false without touching the database. Any exception is swallowed
     * and also gives false, which listYes turns into the stMes02 message.
     */
    private Boolean saveDoc() {
        Boolean fl = false;

        if (codeKl == 0) {
            Toast.makeText(this, getString(R.string.stMes03), Toast.LENGTH_LONG).show();
        } else {
            // The note is read from the field only here, trimmed, so leading and trailing spaces
            // never reach the database.
            prim = editPrim.getText().toString().trim();
            try {
                if (selID == -1)
                    addNewDoc();
                else
                    saveOldDoc();
                fl = true;
            } catch (Exception ignored) {
            }
        }
        return fl;
    }

    /**
     * Finishes with RESULT_OK only after a successful save, letting the caller refresh its list;
     * on failure the screen stays open.
     */
    private final View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View view) {
            if (saveDoc()) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else
                Toast.makeText(DocNkl.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Leaves without saving the header. Item rows are written to nkl_tl as soon as they are added,
     * so they remain in the database after this cancel.
     */
    private final View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    /**
     * Opens HelpInfo with codeHelp 2; its reply matches no handled branch here.
     */
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View view) {
            Intent myIntent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            myIntent.putExtra("codeHelp", 2);
            startActivityForResult(myIntent, REQUEST_CODE_HELP);
        }
    };

    private final View.OnClickListener listDocDat = new View.OnClickListener() {
        public void onClick(View view) {
            showDocDat();
        }
    };

    /**
     * Asks Klients for a choice with accountType 1 and flagAll false; onActivityResult reads
     * selKlCode and selKlName from the reply.
     */
    private final View.OnClickListener listKl = new View.OnClickListener() {
        public void onClick(View view) {

            Intent myIntent = new Intent().setClass(DocNkl.this, Klients.class);
            myIntent.putExtra("accountType", 1);
            myIntent.putExtra("flagAll", false);
            startActivityForResult(myIntent, REQUEST_CODE_SEL_KL);
        }
    };

    /**
     * The goods picker's reply creates a new item row in onActivityResult.
     */
    private final View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View view) {
            Intent myIntent = new Intent().setClass(DocNkl.this, Goods.class);
            startActivityForResult(myIntent, REQUEST_CODE_SEL_TOV);
        }
    };

    private final View.OnClickListener listPrint = new View.OnClickListener() {
        public void onClick(View view) {
            showDialog(DIALOG_ID);
        }
    };

    // Выбор позиции
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        // The list position indexes the same cursor the adapter shows, so moving to it gives the
        // clicked row. Its id column, not _id, is what DocNklItems receives as SelID.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Long iID;

            curItems.moveToPosition(position);
            iID = curItems.getLong(curItems.getColumnIndexOrThrow("id"));

            // Редактируем запись позиции документа
            if (iID != null) {
                Intent myIntent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                myIntent.putExtra("SelID", iID);
                startActivityForResult(myIntent, REQUEST_CODE_EDIT_TOV);
            }
        }
    };

    /**
     * Rebuilds the adapter on a fresh cursor and recomputes the summary. The totals come from
     * walking every row: for example, rows with kol 2 and rcen 10 and with kol 3 and rcen 5 give
     * count 2, quantity 5 and sum 35.
     */
    private void loadItems() {
        if (curItems != null) curItems.close();
        curItems = getItems();
        String[] from = new String[]{"name", "kol", "rcen", "rsum"};
        int[] to = new int[]{R.id.textName, R.id.textKol, R.id.textCen1, R.id.textSum1};
        adpItems = new SimpleCursorAdapter(this, R.layout.doc_tl_row_1, curItems, from, to);

        listItems.setAdapter(adpItems);
        // Without the binder, the numeric columns would be shown as raw cursor text instead of
        // through the ComMod formats.
        adpItems.setViewBinder(new InfoBinder());

        // Выводим информацию по документу
        int count = 0;
        double rsum = 0;
        double kol = 0;
        // getItems returns null when the database is closed; the totals then stay at zero.
        if (curItems != null) {
            double itemKol;
            double itemRcen;

            count = curItems.getCount();
            // The loop leaves the cursor on the last row; every reader of curItems moves to its
            // own position first, so this does not matter.
            for (int i = 0; i < curItems.getCount(); i++) {
                curItems.moveToPosition(i);
                itemKol = curItems.getDouble(curItems.getColumnIndexOrThrow("kol"));
                itemRcen = curItems.getDouble(curItems.getColumnIndexOrThrow("rcen"));
                rsum = rsum + itemKol * itemRcen;
                kol = kol + itemKol;
            }
        }
        String inf = getString(R.string.stLab01) + " " + count;

        inf = inf + "\n"
                + getString(R.string.stLab02) + " " + ComMod.fCount.format(kol);
        inf = inf + "\n"
                + getString(R.string.stLab03) + " " + ComMod.fSum.format(rsum);
        labInfoDoc.setText(inf);
    }

    /**
     * Formats the price, sum and quantity columns with ComMod.fSum and fCount. Returning false for
     * any other view, here the name, lets the adapter bind plain text itself.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.textCen1) {
                TextView text = (TextView) view;
                text.setText(ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("rcen"))));
                return true;
            }
            if (view.getId() == R.id.textSum1) {
                TextView text = (TextView) view;
                text.setText(ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"))));
                return true;
            }
            if (view.getId() == R.id.textKol) {
                TextView text = (TextView) view;
                text.setText(ComMod.fCount.format(cursor.getDouble(cursor.getColumnIndexOrThrow("kol"))));
                return true;
            }
            return false;
        }
    }


    /**
     * Joins nkl_tl to goods in the WHERE clause on id_goods and keeps only the rows of the current
     * document. rsum is computed in SQL as kol times rcen, and rows are sorted by upname with
     * LOCALIZED collation. The _id column is selected because SimpleCursorAdapter needs it.
     */
    private Cursor getItems() {
        Cursor rec = null;

        if (MyDB.isOpen()) {
            // Выбираем записи из таблицы элементов документа
            String[] columns = new String[]{"t.[_id]", "t.[id]", "t.[id_z]", "t.[id_goods]", "t.[kol]", "t.[zcen]",
                    "t.[rcen]", "g.[name]", "g.[upname]", "g.[pack]", "(t.[kol] * t.[rcen]) AS rsum"};
            rec = MyDB.query("nkl_tl t, goods g", columns,
                    "(t.[id_z] = ?)AND(t.[id_goods] = g.[id])",
                    new String[]{selID.toString()}, null, null, "upname COLLATE LOCALIZED ASC");
        }
        return rec;
    }

    /**
     * Deletes one item by its id and then reloads, so the list and totals reflect the removal.
     */
    private void runDel(Long delID) {
        if (MyDB.isOpen()) {
            MyDB.delete("nkl_tl", "(id = ?)", new String[]{delID.toString()});
        }
        loadItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Возврат с выбора контрагента
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEL_KL) {
                // The new counterparty is held only in the fields and on the button; it reaches
                // the database when saveDoc runs.
                codeKl = data.getLongExtra("selKlCode", 0);
                nameKl = data.getStringExtra("selKlName");
                butKl.setText(getString(R.string.stLab27) + ": " + nameKl);
            } else {
                // Возврат с выбора товара
                if (requestCode == REQUEST_CODE_SEL_TOV) {
                    Long tovCode;
                    Double zCen;
                    Long posID;
                    Intent myIntent;

                    // Если документ не создан то создаем его
                    if (selID == -1) {
                        addNewDoc();
                    }
                    tovCode = data.getLongExtra("selTovCode", 0);
                    zCen = data.getDoubleExtra("zCen", 0);
                    Log.i("Ost selTovCode Select ", tovCode.toString());
                    Log.i("Ost zCen Select ", zCen.toString());

                    // Формируем позицию накладной
                    ContentValues values;

                    values = new ContentValues();
                    values.put("id_z", selID);
                    values.put("id_goods", tovCode);
                    // A new item starts with quantity 0. zcen comes from the picker's reply, and
                    // rcen is the goods pcen read by getRCen.
                    values.put("kol", 0);
                    values.put("zcen", zCen);
                    values.put("rcen", getRCen(tovCode));
                    // The new row's id opens the item editor right away; its return goes to the
                    // REQUEST_CODE_EDIT_TOV branch, which reloads the list.
                    posID = MyDB.insert("nkl_tl", null, values);

                    // Переходим на форму редактирования позиции
                    myIntent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                    myIntent.putExtra("SelID", posID);
                    startActivityForResult(myIntent, REQUEST_CODE_EDIT_TOV);
                } else {
                    // Возврат с редактирования товара
                    if (requestCode == REQUEST_CODE_EDIT_TOV) {
                        loadItems();
                    } else {
                        // Any other request code is offered to IntentIntegrator. A null result
                        // means the reply was not a scan and is ignored; a result with null
                        // contents shows an error toast.
                        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        if (scanResult != null) {
                            // handle scan result
                            String contents = scanResult.getContents();
                            if (contents != null) {
                                Toast toast = Toast.makeText(this, "Ok " + "\n" + contents, Toast.LENGTH_LONG);
                                toast.show();

                                insertTovByBarCode(contents);
                            } else {
                                Toast toast = Toast.makeText(this, "Error", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks the barcode up in rest. Exactly one match adds an item directly, the same way a goods
     * pick does. More than one match opens RestsTree filtered by the barcode, and its reply reuses
     * REQUEST_CODE_SEL_TOV, so it lands in the goods-pick branch. No match does nothing, but the
     * header may already have been created above.
     */
    private void insertTovByBarCode(String barCode) {

        // Если документ не создан то создаем его
        if (selID == -1) {
            addNewDoc();
        }

        String[] selectionArgs = new String[] {barCode};
        Cursor rec;

        if (MyDB.isOpen()) {
            rec = MyDB.query("rest", null, "(barcode = ?)", selectionArgs, null, null, "upname COLLATE LOCALIZED ASC");
            // Если находим один элемент
            if (null != rec) {
                if (rec.getCount() == 1) {
                    Long goodsCode;
                    Double zCen;
                    Long posID;
                    Intent myIntent;

                    // For a single match, zcen is taken from the rest row, while rcen still comes
                    // from goods through getRCen.
                    rec.moveToFirst();
                    goodsCode = rec.getLong(rec.getColumnIndexOrThrow("id_goods"));
                    zCen = rec.getDouble(rec.getColumnIndexOrThrow("zcen"));
                    Log.i("Ost zCen Select ", zCen.toString());

                    // Формируем позицию накладной
                    ContentValues values;

                    values = new ContentValues();
                    values.put("id_z", selID);
                    values.put("id_goods", goodsCode);
                    values.put("kol", 0);
                    values.put("zcen", zCen);
                    values.put("rcen", getRCen(goodsCode));
                    posID = MyDB.insert("nkl_tl", null, values);

                    // Переходим на форму редактирования позиции
                    myIntent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                    myIntent.putExtra("SelID", posID);
                    startActivityForResult(myIntent, REQUEST_CODE_EDIT_TOV);

                }
                // Если найдено несколько товаров
                if (rec.getCount() > 1 ) {
                    Intent myIntent = new Intent().setClass(DocNkl.this, RestsTree.class);
                    myIntent.putExtra("selBarCode", barCode);
                    startActivityForResult(myIntent, REQUEST_CODE_SEL_TOV);
                }
                // The cursor is closed in both the single-match and multi-match paths, after the
                // needed values have been read.
                rec.close();
            }
        }
    }

    /**
     * Returns an open cursor on the klients row with id -100; printDoc reads it and closes it.
     */
    private Cursor getOrgInfo() {
        Cursor rec;
        rec = MyDB.query("klients", null, "(id = -100)", null, null, null, null);
        return rec;
    }

    /**
     * Returns the pcen of a goods row, or 0 when the database is closed or no row has that id, so
     * a missing price never stops an item from being added.
     */
    private Double getRCen(Long goodsCode) {
        Cursor cu;
        Double rcen = 0d;

        if (MyDB.isOpen()) {
            // Цена из справочника товаров
            String[] idCols = new String[]{"pcen"};
            cu = MyDB.query("goods", idCols, "id = ?", new String[]{goodsCode.toString()}, null, null, "id DESC", "1");

            if (null != cu) {
                if (cu.moveToFirst()) {
                    rcen = cu.getDouble(cu.getColumnIndexOrThrow("pcen"));
                }
                cu.close();
            }
        }
        return rcen;
    }

    private void printDoc(Integer outType) {
        // This local cursor shadows the field, so printing does not move the list cursor; it is
        // closed at the end of the method.
        Cursor curItems = getItems();
        Cursor curOrg = getOrgInfo();

        String orgName = "";
        String orgDoc = "";
        // Информация об организации из справочника Контрагенты код "-100"
        if (curOrg.moveToFirst()) {
            orgName = curOrg.getString(curOrg.getColumnIndexOrThrow("name")).trim();
            orgDoc = curOrg.getString(curOrg.getColumnIndexOrThrow("prim")).trim();
        }
        curOrg.close();

        // Бланк документа
        String fileName = ComMod.getDirReports() + "/nkl_doc.html";
        try {
            FileWriter fWriter = new FileWriter(fileName);
            String dn = "";
            // Имя документа

            if (selID > 0) {
                dn = selID.toString();
            }

            String dnti = getString(R.string.stLabDocType0);
            // outType 0, 1 and 2 come from the chooser built in onCreateDialog; they select the
            // title here and the party lines and signature block below.
            if (outType == 1) {
                dnti = getString(R.string.stLabDocType1);
            }
            if (outType == 2) {
                dnti = getString(R.string.stLabDocType2);
            }

            // Пишем его
            fWriter.write("<!DOCTYPE html>");
            fWriter.write("<html>");
            // Всякие мелочи
            fWriter.write("<head><meta charset=\"utf-8\"><style>@page { margin: 15mm; }</style></head>");
            fWriter.write("<body>");
            fWriter.write("<table border=\"1\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");
            // Шапа
            fWriter.write("<p>" + dnti + " № " + dn + "<br/>");
            fWriter.write(getString(R.string.stLabRep04) + ": " + localDF.format(docD.getTime()) + "<br/>");
            // Грузоотправитель и плательщик зависят от типа
            switch (outType) {
                case 0:
                    fWriter.write(getString(R.string.stLab27_4) + ": " + orgName + "<br/>");
                    fWriter.write(getString(R.string.stLab27_5) + ": " + nameKl + "<br/>");
                    break;
                case 1:
                    fWriter.write(orgName + " " + orgDoc + "<br/>");
                    fWriter.write(getString(R.string.stLab27_5) + ": " + nameKl + "<br/>");
                    break;
                case 2:
                    fWriter.write(getString(R.string.stLab27_3) + ": " + orgName + "<br/>");
                    fWriter.write(getString(R.string.stLab27_2) + ": " + nameKl + "<br/>");
                    break;
            }
            fWriter.write("</p>");
            fWriter.write("<thead>");
            fWriter.write("<tr>");

            fWriter.write("<td>№</td>");
            fWriter.write("<td>" + getString(R.string.stLabRep28)+ "</td>");
            fWriter.write("<td>" + getString(R.string.stLabRep14) + "</td>");
            fWriter.write("<td>" + getString(R.string.stLabRep13) + "</td>");
            fWriter.write("<td>" + getString(R.string.stLabRep15) + "</td>");
            fWriter.write("<td>" + getString(R.string.stLabRep16) + "</td>");
            fWriter.write("</tr>");
            fWriter.write("</thead>");

            double sumDoc = 0;
            double kolDoc = 0;
            double pkolDoc = 0;
            String tn;
            Double kol;
            Double pack;
            Double rcen;
            Double rsum;

            for (int i = 0; i < curItems.getCount(); i++) {
                curItems.moveToPosition(i);

                tn = curItems.getString(curItems.getColumnIndexOrThrow("name"));
                kol = curItems.getDouble(curItems.getColumnIndexOrThrow("kol"));
                pack = curItems.getDouble(curItems.getColumnIndexOrThrow("pack"));
                rcen = curItems.getDouble(curItems.getColumnIndexOrThrow("rcen"));
                rsum = curItems.getDouble(curItems.getColumnIndexOrThrow("rsum"));
                // A pack size of 0 is treated as 1 to avoid dividing by zero. For example, kol 12
                // with pack 6 prints 2 in the pack column, and kol 5 with pack 0 prints 5.
                if (pack == 0) {
                    pack = 1d;
                }

                kolDoc = kolDoc + kol;
                // pkolDoc sums each row's quantity in packs, so the total row matches the pack
                // column above it.
                pkolDoc = pkolDoc + kol / pack;
                sumDoc = sumDoc + rsum;

                fWriter.write("<tr align=\"right\">");
                fWriter.write("<td align=\"left\" width=\"10%\">" + ComMod.fCount.format(i + 1) + "</td>");
                fWriter.write("<td align=\"left\">" + tn + "</td>");
                fWriter.write("<td width=\"10%\">" + ComMod.fCount.format(kol / pack) + "</td>");
                fWriter.write("<td width=\"10%\">" + ComMod.fCount.format(kol) + "</td>");
                fWriter.write("<td width=\"10%\">" + ComMod.fSum.format(rcen) + "</td>");
                fWriter.write("<td width=\"10%\">" + ComMod.fSum.format(rsum) + "</td>");
                fWriter.write("</tr>");
            }
            // Итого
            fWriter.write("<tr align=\"right\">");
            fWriter.write("<td width=\"10%\"></td>");
            fWriter.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            fWriter.write("<td width=\"10%\">" + ComMod.fCount.format(pkolDoc) + "</td>");
            fWriter.write("<td width=\"10%\">" + ComMod.fCount.format(kolDoc) + "</td>");
            fWriter.write("<td width=\"10%\"></td>");
            fWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumDoc) + "</td>");
            fWriter.write("</tr>");

            fWriter.write("</table>");

            // Завершаем строку подписи
            switch (outType) {
                case 0:
                    fWriter.write("<br/><br/>");
                    fWriter.write("<table border=\"0\" width=\"95%\" >");
                    fWriter.write("<td>" + getString(R.string.stSdal) + getString(R.string.stLine) + "</td>");
                    fWriter.write("<td> </td>");
                    fWriter.write("<td>" + getString(R.string.stPol) + getString(R.string.stLine) + "</td>");
                    fWriter.write("</table>");
                    fWriter.write("</body>");
                    fWriter.write("</html>");
                    break;
                case 1:
                    fWriter.write("<br/><br/>");
                    fWriter.write("<table border=\"0\" width=\"95%\" >");
                    fWriter.write("<td>" + getString(R.string.stSdal) + getString(R.string.stLine) + "</td>");
                    fWriter.write("<td> </td>");
                    fWriter.write("<td>" + getString(R.string.stPol) + getString(R.string.stLine) + "</td>");
                    fWriter.write("</table>");
                    break;
                case 2:
                    fWriter.write("<br/><br/>");
                    fWriter.write("<table border=\"0\" width=\"95%\" >");
                    fWriter.write("<td>" + getString(R.string.stLab27_2) + getString(R.string.stLine) + "</td>");
                    fWriter.write("<td> </td>");
                    fWriter.write("<td>" + getString(R.string.stLab27_3) + getString(R.string.stLine) + "</td>");
                    fWriter.write("</table>");
                    break;
            }
            // These closing tags are written for every type, after the type-specific signature
            // block.
            fWriter.write("</body>");
            fWriter.write("</html>");
            fWriter.flush();
            fWriter.close();

            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", fileName);
            // HtmlRep receives the file path and a display name built from DocOut and selID, for
            // example DocOut-1 for an unsaved document.
            intent.putExtra("repFileUserName", "DocOut" + selID.toString());
            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            // A write failure shows stMes02, and HtmlRep is not started.
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
        curItems.close();
    }

    /**
     * Opens a picker set to the current docD. The chosen date updates docD and the button only; it
     * is stored when saveDoc runs.
     */
    private void showDocDat() {
        DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDocDat.setText(localDF.format(docD.getTime()));
            }
        };

        DatePickerDialog mDialog = new DatePickerDialog(this, onDateSet, docD.get(Calendar.YEAR), docD.get(Calendar.MONTH), docD.get(Calendar.DAY_OF_MONTH));
        mDialog.setTitle(getString(R.string.stLab04));
        mDialog.show();
    }

    @Override
    protected AlertDialog onCreateDialog(int id) {
        if (id == DIALOG_ID) {
            String[] mItemNames = new String[]{getString(R.string.stLabDocType0),
                                     getString(R.string.stLabDocType1),
                                     getString(R.string.stLabDocType2)};

            AlertDialog.Builder bld;
            bld = new AlertDialog.Builder(this);
            bld.setTitle(getString(R.string.stLab24_1));
            bld.setCancelable(true);
            bld.setItems(mItemNames,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case 0:
                                    printDoc(0);
                                    break;
                                case 1:
                                    printDoc(1);
                                    break;
                                case 2:
                                    printDoc(2);
                                    break;
                            }
                        }
                    }
            );
            return bld.create();
        } else
            return null;
    }

    /**
     * Records which row was long-pressed. The cast relies on ListView passing
     * AdapterContextMenuInfo to its registered context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.doc_items_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selPosItems = info.position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Выясняем какое меню нажали
        switch (item.getItemId()) {
            case R.id.doc_del:
                Long iID;

                curItems.moveToPosition(selPosItems);
                iID = curItems.getLong(curItems.getColumnIndexOrThrow("id"));

                if (iID != null) {
                    runDel(iID);
                }
                return true;

            case R.id.doc_edit:
                Long id;

                curItems.moveToPosition(selPosItems);
                id = curItems.getLong(curItems.getColumnIndexOrThrow("id"));

                // Редактируем запись позиции документа
                if (id != null) {
                    Intent myIntent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                    myIntent.putExtra("SelID", id);
                    startActivityForResult(myIntent, REQUEST_CODE_EDIT_TOV);
                }
                return true;

            case R.id.doc_new:
                // Выбираем товар из справочника номенклатуры
                Intent myIntent = new Intent().setClass(DocNkl.this, Goods.class);
                startActivityForResult(myIntent, REQUEST_CODE_SEL_TOV);

                return true;

            case R.id.card_goods:
                curItems.moveToPosition(selPosItems);
                Long iGId = curItems.getLong(curItems.getColumnIndexOrThrow("id_goods"));
                Log.i("Goods ", iGId.toString());

                // Редактируем карточку товара
                if (iGId != null) {
                    Intent intent = new Intent().setClass(DocNkl.this, EditGood.class);
                    // EditGood receives the goods key as an int extra, not a long.
                    intent.putExtra("SelID", iGId.intValue());
                    startActivityForResult(intent, REQUEST_CODE_CARD_GOOD);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * If the camera permission is missing, this call only requests it and does not start scanning.
     * Otherwise it configures the IntentIntegrator scan window, result display time and prompt,
     * and limits the scan to product code formats. Any exception is shown as a short toast.
     */
    protected void runScan() {
        // Для получения доступа к камере надо проверить разрешения
        try {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA);
            } else {
                IntentIntegrator scanIntegrator = new IntentIntegrator(DocNkl.this);
                scanIntegrator.addExtra("SCAN_WIDTH", 800);
                scanIntegrator.addExtra("SCAN_HEIGHT", 300);
                scanIntegrator.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
                scanIntegrator.addExtra("PROMPT_MESSAGE", "Scan");

                scanIntegrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
            }
        } catch (Exception ex) {
            Toast toast = Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // закрываем БД вместе с экраном
    @Override
    protected void onDestroy() {
        // The helper is closed before the superclass teardown, ending the database connection
        // opened in onCreate.
        MyDBHelper.close();
        super.onDestroy();
    }
}
