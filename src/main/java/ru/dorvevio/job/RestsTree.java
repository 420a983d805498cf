/*
 * Shows rows of the "goods" table in an expandable list, with one group per first letter of upname
 * and that letter's goods as children. Text in the search field filters both levels by a substring
 * of upname or an exact barcode. Every edit of that text rebuilds the adapter and expands all
 * groups. Tapping a child either opens EditGood or returns the row id to the caller, depending on
 * the defAction extra. The context menu offers the same two actions. The database is opened in
 * onCreate, read by both cursor queries, and closed in onDestroy.
 */
package ru.dorvevio.job;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class RestsTree extends AppCompatActivity {
//################### Поля класса ########################
   private ComMod comMod = new ComMod();
   private ExpandableListView listTov;
   private MyAdapter adpTov;
   private Cursor curTov;
   private SQLiteDatabase MyDB;
   private DBHelper MyDBHelper;
   private EditText edFind;
   /**
    * Group position of the last context-menu target, reopened after the editor returns; -1 means
    * none yet.
    */
   private Integer selGroup = -1;
   /**
    * Read from the launching intent: 2 makes a child tap open the editor, and any other value
    * makes it return the selection.
    */
   private Integer defAction = 1;
   final int REQUEST_CODE_EDIT = 1;
//################### Переопределяемые методы #####################################
//Создание контекстного меню
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      getMenuInflater().inflate(R.menu.kl_menu, menu);     
   }//onCreateContextMenu

   public boolean onContextItemSelected(MenuItem item) {
      ExpandableListView.ExpandableListContextMenuInfo acmListener = (ExpandableListView.ExpandableListContextMenuInfo)
              item.getMenuInfo();
      // Stored before the type check, so a long press on a group header also updates it.
      selGroup = ExpandableListView.getPackedPositionGroup(acmListener.packedPosition);
      if (ExpandableListView.getPackedPositionType(acmListener.packedPosition) == 
           ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
          return true;  //для группы пункты меню не обрабатываются
      }//if
      switch (item.getItemId()) {
        case R.id.kl_info:
          // The id is the child row's _id, which the child query aliases from the table's id
          // column.
          runEdit( (int) acmListener.id );
          break;
        case R.id.kl_select:
          Intent intentBack = new Intent();
          //заносим данные для возврата
          intentBack.putExtra( "selTovCode", acmListener.id );
          intentBack.putExtra( "zCen", 0.00 );
          setResult( RESULT_OK, intentBack );
          finish();
          break;
        default:
          return super.onContextItemSelected(item);
      }//switch (item.getItemId()) 
      return true;
   }//onContextItemSelected
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.rests_tree);
      listTov = (ExpandableListView) findViewById( R.id.listGoods );
      edFind = (EditText) findViewById( R.id.edFind );
      registerForContextMenu( listTov );
      listTov.setOnChildClickListener( myChildClickListener );
      edFind.addTextChangedListener( myTextWatcher );
      MyDBHelper = new DBHelper( this, comMod.getVerDB() ); 
      MyDB = MyDBHelper.getReadableDatabase(); 
      defAction =  getIntent().getIntExtra("defAction", 1);
      // Builds the list before any filter text is set, so the first load shows all goods.
      loadGoods();
      String selBarCode = getIntent().getStringExtra("selBarCode");
      // setText fires myTextWatcher, so a passed barcode rebuilds the list filtered by it and
      // expands every group.
      if ( selBarCode != null ) edFind.setText( selBarCode );
      listTov.requestFocus();
   }//onCreate

	@Override
	protected void onResume() {
    super.onResume();
	}//onResume
   
 @Override
   public void onActivityResult( int requestCode, int resultCode, Intent data ) {
     // Any OK result reloads the list, and the new adapter starts with all groups collapsed, so
     // only the group from the context menu is reopened.
     if ( resultCode == RESULT_OK ) {
         loadGoods();
         if ( selGroup >= 0 ) listTov.expandGroup( selGroup ); 
     }//if
   }//onActivityResult
   
//************* Методы *****************************************
   private void expandAllGroup() {
//Раскрывает все группы если включен фильтр
     String search = edFind.getText().toString().trim();
     // Empty text means no filter, and then groups stay collapsed.
     if ( !search.equalsIgnoreCase( "" ) ) {
       ExpandableListAdapter adapter = listTov.getExpandableListAdapter();
       int countGroup = adapter.getGroupCount();
       for ( int i=0; i <= (countGroup-1); i++ ) listTov.expandGroup( i );   
     }//if
   }//expandAllGroup

   private void loadGoods() {
      // Drops and closes the old group cursor before a new adapter replaces it.
      if ( adpTov != null ) adpTov.changeCursor( null ); //закрывает прежние курсоры
      curTov = getGoodsGroup(); //Это курсор групп
      String[] groupFrom = { "first_char" };
      int[] groupTo = { R.id.textName };
      
      String[] childFrom = { "name", "pcen" };
      int[] childTo = { R.id.textName, R.id.textPCen };
      adpTov = new MyAdapter( this, curTov, R.layout.rest_group_row, groupFrom, 
              groupTo, R.layout.rest_row, childFrom, childTo);
      listTov.setAdapter( adpTov );
      // Installs InfoBinder so the price view gets a label and formatting instead of the raw
      // column value.
      adpTov.setViewBinder( new InfoBinder() );   
   }//loadGoods
//*********** Провайдеры данных *********************
   //Поставщик данных для ЭспандЛист
   private class MyAdapter extends SimpleCursorTreeAdapter {
      public MyAdapter(    Context context, Cursor cursor, int groupLayout, String[] groupFrom,
                           int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
         super( context, cursor, groupLayout, groupFrom, groupTo,
                childLayout, childFrom, childTo);
      }//MyAdapter

      @Override
      protected Cursor getChildrenCursor( Cursor groupCursor ) {
          // The group's letter limits the children to names that start with it.
          String fInd = groupCursor.getString( 
                  groupCursor.getColumnIndexOrThrow("first_char") );
          String[] columnsChild = { "name", "upname", "pack",
                                    "barcode",
                                    "code", "pcen",
                                    "prim", "id AS [_id]" };
          String whereChild = null;
          String[] whereArgsChild = null;
          String search = edFind.getText().toString().trim().toUpperCase();
          if ( search != null ) {
             // Example: the text "milk" becomes "MILK", giving the args "%MILK%", "MILK" and "M%".
             // That matches goods whose upname contains MILK, or whose barcode equals MILK, and
             // whose upname starts with M. Empty text gives "%%", which matches every non-null
             // upname.
             whereChild = "((upname LIKE ?)OR(barcode LIKE ?))AND(upname LIKE ?)";
             whereArgsChild = new String[3];
             whereArgsChild[0] = "%" + search + "%";
             whereArgsChild[1] = search; 
             whereArgsChild[2] = fInd + "%";
          } else { 
                    whereChild = "(upname LIKE ?)";
                    whereArgsChild = new String[] { fInd + "%" };
                  }//if
          // LOCALIZED is the collation Android registers for the current locale, so letters sort
          // in the locale's order.
          String orderBy = "upname COLLATE LOCALIZED ASC";
          if ( MyDB.isOpen() ) {
             return MyDB.query( "goods", columnsChild, whereChild, 
                                  whereArgsChild, null, null, orderBy );
          }//if
          // With the database closed the group gets no cursor and shows no children.
          return null;
      }//getChildrenCursor
   }//MyAdapter
//****************** Обработчики событий **********************
   private TextWatcher myTextWatcher = new TextWatcher() {
       public void beforeTextChanged (CharSequence s, int start, int count, int after ) {
       }
       public void onTextChanged (CharSequence s, int start, int before, int count ) {
       }
       public void afterTextChanged( Editable s ) {
           // Each keystroke requeries groups, and children load again as groups expand.
           loadGoods();
           expandAllGroup();
       }
   };//myTextWatcher

   private ExpandableListView.OnChildClickListener myChildClickListener =
           new ExpandableListView.OnChildClickListener() {
       public boolean onChildClick( ExpandableListView parent, View v, 
                                    int groupPosition, int childPosition, long id ) {
         if ( defAction == 2 ) {
             runEdit( (int) id );
         } else {
             // Boxed only so it can be logged; the long value goes into the result extra.
             Long idOst = id;
             Log.i( "Ost idItem ", idOst.toString() );
             Intent intentBack = new Intent();
             //заносим данные для возврата
             intentBack.putExtra( "selTovCode", idOst );
             intentBack.putExtra( "selTovName", "" );
             intentBack.putExtra( "zCen", 0.00 );
             intentBack.putExtra( "rCen", 0.00 );
             setResult( RESULT_OK, intentBack );
             finish();
         }//if
         return true;
      }//onChildClick
   };//myChildClickListener

   private Cursor getGoodsGroup() {
      Cursor curTmp;
      String fInd = "first_char";
      String orderBy = "first_char COLLATE LOCALIZED ASC";

      // Grouped by first_char, the query gives one row per starting letter, and _id comes from one
      // of that letter's rows to satisfy the adapter.
      String[] columnsGroup = { "_id",
                   "SUBSTR(upname,1,1) AS " + fInd };

      String whereGroup = null;
      String[] whereArgsGroup = null;
      String search = edFind.getText().toString().trim().toUpperCase();
      if ( search != null ) {
          // The same filter as the children but without a letter, so only letters that have
          // matching goods appear as groups.
          whereGroup = "(upname LIKE ?)OR(barcode LIKE ?)";
          whereArgsGroup = new String[2];
          whereArgsGroup[0] = "%" + search + "%";
          whereArgsGroup[1] = search; 
      }//if
      if ( MyDB.isOpen() ) {
         curTmp = MyDB.query( "goods", columnsGroup, whereGroup, 
                              whereArgsGroup, fInd, null, orderBy );
      } else curTmp = null;
      return curTmp;
   }//getGoodsGroup

   private class InfoBinder implements SimpleCursorTreeAdapter.ViewBinder {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int column) {
        if  (view.getId() == R.id.textPCen ) {
           // The price is prefixed with a label string and formatted with ComMod.fSum.
           String strDoc = getString(R.string.stLab19) + " "
                 + ComMod.fSum.format( 
                           cursor.getDouble( cursor.getColumnIndexOrThrow
                                                ("pcen")));
           ((TextView) view).setText( strDoc );
           return true;
        }//if
        if  (view.getId() == R.id.textOstKol ) {
           String strDoc = ComMod.fCount.format( 
                           cursor.getDouble( cursor.getColumnIndexOrThrow
                                                ("ost_kol")));
           ((TextView) view).setText( strDoc );
           return true;
        }//if
        // Returning false leaves the adapter's default text binding for the name views.
        return false;
      }//setViewValue
   }//InfoBinder
   
   private void runEdit( Integer idProd ) {
     // идентификатор выбранной строки
     Intent intent = new Intent().setClass(this, EditGood.class);
     // The row id is passed as an Integer extra under SelID.
     intent.putExtra( "SelID", idProd );
     startActivityForResult( intent, REQUEST_CODE_EDIT );
   }//runEdit   

   // закрываем БД вместе с экраном
   @Override
   protected void onDestroy() {
      // Closes the database that the open cursors read from, so it runs when the screen goes away.
      MyDBHelper.close();
      super.onDestroy();
   }
}//RestsTree
