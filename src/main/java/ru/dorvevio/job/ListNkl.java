/*
 * Shows documents from the nkl_z table that fall in a date range, optionally narrowed by a search
 * text, with each row's number, date, total, client and note. onCreate sets the range to the
 * current month, opens the database and calls loadListDoc, which reruns getListDoc and rebuilds
 * the adapter. Every date pick, search keystroke, deletion and return from editing goes back
 * through loadListDoc. Row clicks and context-menu actions read the id at the chosen position of
 * curListDoc, then open DocNkl in one of two modes or confirm and delete. The shared cursor, the
 * two Calendar bounds and delID tie these steps together.
 */
package ru.dorvevio.job;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressWarnings("SpellCheckingInspection")
public final class ListNkl extends AppCompatActivity {

	/**
	 * Used only for display in the device locale; dbDF holds the yyyy-MM-dd form that docdate is
	 * compared against in queries.
	 */
	private DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM); 

	private ListView listDoc;

	private EditText edFind;
	private ImageButton butAdd;
	private Button butBeginDat;
	private Button butEndDat;
	private ImageButton butHelp;

	private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * beginDat and endDat bound a half-open range, docdate >= beginDat and docdate < endDat, so
	 * endDat itself is excluded.
	 */
	private Calendar beginDat = Calendar.getInstance();
	private Calendar endDat = Calendar.getInstance();
	private Cursor curListDoc;
	private SimpleCursorAdapter adpListDoc;
	/**
	 * Set when the context menu opens, so the later menu action works on the row that was
	 * long-pressed.
	 */
	private Integer selPosListDoc;
	private ComMod comMod = new ComMod();
	private DBHelper myDBHelper;
	private SQLiteDatabase myDB;

	/**
	 * Only REQUEST_CODE_EDIT causes a reload in onActivityResult; returns from the other two leave
	 * the list as it is.
	 */
	final int REQUEST_CODE_EDIT = 1;
	final int REQUEST_CODE_VIDEO = 2;
	final int REQUEST_CODE_HELP = 20;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_doc_menu, menu);
		// The context menu is registered only on listDoc, which is why menuInfo can be cast to
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selPosListDoc = acmi.position;
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Long SelID;
		Calendar dDat = Calendar.getInstance();
		switch (item.getItemId()) {
		  case R.id.doc_new:
			  // An id of -1 opens DocNkl for a new document, the same value the add button passes.
			  SelID = -1L;
			  runEdit(SelID);
			  return true;
		  case R.id.doc_edit:
			  // The cursor must be moved to the stored position before the id column is read by
			  // name.
			  curListDoc.moveToPosition(selPosListDoc);
			  SelID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
			  if(SelID != null){
				  runEdit(SelID);
			  }
			  break;
		  case R.id.doc_video:
			  curListDoc.moveToPosition(selPosListDoc);
			  SelID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
			  if(SelID != null){
				  runVideo(SelID);
			  }
			  break;
		  case R.id.doc_del:
			  curListDoc.moveToPosition(selPosListDoc);
			  SelID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
			  // If docdate cannot be parsed, the current moment is used; runDel then computes an
			  // age of 0 days and shows no age line.
			  try {
				  dDat.setTime(dbDF.parse(curListDoc.getString(curListDoc.getColumnIndexOrThrow("docdate"))));
			  } catch (ParseException e) {
				  dDat.setTime(Calendar.getInstance().getTime());
			  }
			  if(SelID != null){
				  runDel(SelID, dDat);
			  }
			  break;
		  default:
			  // Any other item goes to the superclass.
			  return super.onContextItemSelected(item);
		}
		return true;
	}

	private void showBeginDD() {
		DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				  beginDat.set(Calendar.YEAR, year);
				  beginDat.set(Calendar.MONTH, monthOfYear);
				  beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				  butBeginDat.setText(localDF.format(beginDat.getTime()));
				  // The list reloads at once with the new start date; if it is not before endDat,
				  // the query matches no rows.
				  loadListDoc();
			  }
		};
		DatePickerDialog DD = new DatePickerDialog(this, myCallBack, beginDat.get(Calendar.YEAR),
				   beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
		DD.setTitle(getString(R.string.stLab11));
		DD.show();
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
		DatePickerDialog DD = new DatePickerDialog(this, myCallBack, endDat.get(Calendar.YEAR),
				endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
		DD.setTitle(getString(R.string.stLab12));
		DD.show();
	}

	/**
	 * Вызывается при создании активити
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_nkl);
		listDoc = findViewById(R.id.listD);
		edFind = findViewById(R.id.edFind);
		butAdd = findViewById(R.id.butAdd);
		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		butHelp = findViewById(R.id.butHelp);
		registerForContextMenu(listDoc);
		listDoc.setOnItemClickListener(myItemClickListener);
		edFind.addTextChangedListener(myTextWatcher);
		butAdd.setOnClickListener(listAdd);
		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);
		// Example: on the 15th of a month, beginDat becomes the 1st of that month at midnight and
		// endDat the 1st of the next month, so the default list is the current month.
		beginDat.set(Calendar.DAY_OF_MONTH, 1);
		beginDat.set(Calendar.HOUR_OF_DAY, 00);
		beginDat.set(Calendar.MINUTE, 00);
		beginDat.set(Calendar.SECOND, 00);
		beginDat.set(Calendar.MILLISECOND, 0);
		endDat.set(Calendar.DAY_OF_MONTH, 1);
		endDat.set(Calendar.HOUR_OF_DAY, 00);
		endDat.set(Calendar.MINUTE, 00);
		endDat.set(Calendar.SECOND, 00);
		endDat.set(Calendar.MILLISECOND, 0);
		endDat.add(Calendar.MONTH, 1);
		butBeginDat.setText(localDF.format(beginDat.getTime()));
		butEndDat.setText(localDF.format(endDat.getTime()));
		myDBHelper = new DBHelper(this, comMod.getVerDB());
		// The database is opened once and kept in myDB for every query and delete in this screen.
		myDB = myDBHelper.getReadableDatabase();

		loadListDoc();
		listDoc.requestFocus();
	}

	/**
	 * Вызывается при возвращении на активити
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the edit screen's return triggers a reload, whatever its result code.
		if(requestCode == REQUEST_CODE_EDIT){
			loadListDoc();
		}
	}

	/**
	 * Загружает список заказов
	 */
	private void loadListDoc() {
		// Each call closes the old cursor and replaces both the cursor and the adapter with new ones
		// built from the current range and search text.
		if (curListDoc != null) curListDoc.close();
		curListDoc = getListDoc();
		String[] from = { "z.id", "z.docdate", "z.prim", "name_klients" };
		int[] to = { R.id.textName, R.id.textInfo, R.id.textPrim };
		adpListDoc = new SimpleCursorAdapter(this, R.layout.doc_row, curListDoc, from, to);
		// InfoBinder sets the text of all three row views itself, reading columns by name.
		adpListDoc.setViewBinder(new InfoBinder());
		listDoc.setAdapter(adpListDoc);
	}

	/**
	 * Возвращает список заказов
	 */
	private Cursor getListDoc() {

		// Subqueries add the client's name and upname through id_klients, and zsum and rsum as the
		// sums of kol times zcen or rcen over the nkl_tl rows whose id_z equals the document id.
		String[] columns = {	"z.[_id]",
			"z.[id]",
			"z.[docdate]",
			"z.[id_klients]",
			"z.[prim]",
			("(SELECT k.[name] FROM klients k " +
			    "WHERE k.[id] = z.[id_klients] " +
				"GROUP BY k.[id]) AS name_klients"),
			("(SELECT k.[upname] FROM klients k " +
		        "WHERE k.[id] = z.[id_klients] " +
		        "GROUP BY k.[id]) AS upname_klients"),
			("(SELECT SUM(t.[kol] * t.[zcen]) FROM nkl_tl t " +
				"WHERE t.[id_z] = z.[id]) AS zsum"),
			("(SELECT SUM(t.[kol] * t.[rcen]) FROM nkl_tl t " +
				"WHERE t.[id_z] = z.[id]) AS rsum")
		};

		String sFind;
		// Читаем строку поиска
		sFind = edFind.getText().toString().trim().toUpperCase();

		// With no search text, only the date range filters the rows; both branches sort newest
		// date first, then highest id.
		if(sFind == null || sFind.equalsIgnoreCase("")){
			String selection = "(z.[docdate] >= ?)" +
					  		"AND(z.[docdate] < ?)";
			if(myDB.isOpen()) {
				String[] selectionArgs = { dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime())};
				return myDB.query("nkl_z z ",
					columns, selection, selectionArgs, null, null, "z.[docdate] DESC, z.[id] DESC");
			}else{
				// A closed database yields a null cursor, which loadListDoc still hands to the
				// adapter.
				return null;
			}
		}else{
			// Example: searching for 12 binds %12% to each of the four LIKE placeholders, keeping
			// range rows whose date, client upname, id or note contains 12.
			String selection = "(z.[docdate] >= ?)" +
				  		"AND(z.[docdate] < ?)" +
				  		"AND((z.[docdate] LIKE ?)" +
				  		"OR(upname_klients LIKE ?)" +
						"OR(z.[id] LIKE ?)" +
						"OR(z.[prim] LIKE ?))";
			if(myDB.isOpen()) {
				String[] selectionArgs = { dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()), ("%" + sFind + "%"), ("%" + sFind + "%"), ("%" + sFind + "%"), ("%" + sFind + "%") };
				return myDB.query("nkl_z z ",
					columns, selection, selectionArgs, null, null, "z.[docdate] DESC, z.[id] DESC");
			}else{
				return null;
			}
		}
	}

	/**
	 * Carries the chosen id from runDel(Long, Calendar) to the dialog's positive button, whose
	 * listener calls runDel(Long).
	 */
	private Long delID = 0L;

	/**
	 * Диалог удаления заказа
	 * @param SelID Код заказа
	 */
	private void runDel(Long SelID, Calendar dDat) {
		Calendar Cal = Calendar.getInstance();
		Cal.setTime(Calendar.getInstance().getTime());
		// Today's time is cut to midnight so the day count depends only on dates.
		Cal.set(Calendar.HOUR_OF_DAY, 00);
		Cal.set(Calendar.MINUTE, 00);
		Cal.set(Calendar.SECOND, 00);
		Cal.set(Calendar.MILLISECOND, 0);
		delID = SelID;
		// Whole days between the document date and today, by integer division of milliseconds.
		// Example: a document dated the 10th, deleted on the 15th, gives 5, so the extra age line
		// appears; 0 or 1 days add none.
		Long dnow = (((Cal.getTimeInMillis()-dDat.getTimeInMillis()))/(24*60*60*1000));
		StringBuilder sda = new StringBuilder();
		if(dnow > 1){
			sda.append("\n").append(getString(R.string.stMes13)).append(" ").append(dnow.toString()).append(" ").append(getString(R.string.stMes14));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.stLab15));
		builder.setMessage(getString(R.string.stMes12) + sda + "\n" + getString(R.string.stMes09));
		// Not cancelable, so only the two buttons can close the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				  runDel(delID);
				  dialog.cancel();
			}
		});
		builder.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				  dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Вызывается при редактировании заказа
	 * @param SelID Код заказа для правки.
	 */
	private void runEdit(Long SelID) {
		Intent intent = new Intent().setClass(this, DocNkl.class);
		intent.putExtra("SelID", SelID);
		// runEdit sends modeInd 0 with REQUEST_CODE_EDIT; runVideo sends 1 with
		// REQUEST_CODE_VIDEO.
		intent.putExtra("modeInd", 0L);
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	private void runVideo(Long SelID) {
		Intent intent = new Intent().setClass(this, DocNkl.class);
		intent.putExtra("SelID", SelID);
		intent.putExtra("modeInd", 1L);
		startActivityForResult(intent, REQUEST_CODE_VIDEO);
	}

	/**
	 * Удаляет выбранный заказ
	 * @param SelID Код заказа
	 */
	private void runDel(Long SelID) {
		// The id is taken from delID, stored by the confirmation dialog before this runs.
		String[] whereArgs = { delID.toString() };
		// Foreign-key enforcement is switched on for this connection first, so any foreign-key
		// actions declared in the schema take effect for the delete.
		myDB.execSQL("PRAGMA foreign_keys = ON ;");
		myDB.delete("nkl_z", "(id = ?)", whereArgs);
		// Reloading drops the deleted row from the list.
		loadListDoc();
	}

	/**
	 * Слушатель кнопки выбора даты начала
	 */
	private View.OnClickListener listBegin = new View.OnClickListener() {
		public void onClick(View v) {
			showBeginDD();
		}
	};

	/**
	 * Слушатель кнопки выбора даты окончания
	 */
	private View.OnClickListener listEnd = new View.OnClickListener() {
		public void onClick(View v) {
			showEndDD();
		}
	};

	/**
	 * Слушатель кнопки добавления заказа.
	 */
	private View.OnClickListener listAdd = new View.OnClickListener() {
		public void onClick(View v) {
			Long SelID = -1L;
			runEdit(SelID);
		}
	};

	/**
	 * Слушатель для строки поиска
	 */
	private TextWatcher myTextWatcher = new TextWatcher() {
	  public void afterTextChanged(Editable s) {
		  // A new query runs after every change to the search text.
		  loadListDoc();
	  }
	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	  }
	  public void onTextChanged(CharSequence s, int start, int before, int count) {
	  }
	};

	/**
	 * Слушатель события выбора заказа. Переходит на экран правки заказа.
	 */
	private AdapterView.OnItemClickListener myItemClickListener =
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Same id lookup as the context menu's edit action, but using the clicked
					// position directly.
					curListDoc.moveToPosition(position);
					Long SelID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
					if(SelID != null){
						runEdit(SelID);
					}
				}
			};

	  /**
	   * Слушатель кнопки help активити
	   */
	  private View.OnClickListener listHelp = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
				// Passes codeHelp 1 to HelpInfo; its result is not handled in onActivityResult.
				intent.putExtra("codeHelp", 1);
				startActivityForResult(intent, REQUEST_CODE_HELP);
			}
	  };


	/**
	 * Обработчик для списка строк заказов
	 */
	private class InfoBinder implements SimpleCursorAdapter.ViewBinder{
		@SuppressLint("SetTextI18n")
		@Override
		public boolean setViewValue(View view, Cursor cursor, int i) {
			// textName shows the number sign, id, formatted date, a label and rsum formatted by
			// ComMod.fSum.
			if (view.getId() == R.id.textName) {
				Integer ID;
				Double rSum;
				Calendar dDat = Calendar.getInstance();
				try {
					dDat.setTime(dbDF.parse(cursor.getString(cursor.getColumnIndexOrThrow("docdate"))));
				}
				catch (Exception e) {
				  // Any failure to read or parse docdate shows the current date instead.
				  dDat.setTime(Calendar.getInstance().getTime());
				}
				rSum = cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"));
				ID = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				String s = getString(R.string.stLab13) + " " + ComMod.fSum.format(rSum);
				((TextView)view).setText("\u2116 " + ID.toString() + "  " + localDF.format(dDat.getTime()) + " " + s);
				return true;
			} else if (view.getId() == R.id.textInfo) {
				String s = "";
				// The client name comes from the name_klients subquery.
				s = cursor.getString(cursor.getColumnIndexOrThrow("name_klients"));
				s = getString(R.string.stLab14) + " " + s;
				((TextView)view).setText(s);
				return true;
			} else if (view.getId() == R.id.textPrim) {
				String s = "";
				s = cursor.getString(cursor.getColumnIndexOrThrow("prim"));
				((TextView)view).setText(s);
				return true;
			} else {
			  // Returning false lets the adapter bind any other view in its default way.
			  return false;
			}
		}
	}

	// закрываем БД вместе с экраном
	@Override
	protected void onDestroy() {
		myDBHelper.close();
		super.onDestroy();
	}
}
