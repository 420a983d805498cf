/*
 * Lists goods not marked deleted in an expandable list grouped by the first letter of the
 * upper-case name, filtered live by the search field against name and barcode. loadGoods builds
 * the group cursor with getGoodsGroup. MyAdapter then queries each group's children on demand with
 * the same search text, so the two queries must stay consistent. Tapping an item either returns
 * its id to the caller or opens EditGood, depending on the "defAction" extra, and the context menu
 * offers select, edit and delete. Edits and deletes reload the list, and selGroup keeps the last
 * context-menu group so it can be reopened after editing.
 */
package ru.dorvevio.job;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageButton;
import android.widget.SimpleCursorTreeAdapter;

import androidx.appcompat.app.AppCompatActivity;

public final class Goods extends AppCompatActivity {
	private EditText edFind;
	private ImageButton butAdd;
	private ExpandableListView listTov;
	/**
	 * Current group cursor, held by adpTov; it is closed through changeCursor when the list is
	 * rebuilt.
	 */
	private Cursor curTov;
	private MyAdapter adpTov;

	private DBHelper MyDBHelper;  
	private SQLiteDatabase MyDB;
	private ComMod comMod = new ComMod();
	private Integer selGroup = -1;
	/**
	 * 2 makes a child tap open the editor; any other value returns the tapped item to the caller.
	 */
	private Integer defAction = 1;
	private String selBarCode = "";

	/**
	 * Id awaiting confirmation in the delete dialog; set by runDel and read by its positive
	 * button.
	 */
	private Integer delID = 0;
	
	final int REQUEST_CODE_EDIT = 1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.kl_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
				.getMenuInfo();
		// For a child row this is the adapter's child id, the goods id selected as _id in
		// getChildrenCursor.
		Long id = info.id;
		Boolean groupItem = false;
		Integer childId = -1;
		// Тип 0 - это группа, а не дочерний элемент
		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			groupItem = true;
		}
		
		// Kept in the field so onActivityResult can expand this group again after the list is
		// rebuilt.
		selGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		childId = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		// Group rows are letters with no item behind them, so menu picks on them are consumed
		// without action.
		if (!groupItem) {
			Log.i("ELV", id.toString() + " " + selGroup.toString() + " " + childId.toString());
			switch (item.getItemId()) {
			case R.id.kl_select: {
				Double zcen = 0.0;
				Double rcen = 0.0;

				//Элемент выбран
				Intent intent = new Intent();
				// Same result extras as a plain tap in myChildClickListener: the id as a long and
				// both prices as 0.0.
				intent.putExtra("selTovCode", id);
				intent.putExtra("selTovName", "");
				intent.putExtra("zCen",	zcen);
				intent.putExtra("rCen",	rcen);
				setResult(RESULT_OK, intent);
				finish();

				return true;
			}
			case R.id.kl_info: {
				runEdit(id.intValue());
				return true;
			}
			case R.id.kl_del: {
				runDel(id.intValue());
				return true;
			}
			default:
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.goods);
		listTov = (ExpandableListView) findViewById(R.id.listGoods);
		edFind = (EditText) findViewById(R.id.edFind);
		butAdd = (ImageButton) findViewById(R.id.butAdd);
		
		//Назначить контекстное меню на список товаров
		registerForContextMenu(listTov);
		// Установка обработчика нажатия на позиции списка.
		listTov.setOnChildClickListener(myChildClickListener);
		
		//Поле ввода поиск товара Назначить обработчик результатов ввода
		edFind.addTextChangedListener(myTextWatcher);
		
		butAdd.setOnClickListener(listAdd);
		
		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
		
		Intent Startintent = getIntent();
		// A barcode passed by the caller becomes the initial search text; null is replaced with an
		// empty string, so no filter applies.
		defAction = Startintent.getIntExtra("defAction",1);
		selBarCode = Startintent.getStringExtra("selBarCode");
		if (selBarCode==null) {
			selBarCode = "";
		}
		
		//Начальная загрузка списка
		loadGoods();
		
		// Setting the text fires myTextWatcher, which reloads the list with this filter and
		// expands every group when the filter is not blank.
		edFind.setText(selBarCode);
		listTov.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	//уловитель нажатия кнопки добавление записи товара
	private View.OnClickListener listAdd = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			//Запустить процедуру добавления нового товара
			runEdit(-1);
		}
	};
		

	
	//Обработчик выбора товара из списка
	//метод установки обработчика нажатия на элементы списка
	private ExpandableListView.OnChildClickListener myChildClickListener = new ExpandableListView.OnChildClickListener() {
  	  @Override
  	  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
  	      int childPosition, long id) {
		  //Элемент выбран
		  if (defAction==2) {
			  runEdit((int)id);
		  } else {
			  Intent intent = new Intent();
			  Long code = id;
			  Double zcen = 0.0;
			  Double rcen = 0.0;

			  //Элемент выбран
			  intent.putExtra("selTovCode", code);
			  intent.putExtra("selTovName", "");
			  intent.putExtra("zCen",	zcen);
			  intent.putExtra("rCen",	rcen);
			  setResult(RESULT_OK, intent);
			  finish();
		  }
  	    return true;
  	  }
  	};
  	
	private TextWatcher myTextWatcher = new TextWatcher() {
		   public void afterTextChanged(Editable s) {
			   // Each edit rebuilds the whole adapter, which collapses the groups; expandAllGroup
			   // opens them again while a filter is set.
			   loadGoods();
			   expandAllGroup();
		   }
		   public void beforeTextChanged(CharSequence s, int start,
		           int count, int after) {
		   }
		   public void onTextChanged(CharSequence s, int start,
		           int before, int count) {
		   }
		};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			//После возврата из редактирования товара перезагрузить список товаров
			loadGoods();
			// selGroup stays -1 until the context menu has been used on a row. After that, the
			// group last picked there is expanded, even when the edit came from a tap or the add
			// button.
			if (selGroup>=0) {
				listTov.expandGroup(selGroup);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void expandAllGroup () {
		//Если режим поиска развернуть все группы
		if (!edFind.getText().toString().trim().equalsIgnoreCase("")) {
			final int count=listTov.getExpandableListAdapter().getGroupCount();
			for(int i=0;i<=count-1;i++)
			if(listTov.isGroupExpanded(i)== false){
				listTov.expandGroup(i);
			}
		}
	}
	
	
	private void loadGoods() {
		// Passing null closes the previous group cursor through the adapter before new cursors are
		// made.
		if (adpTov != null) adpTov.changeCursor(null); //закрывает прежние курсоры
		curTov = getGoodsGroup();

		String[] groupFrom = { "first_char" }; 
		int[] groupTo = { R.id.textName };

		String[] childFrom = { "name", "prim" };
		int[] childTo = { R.id.textName, R.id.textInfo };



		adpTov = new MyAdapter(this, curTov, R.layout.good_group_row,
		        groupFrom, groupTo, R.layout.good_row, childFrom, childTo);
		//Установить значение адаптера в список
		listTov.setAdapter(adpTov);
	}
	
	
	private class MyAdapter extends SimpleCursorTreeAdapter { 

		public MyAdapter(Context context, Cursor cursor, int groupLayout,
		      String[] groupFrom, int[] groupTo, int childLayout,
		      String[] childFrom, int[] childTo) {
		    super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		    }
		  @Override
		  protected Cursor getChildrenCursor(Cursor groupCursor) {
			  Cursor childCursor;
			  // The group letter limits children to names starting with it, so each item appears
			  // under one letter only.
			  String selFC = groupCursor.getString(groupCursor.getColumnIndexOrThrow("first_char"));
			  String Search = edFind.getText().toString().trim().toUpperCase(); 
		   
			  // The tree adapter needs an _id column, so id is selected twice, once under that
			  // name.
			  String[] columns = new String[] { "id AS _id", "id", 
					  "name", "upname", "prim", "pcen"};
			  // Отбираем товары, наименование которых начинается с буквы группы
			  
			  String selection = "";
			  // Example: search "tea" in group "T" gives "%TEA%", "TEA" and "T%", matching names
			  // that contain TEA or a barcode equal to TEA, and that start with T.
			  String[] whereArgs = new String[] {"%" + Search + "%", Search, selFC + "%"};
			  selection = "((upname LIKE ?)OR(barcode LIKE ?))AND(flag_del = 0)AND(upname LIKE ?)";
			  if (Search==null) {
				  whereArgs = new String[] {selFC + "%"};
				  selection = "(flag_del = 0)AND(upname LIKE ?)";
			  }
			  
			  // The helper may already be closed in onDestroy when the adapter asks for children;
			  // a null cursor then gives an empty group.
			  if (MyDB.isOpen()) {
			  // LOCALIZED collation orders names by the device locale.
			  childCursor = MyDB.query("goods", columns, selection, whereArgs, null,null, "upname COLLATE LOCALIZED ASC");
			  } else {
				  childCursor = null; 
			  }
		   return childCursor;
		  }
	}	
  		
	private Cursor getGoodsGroup() {
		//Выборка групп (первые буквы наименований товаров)
		Cursor curTov;
		
		String[] columns = new String[] { 
				  "_id", 
				  "SUBSTR(upname,1,1) AS first_char" };
		String selection = "";
		
		String Search = edFind.getText().toString().trim().toUpperCase(); 
		
		// This filter matches the search part of the child query in getChildrenCursor, so a letter
		// is listed only when some of its children match.
		String[] whereArgs = new String[] {"%" + Search+"%", Search};
		selection = "((upname LIKE ?)OR(barcode LIKE ?))AND(flag_del = 0)";
		//Если поиск не используется показать все
		if (Search==null) {
			whereArgs = null;
			selection = "(flag_del = 0)";
		}

		//Выполняем запрос к базе данных
		if (MyDB.isOpen()) {
			curTov = MyDB.query("goods", columns, selection, whereArgs, "first_char", null, "first_char COLLATE LOCALIZED ASC");
		} else {
			curTov = null;
		} 
		return curTov;
	}

	
	
	private void runEdit(Integer selID) {
		//Вызов редактора товара
		Intent Startintent = new Intent()
		.setClass(this, EditGood.class);
		// An id of -1 makes EditGood create a new item.
		Startintent.putExtra("SelID", selID);
		//Вызов
		startActivityForResult(Startintent, REQUEST_CODE_EDIT);
	}
	
	
	private void runDel(Integer selID) {
		delID = selID;
		AlertDialog.Builder alert = new AlertDialog.Builder(Goods.this);
		alert.setTitle(getString(R.string.stLab30));

		alert.setMessage(getString(R.string.stMes22) + "\n" +getString(R.string.stMes09));

		// The dialog can only be closed with one of its two buttons.
		alert.setCancelable(false);
		alert.setPositiveButton(getString(R.string.stMes10),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Выполняется удаление товара
				if (MyDB.isOpen()) {
					//Товары удаляются путем занесения признака 1 в поле flag_del			  	
					String Cond = delID.toString();
					ContentValues cv = new ContentValues();
					cv.put("flag_del", 1);
					MyDB.update("goods", cv, "(id = ?)", new String[] {Cond});
				}
				//После удаления перезагрузить список товаров
				loadGoods();
			    dialog.cancel();
			}
		});

		alert.setNegativeButton(getString(R.string.stMes11),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					dialog.cancel();
				}
		});

		alert.show();
	}
	

	// закрываем БД вместе с экраном
	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}
}
