/*
 * Shows a searchable list of contact records of one account type, either clients or suppliers,
 * read from the SQLite source "klients_plus", with a balance computed from four sum columns on
 * each row. onCreate reads the launch extras, opens the database and builds the list. loadKlients
 * rebuilds the cursor and adapter whenever the search text or spinner changes, and whenever the
 * editor returns RESULT_OK. Tapping a row either returns the chosen record to the caller or opens
 * EditKl, depending on defAction, and a context menu offers select, edit and a confirmed soft
 * delete. Every handler positions the shared cursor curKl by adapter index.
 */
package ru.dorvevio.job;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

//Справочник контакты
public final class Klients extends AppCompatActivity {

    /**
     * Read from the "defAction" extra in onCreate. Only the value 2 makes a row tap open the
     * editor; any other value returns the tapped record to the caller.
     */
    private Integer defAction = 1; // Что делать при выборе строки, 1 - вернуть выбранного, 2 - редактировать
    /**
     * Also set from the spinner as position plus one. It filters the query by type_kl, chooses the
     * dialog texts in runDel and is passed on to EditKl.
     */
    private Integer accountType = 1;   // Аккаунт 1- клиенты, 2- поставщики

    // о БД
    private SQLiteDatabase MyDB;
    private DBHelper       MyDBHelper;
    /**
     * Replaced on every reload, with the old cursor closed first. Handlers move it to an adapter
     * position and read that row, since each list row is one cursor row.
     */
    private Cursor         curKl;
    private SimpleCursorAdapter adpKl;

    private ComMod comMod = new ComMod(); //Общий модуль

    // об окне
    private ListView listKl;  //Список
    private EditText edFind;
    private ImageButton butAdd;
    private Spinner spinType;

    /**
     * Kept in a field because the confirm button's listener runs after runDel has returned and
     * reads the id from here.
     */
    private Integer delID = 0; //Удаляемый клиент
    /**
     * Set when the context menu opens and read when one of its items is chosen, so it always
     * points at the long-pressed row.
     */
    private Integer selPosKl;  //Запоминаем строку

    //==============================================================================================

    final int REQUEST_CODE_EDIT = 1;  // на редактировние

    //==============================================================================================
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        //инфлейтом получаем XML-файл
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);

        //Запомнили строку
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is stored here because onContextItemSelected receives only the MenuItem and
        // still needs to know the row.
        selPosKl = acmi.position;
    }

    //==============================================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Integer intKlID;
        // Each branch first moves curKl to the remembered row. The select branch returns the same
        // three extras as a plain row tap, so the caller gets identical data whichever way the
        // choice is made.
        switch (item.getItemId()) {
            //Выбор клиента
            case R.id.kl_select:
                //Получаем ID клиента
                curKl.moveToPosition(selPosKl);
                Long l = curKl.getLong(curKl.getColumnIndexOrThrow("id"));
                Integer intKlT = curKl.getInt(curKl.getColumnIndexOrThrow("type_kl"));
                String strN = curKl.getString(curKl.getColumnIndexOrThrow("name"));
                // Вернуть нужно данные
                Intent intent = new Intent();
                intent.putExtra("selKlCode", l);
                intent.putExtra("selKlName", strN);
                intent.putExtra("selKlGroup", intKlT);

                // Calling finish right after setResult delivers the extras to the activity that
                // started this screen for a result.
                setResult(RESULT_OK, intent);
                finish();
                return true;

            //Инфо клиента
            case R.id.kl_info:
                //Получаем ID клиента
                curKl.moveToPosition(selPosKl);
                intKlID = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
                if (intKlID != null) runEdit(intKlID);
                return true;

            //Удаление клиента
            case R.id.kl_del:
                //Получаем ID клиента
                curKl.moveToPosition(selPosKl);
                intKlID = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
                if (intKlID != null) runDel(intKlID);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    //==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klients);

        listKl = (ListView) findViewById(R.id.listKlients);
        edFind = (EditText) findViewById(R.id.edFind);
        butAdd = (ImageButton) findViewById(R.id.butAdd);
        spinType = (Spinner) findViewById(R.id.spinType);

        // Для контекстного меню
        registerForContextMenu(listKl);

        // Обработка строки
        listKl.setOnItemClickListener(myItemClickListener);

        // Обработка поиска
        edFind.addTextChangedListener(myTextWatcher);

        // Обработка Добавить
        butAdd.setOnClickListener(listAdd);

        // Открываем БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // One handle serves the whole life of the screen and is closed in onDestroy. Both queries
        // and the soft-delete update go through it.
        MyDB = MyDBHelper.getReadableDatabase();

        //Намерение
        Intent myIntent = getIntent();
        // Missing extras fall back to clients, return-on-tap and a changeable type.
        accountType = myIntent.getIntExtra("accountType", 1);
        defAction = myIntent.getIntExtra("defAction", 1);
        Boolean flagAll = myIntent.getBooleanExtra("flagAll", true);

        // Выставляем аккаунт, смена разрешена только при flagAll
        spinType.setSelection(accountType - 1);
        // Spinner position is accountType minus one, so type 1 is position 0. The spinner stays
        // locked unless the caller passed flagAll as true.
        spinType.setEnabled(flagAll);

        // заполнение списка
        loadKlients();

        listKl.requestFocus();

        // Attached after the first load. From then on each selection resets accountType and
        // reloads the list.
        spinType.setOnItemSelectedListener(itemSelectedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from any request code triggers a reload, so changes made in EditKl show up.
        // Other results leave the list as it is.
        if (resultCode == RESULT_OK) {
            // обновляем данные
            loadKlients();
        }
    }

    //***********************************************************************************************
    //       Связываем список
    //***********************************************************************************************
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View myView, Cursor myCursor, int myColumn) {
            Double dSaldo;
            Integer intTKl;

            // Only the balance view is handled here. Returning false for the name and info views
            // lets SimpleCursorAdapter bind them from their columns as usual.
            if (myView.getId() == R.id.textDolg) {
                intTKl = myCursor.getInt(myCursor.getColumnIndexOrThrow("type_kl"));
                // Balance is m1_sum minus m2_sum plus prh_sum minus nkl_sum, with NULL columns
                // skipped. For example, m1_sum 100, m2_sum 30, prh_sum NULL and nkl_sum 10 give
                // 60.
                dSaldo = 0.00;
                // m1_sum
                if (!myCursor.isNull(myCursor.getColumnIndexOrThrow("m1_sum"))) {
                    dSaldo = dSaldo + myCursor.getDouble(myCursor.getColumnIndexOrThrow("m1_sum"));
                }
                // m2_sum
                if (!myCursor.isNull(myCursor.getColumnIndexOrThrow("m2_sum"))) {
                    dSaldo = dSaldo - myCursor.getDouble(myCursor.getColumnIndexOrThrow("m2_sum"));
                }
                // prh_sum
                if (!myCursor.isNull(myCursor.getColumnIndexOrThrow("prh_sum"))) {
                    dSaldo = dSaldo + myCursor.getDouble(myCursor.getColumnIndexOrThrow("prh_sum"));
                }
                // nkl_sum
                if (!myCursor.isNull(myCursor.getColumnIndexOrThrow("nkl_sum"))) {
                    // After this last term the sign chooses the text. For type 1, 60 prints after
                    // stLabRep39, and -60 prints as 60 after stLabRep38. For other types any
                    // nonzero balance is negated, so 60 prints as -60 after stLabRep40. Zero gives
                    // an empty text in both cases.
                    dSaldo = dSaldo - myCursor.getDouble(myCursor.getColumnIndexOrThrow("nkl_sum"));
                }
                // Вывод
                if (intTKl == 1) {
                    // Если 0 то пустая строка, иначе долг
                    if (dSaldo.compareTo(0.00) == 0) ((TextView) myView).setText("");
                    else if (dSaldo.compareTo(0.00) > 0)
                        ((TextView) myView).setText( getString(R.string.stLabRep39) + " "+ComMod.fSum.format(dSaldo));
                    else
                        ((TextView) myView).setText( getString(R.string.stLabRep38) + " "+ComMod.fSum.format(-1*dSaldo));
                } else {
                    // Поставщики
                    if (dSaldo.compareTo(0.00) == 0) {
                        ((TextView) myView).setText("");
                    } else {
                        ((TextView) myView).setText( getString(R.string.stLabRep40) + " "+ComMod.fSum.format(-1*dSaldo));
                    }
                }
                // True tells the adapter the view is already set, so the "prim" value mapped to it
                // is never shown.
                return true;
            }
            return false;
        }
    }

    //==============================================================================================
    //Обновляем адаптер
    private void loadKlients() {
        // Closing the previous cursor keeps only one open. A fresh adapter is built on each reload
        // rather than swapping cursors.
        if (curKl != null) curKl.close();
        curKl = getKlients();
        // формируем столбцы сопоставления
        String[] from = new String[]{"name", "prim", "prim"};
        int[] to = new int[]{R.id.textName, R.id.textInfo, R.id.textDolg};
        //Адаптер
        adpKl = new SimpleCursorAdapter(this, R.layout.klient_row, curKl, from, to);
        listKl.setAdapter(adpKl);
        adpKl.setViewBinder(new InfoBinder());

    }

    //=============================================================================================
    // Фильтр по части названия
    private Cursor getKlients() {
        Cursor tmpCur;
        // The search text is trimmed, uppercased and matched as a substring of upname, so " ivan"
        // becomes "%IVAN%". An empty field gives "%%", which matches every non-null upname.
        String tmpSel =edFind.getText().toString().trim().toUpperCase();

        // Если строка поиска не null
        if (tmpSel != null) {
            // The flag_del = 0 filter is what hides contacts soft-deleted by runDel. The type_kl
            // filter limits rows to the current account type.
            String selection = "(upname LIKE ?)"+
                    "AND(flag_del = 0)"+
                    "AND(type_kl = ?)";

            String[] selectionArgs = {"%" + tmpSel + "%", accountType.toString()};
            // LOCALIZED is the Android SQLite collation that sorts by the device locale.
            String OrderBy = "upname COLLATE LOCALIZED ASC";
            if (MyDB.isOpen()) {
                tmpCur = MyDB.query("klients_plus", null, selection, selectionArgs, null, null, OrderBy);
            } else {
                // When the database is closed no query runs, and the adapter is built over a null
                // cursor.
                tmpCur = null;
            }
            return tmpCur;
        }

        // Без строки поиска
        if (MyDB.isOpen()){
            // Same filter and order as above, without the name match.
            String selection = "(flag_del = 0)"+
                    "AND(type_kl = ?)";
            String[] selectionArgs = { accountType.toString()};
            String OrderBy = "upname COLLATE LOCALIZED ASC";
            return MyDB.query("klients_plus", null, selection, selectionArgs, null, null, OrderBy);
        }else{
            return null;
        }
    }

    //***********************************************************************************************
    //         Обработка поиска
    //***********************************************************************************************
    private TextWatcher myTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each change to the search text re-runs the query, so filtering is live as the user
            // types.
            loadKlients();
        }
    };

    //***********************************************************************************************
    //Обработка добавить
    //***********************************************************************************************
    private View.OnClickListener listAdd = new View.OnClickListener() {
        // Opens EditKl with SelID -1 instead of a real row id, for adding a contact.
        @Override
        public void onClick(View v) {
            // На редактирование
            runEdit(-1);
        }
    };

    //***********************************************************************************************
    //       Обработка аккаунта
    //***********************************************************************************************
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v,
                                   int position, long id) {
            // Position 0 maps to type 1 (clients) and position 1 to type 2 (suppliers), matching
            // the accountType field.
            accountType = position +1;
            loadKlients();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    //***********************************************************************************************
    //       Обработка строки
    //***********************************************************************************************
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            String strKlName;
            Integer intKlType;
            Long lCode;


            // Если 2 - редактируем, иначе выходим выбирая текущую строку
            if (defAction == 2) {
                // На редактирование
                curKl.moveToPosition(position);
                // In edit mode the row id is sent to EditKl. The list reloads when the editor
                // returns RESULT_OK.
                Integer editID = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
                if (editID != null) runEdit(editID);
            } else {
                // просматриваем текущего клиента
                curKl.moveToPosition(position);
                // These are the same extras as the context menu's select item: the id as a long,
                // the name, and type_kl under "selKlGroup".
                lCode = curKl.getLong(curKl.getColumnIndexOrThrow("id"));
                intKlType = curKl.getInt(curKl.getColumnIndexOrThrow("type_kl"));
                strKlName = curKl.getString(curKl.getColumnIndexOrThrow("name"));

                // Вернуть нужно данные
                Intent intent = new Intent();
                intent.putExtra("selKlCode", lCode);
                intent.putExtra("selKlName", strKlName);
                intent.putExtra("selKlGroup", intKlType);

                setResult(RESULT_OK, intent);
                finish();
            }

        }
    };

    //==============================================================================================
    // Редактирование информации о клиенте
    //==============================================================================================
    private void runEdit(Integer selID) {
        // Passes the row id, or -1 from the add button, and the current account type. The result
        // comes back to onActivityResult.
        Intent intent = new Intent().setClass(Klients.this, EditKl.class);
        intent.putExtra("SelID", selID);
        intent.putExtra("accountType", accountType);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    //==============================================================================================
    // Удаление клиента
    //==============================================================================================
    private void runDel(Integer ID) {
        delID = ID;
        //Спрашиваем
        String strMes08 = null;
        String strMes09 = null;
        //Dialog
        AlertDialog.Builder ad = new AlertDialog.Builder(Klients.this);
        // The title and first message line depend on the account type. The second line, stMes09,
        // is shared by both.
        if (accountType==1) {
            ad.setTitle(getString(R.string.stLab09));
            strMes08 = getString(R.string.stMes08);
            strMes09 = getString(R.string.stMes09);
        }else {
            ad.setTitle(getString(R.string.stLab34));
            strMes08 = getString(R.string.stMes26);
            strMes09 = getString(R.string.stMes09);
        }
        ad.setMessage(strMes08 + "\n" + strMes09);
        // A non-cancelable dialog closes only through one of its two buttons.
        ad.setCancelable(false);
        //Если ДА то помечаем контакт удалённым
        ad.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (MyDB.isOpen()) {
                            //Удаление
                            String strWhere = "(id = ?)";
                            String[] whereArgs = {delID.toString()};
                            ContentValues newValues = new ContentValues();
                            // Soft delete: the row stays in "klients" with flag_del set to 1. The
                            // reload below then hides it through the list query's flag_del = 0
                            // filter.
                            newValues.put("flag_del", 1);
                            MyDB.update("klients", newValues, strWhere, whereArgs);
                        }
                        //Обновим.
                        loadKlients();
                        dialog.cancel();
                    }
                });
        //Если НЕТ то ничего не делаем
        ad.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });
        ad.show();

    }

    // закрываем БД вместе с экраном
    @Override
    protected void onDestroy() {
        // The cursor is closed before the helper closes the database it reads from.
        if (curKl != null) curKl.close();
        MyDBHelper.close();
        super.onDestroy();
    }
}
