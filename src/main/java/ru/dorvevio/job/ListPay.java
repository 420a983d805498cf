/*
 * Lists payment documents from the local "money" table for a chosen date period, with an optional
 * text filter, and opens the DocPay screen to create, edit or view them. onCreate sets the period
 * to the current month, opens the database and calls loadListDoc; later changes to the dates or
 * the filter text call loadListDoc again. loadListDoc asks getListDoc for a fresh cursor and binds
 * it through InfoBinder, and that cursor is kept in curListDoc for the click and context-menu
 * handlers. Deletion goes through a confirmation dialog, which stores the row id in delID before
 * the one-argument runDel removes it.
 */
package ru.dorvevio.job;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ListPay extends AppCompatActivity {

    /**
     * localDF formats dates for display; dbDF builds and parses the "yyyy-MM-dd" strings stored in
     * docdate and used as query bounds.
     */
    private DateFormat              localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private SimpleDateFormat        dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Period bounds: beginDat is inclusive and endDat is exclusive in getListDoc.
     */
    private Calendar                beginDat = Calendar.getInstance();
    private Calendar                endDat = Calendar.getInstance();
    private EditText                edFind;
    private ComMod comMod = new ComMod();

    private ListView                listDoc;
    private SimpleCursorAdapter     adpListDoc;
    private ImageButton             butAdd;
    private Button                  butBeginDat;
    private Button                  butEndDat;
    private ImageButton             butHelp;
    /**
     * Row position under the context menu, saved when the menu opens and read when an item is
     * picked.
     */
    private Integer                 selPosListDoc;

    private SQLiteDatabase          MyDB;
    private DBHelper                MyDBHelper;

    private Cursor                  curListDoc;

    /**
     * Only REQUEST_CODE_EDIT results reload the list in onActivityResult.
     */
    final   int                     REQUEST_CODE_EDIT = 1;
    final   int                     REQUEST_CODE_VIDEO = 2;
    final   int                     REQUEST_CODE_HELP = 20;

    /**
     * Id waiting for delete confirmation; the dialog's positive button reads it when clicked.
     */
    private Long                    delID = 0L;

/**
 * Records the long-pressed row position, so onContextItemSelected can later move curListDoc to
 * that row.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.list_doc_menu, menu);
    AdapterView.AdapterContextMenuInfo acMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    selPosListDoc = acMenuInfo.position;
}

/**
 * Each row action moves curListDoc to the saved position and reads its "id"; "new" skips the
 * cursor and passes -1.
 */
@Override
public boolean onContextItemSelected(@NonNull MenuItem item) {
    Long                eID;
    Calendar            curDate;
    switch (item.getItemId()) {
        case R.id.doc_edit:
            curListDoc.moveToPosition(selPosListDoc);
            eID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (eID != null) runEdit(eID);
            return true;
        case R.id.doc_new:
            // An id of -1 is the value passed to DocPay to open a new, empty document.
            eID = -1L;
            runEdit(eID);
            return true;
        case R.id.doc_del:
            curListDoc.moveToPosition(selPosListDoc);
            eID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            curDate = Calendar.getInstance();
            // If docdate cannot be parsed, today's date is used, so the age shown in the delete
            // dialog becomes 0.
            try {
                curDate.setTime(dbDF.parse(curListDoc.getString(curListDoc.getColumnIndexOrThrow("docdate"))));
            } catch (final ParseException e) {
                curDate.setTime(Calendar.getInstance().getTime());
            }
            if (eID != null) runDel(eID, curDate);
            return true;
        case R.id.doc_video:
            curListDoc.moveToPosition(selPosListDoc);
            eID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (eID != null) runVideo(eID);
            return true;
    }
    return super.onContextItemSelected(item);
}

/**
 * Formats the three row views itself; returning false for any other view leaves that view to the
 * adapter's default binding.
 */
private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
    @Override
    public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
        if (aView.getId() == R.id.textName) {
            Calendar curDat = Calendar.getInstance();
            try {
                // An unparsable date falls back to the current date rather than leaving the row
                // blank.
                curDat.setTime(dbDF.parse(aCursor.getString(aCursor.getColumnIndexOrThrow("docdate"))));
            } catch (final Exception e) {
                curDat.setTime(Calendar.getInstance().getTime());
            }
            Double sum = aCursor.getDouble(aCursor.getColumnIndexOrThrow("sum_m"));
            // The title is the local date, the stLab38 label and the sum formatted with
            // ComMod.fSum.
            String strTitle = getString(R.string.stLab38) + " " + ComMod.fSum.format(sum);
            ((TextView) aView).setText(localDF.format(curDat.getTime()) + " " + strTitle);
            return true;
        }
        if (aView.getId() == R.id.textInfo) {
            String inPayer = aCursor.getString(aCursor.getColumnIndexOrThrow("name_klient_i"));
            String outPayer = aCursor.getString(aCursor.getColumnIndexOrThrow("name_klient_p"));
            ((TextView) aView).setText(inPayer + " \u279e " + outPayer);
            return true;
        }
        if (aView.getId() == R.id.textPrim) {
            String strPrim = aCursor.getString(aCursor.getColumnIndexOrThrow("prim"));
            ((TextView) aView).setText(strPrim);
            return true;
        }
        return false;
    }
}

/**
 * Tapping a row opens that document for editing, the same as the context menu's edit item.
 */
private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Long eID;
        curListDoc.moveToPosition(position);
        eID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
        if (eID != null) runEdit(eID);
    }
};

private TextWatcher myTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int iStart, int iCount, int iAfter) {
    }
    @Override
    public void onTextChanged(CharSequence s, int iStart, int iBefore, int iCount) {
    }
    // Reloads after every change to the search text, so each keystroke runs a new query and builds
    // a new adapter.
    @Override
    public void afterTextChanged(Editable eText) {
        loadListDoc();
    }
};

private OnClickListener listAdd = new OnClickListener() {
       @Override
       public void onClick(View view) {
           // Passes -1 so DocPay creates a new document.
           runEdit(-1L);
       }
   }; 

private OnClickListener listBegin = new OnClickListener() {
    public void onClick(View v) {
        showBeginDD();
    }
};

private OnClickListener listEnd = new OnClickListener() {
    public void onClick(View v) {
        showEndDD();
    }
};

private OnClickListener listHelp = new OnClickListener() {
    public void onClick(View v) {
        Intent curIntent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
        // codeHelp 10 selects which help content HelpInfo shows.
        curIntent.putExtra("codeHelp", 10);
        startActivityForResult(curIntent, REQUEST_CODE_HELP);
    }
};

    /**
     * The picker opens on the current begin date; picking a date changes only the day fields and
     * reloads the list.
     */
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                loadListDoc();
            }
        };
        // DatePickerDialog and Calendar both count months from zero, so values pass through with
        // no adjustment.
        DatePickerDialog curDatePicker = new DatePickerDialog(this, myCallBack, beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        curDatePicker.setTitle(this.getString(R.string.stLab11));
        curDatePicker.show();
    }
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();
            }
        };
        // Same as showBeginDD, but updates the exclusive end bound.
        DatePickerDialog curDatePicker = new DatePickerDialog(this, myCallBack, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        curDatePicker.setTitle(this.getString(R.string.stLab12));
        curDatePicker.show();
    }

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_pay);
    listDoc = this.findViewById(R.id.listD); 
    edFind = this.findViewById(R.id.edFind);
    butAdd = this.findViewById(R.id.butAdd);
    butBeginDat = this.findViewById(R.id.butBeginDat);
    butEndDat = this.findViewById(R.id.butEndDat);
    butHelp = this.findViewById(R.id.butHelp);
    registerForContextMenu(listDoc);
    listDoc.setOnItemClickListener(myItemClickListener);
    edFind.addTextChangedListener(myTextWatcher);
    butAdd.setOnClickListener(listAdd);
    butBeginDat.setOnClickListener(listBegin);
    butEndDat.setOnClickListener(listEnd);
    butHelp.setOnClickListener(listHelp);
    // period: from the first day of the current month to the first day of the next one
    beginDat.set(Calendar.DAY_OF_MONTH,1);
    beginDat.set(Calendar.HOUR_OF_DAY,0);
    beginDat.set(Calendar.MINUTE,0);
    beginDat.set(Calendar.SECOND,0);
    beginDat.set(Calendar.MILLISECOND,0);
    // endDat starts on the first day of the month at midnight, the same as beginDat.
    endDat.set(Calendar.DAY_OF_MONTH,1);
    endDat.set(Calendar.HOUR_OF_DAY,0);
    endDat.set(Calendar.MINUTE,0);
    endDat.set(Calendar.SECOND,0);
    endDat.set(Calendar.MILLISECOND,0);
    // Because the day is already 1, adding one month always lands on the first of the next month;
    // for example, a December date becomes 1 January of the next year.
    endDat.add(Calendar.MONTH, 1);
    butBeginDat.setText(localDF.format(beginDat.getTime()));
    butEndDat.setText(localDF.format(endDat.getTime()));
    MyDBHelper = new DBHelper(this, comMod.getVerDB());
    // The database stays open for the life of the activity; getListDoc checks isOpen before each
    // query.
    MyDB = MyDBHelper.getReadableDatabase();
    loadListDoc();
    listDoc.requestFocus();
}

@Override
protected void onResume() {
        super.onResume();
}

/**
 * Any result from DocPay opened for editing refreshes the list, whatever the result code, so saved
 * changes appear.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_EDIT){
        loadListDoc();
    }
}

/**
 * Replaces curListDoc with the new cursor; the click handlers rely on it matching the rows shown.
 */
private void loadListDoc() {
    if (curListDoc != null) curListDoc.close();
    curListDoc = getListDoc();
    String[] headers = new String[] {"z.id", "z.docdate", "z.prim",
            "name_klient_i"};
    // The view binder does the display formatting, so these column names only pair adapter columns
    // with the three row views.
    adpListDoc = new SimpleCursorAdapter(this, R.layout.doc_row, curListDoc, headers, new int[] {R.id.textName, R.id.textInfo, R.id.textPrim});
    adpListDoc.setViewBinder(new InfoBinder());
    listDoc.setAdapter(adpListDoc);
}

private Cursor getListDoc() {
    // Includes "_id", which a cursor adapter needs; the subqueries add each client's name and
    // upname as extra columns.
    final String[] columns = {
            "z.[_id]",
            "z.[id]",
            "z.[docdate]",
            "z.[id_klient_i]",
            "z.[id_klient_p]",
            "z.[prim]",
            "z.[sum_m]",
            "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS name_klient_i",
            "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS upname_klient_i",
            "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS name_klient_p",
            "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS upname_klient_p"
    };
    Cursor curCursor = null;
    // The search text is trimmed and upper-cased; empty text takes the unfiltered branch.
    String filter = edFind.getText().toString().trim().toUpperCase();
    if((filter != null) && !filter.equalsIgnoreCase("")) {
        // Two date bounds, then the same pattern four times, one for each LIKE in the filter
        // query.
        String[] selectionArgs = {    // параметры фильтра
                dbDF.format(beginDat.getTime()),
                dbDF.format(endDat.getTime()),
                "%" + filter + "%",
                "%" + filter + "%",
                "%" + filter + "%",
                "%" + filter + "%"
        };
        if (MyDB.isOpen()) {
            // docdate is compared as "yyyy-MM-dd" text, which sorts the same as dates; for
            // example, March gives '2024-03-01' <= docdate < '2024-04-01'. The filter matches the
            // date text, either client's upname or prim. Newest rows come first.
            curCursor =  MyDB.query("money z ", columns,
                    "(z.[docdate] >= ?)" +
                            "AND(z.[docdate] < ?)" +
                            "AND((z.[docdate] LIKE ?)" +
                            "OR(upname_klient_i LIKE ?)" +
                            "OR(upname_klient_p LIKE ?)" +
                            "OR(z.[prim] LIKE ?))",
                    selectionArgs, null, null, "z.[docdate] DESC, z.[id] DESC");
        }
    } else {
        String[] selectionArgs = {    // параметры фильтра
                dbDF.format(beginDat.getTime()),
                dbDF.format(endDat.getTime())
        };
        if (MyDB.isOpen()) {
            curCursor =  MyDB.query("money z ", columns,
                    "(z.[docdate] >= ?)" +
                            "AND(z.[docdate] < ?)",
                    selectionArgs, null, null, "z.[docdate] DESC, z.[id] DESC");
        }
    }
    // Stays null if the database is closed, and the adapter is then given no cursor.
    return curCursor;
}

/**
 * Asks for confirmation before deleting; aDat is the document's own date, used only to warn how
 * many days old it is.
 */
private void runDel(final Long aID, final Calendar aDat) {
    Calendar curDate = Calendar.getInstance();
    curDate.setTime(Calendar.getInstance().getTime());
    curDate.set(Calendar.HOUR_OF_DAY,0);
    curDate.set(Calendar.MINUTE,0);
    curDate.set(Calendar.SECOND,0);
    curDate.set(Calendar.MILLISECOND,0);
    delID = aID;
    // number of whole days between the document date and today
    Long diffDay = ( curDate.getTimeInMillis() - aDat.getTimeInMillis())/DateUtils.DAY_IN_MILLIS;
    String diffMes = "";
    // For a document dated three days before today's midnight, diffDay is 3, so the age line is
    // added; for yesterday it is 1 and nothing is added.
    if (diffDay > 1L) diffMes = "\n" + getString(R.string.stMes15) + " " + diffDay.toString() + " " + getString(R.string.stMes14);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.stLab15));
    builder.setMessage(getString(R.string.stMes12) + diffMes +"\n" + getString(R.string.stMes09));
    builder.setCancelable(false);
    builder.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Calls the one-argument overload, which deletes using delID.
            runDel(delID);
            dialog.cancel();
        }});
    builder.setNegativeButton( getString(R.string.stMes11), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    });
    builder.show();
}

/**
 * modeInd 0 opens DocPay in its normal mode; the result comes back under REQUEST_CODE_EDIT.
 */
private void runEdit(Long aID) {
           Intent curIntent = new Intent().setClass(this, DocPay.class);
           curIntent.putExtra("SelID", aID);
           curIntent.putExtra("modeInd", 0L);
           startActivityForResult(curIntent, REQUEST_CODE_EDIT);
}

/**
 * Opens the same DocPay screen with modeInd 1, under a request code that does not trigger a
 * reload.
 */
private void runVideo(Long aID) {
    Intent curIntent = new Intent().setClass(this, DocPay.class);
    curIntent.putExtra("SelID", aID);
    curIntent.putExtra("modeInd", 1L);
    startActivityForResult(curIntent, REQUEST_CODE_VIDEO);
}

/**
 * Deletes by the stored delID rather than aID, then reloads so the removed row disappears.
 */
private void runDel(Long aID) {
    String[] whereArgs = {delID.toString()};
    MyDB.delete("money", "(id = ?)", whereArgs);
    loadListDoc();
}
 
// закрываем БД вместе с экраном
@Override
protected void onDestroy() {
    MyDBHelper.close();
    super.onDestroy();
}
}
