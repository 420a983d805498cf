/*
 * Edits one row of the goods table. onCreate opens the database and reads the row id passed as the
 * "SelID" extra, which is -1 when absent, and loadGood fills the name, price and norm fields from
 * that row. Save writes the fields through saveGood, updating the row when the id is not -1 and
 * inserting a new row otherwise, then returns RESULT_OK. Cancel returns RESULT_CANCELED without
 * writing. The database helper stays open for the life of the screen and is closed in onDestroy.
 */
package ru.dorvevio.job;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

public class EditGood extends AppCompatActivity {
	private EditText edName, edPCen, edNormZCen;

	private DBHelper MyDBHelper;  
	private SQLiteDatabase MyDB;

	/**
	 * Row id being edited; -1 means a new item, and this value decides between update and insert
	 * in saveGood.
	 */
	private Integer selID = -1;
	private final ComMod comMod = new ComMod();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_good);

		edName = (EditText) findViewById(R.id.editNameTov);
		edPCen = (EditText) findViewById(R.id.editPCen);
		edNormZCen = (EditText) findViewById(R.id.editNormZCen);
		Button butCancel = (Button) findViewById(R.id.labFind);
		Button butSave = (Button) findViewById(R.id.butSave);
		
		butSave.setOnClickListener(listSave);
		butCancel.setOnClickListener(listCancel);

		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper.getWritableDatabase();

		Intent Startintent = getIntent();
		// Read before loadGood, because the query uses this id; with -1 no row matches and the
		// form starts empty.
		selID = Startintent.getIntExtra("SelID",-1);

		//Заполнить форму
		loadGood();
		//Сместить курсор в поле наименования
		edName.requestFocus();

		// When the check fails, the banner view is hidden instead of loaded, so it takes no space
		// in the layout.
		if (comMod.testYandexAd()) {
			// Находим рекламный блок
			BannerAdView mAdView = (BannerAdView) findViewById(R.id.banner_view_tov);
			// Подключаем ID рекламного блока
			mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
			// Устанавливаем размер рекламы
			mAdView.setAdSize(BannerAdSize.fixedSize(this, 300, 250));
			// Запускаем рекламу
			mAdView.loadAd( new AdRequest.Builder().build() );
		} else {
			BannerAdView mAdView = (BannerAdView) findViewById(R.id.banner_view_tov);
			mAdView.setVisibility(View.GONE);
		}
	}

	// уловитель нажатия кнопки ОК для записи данных
	private final View.OnClickListener listSave = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			//Сохранить данные по товару
			saveGood();

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//Нажали отмена
	private final View.OnClickListener listCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	private void loadGood () {
		//Загрузка данных по позиции справочника Создание или корректировка
		Cursor cur;
		// The Integer id is passed as a bound string argument; an id with no row, such as -1,
		// leads to the else branch.
		String Search = selID.toString();
		cur = MyDB.query("goods", null, "(id = ?)", new String[] {Search}, null, null, null);
		// Only the first matching row is read into the form.
		if (cur.moveToFirst()) {
			edName.setText(cur.getString(cur.getColumnIndexOrThrow("name")));
			edPCen.setText(cur.getString(cur.getColumnIndexOrThrow("pcen")));
			edNormZCen.setText(cur.getString(cur.getColumnIndexOrThrow("norm_zcen")));
		} else { //Не нашли такой код создаем пустой
			edName.setText("");
		}
		cur.close();
	}


	private void saveGood () {
		ContentValues cv;

		cv = new ContentValues();
		cv.put("name", edName.getText().toString());
		// upname keeps an upper-case copy of the name; the goods list filters and sorts on it, so
		// it has to be rewritten whenever name changes.
		cv.put("upname", edName.getText().toString().toUpperCase());
		cv.put("pcen", edPCen.getText().toString());
		cv.put("norm_zcen", edNormZCen.getText().toString());
		if (selID != -1) {

			String Search = selID.toString();
			MyDB.update("goods", cv, "(id = ?)", new String[] {Search});
		} else {
			// New rows get empty strings for the columns this form does not edit.
			cv.put("pack", "");
			cv.put("code", "");
			cv.put("prim", "");
			cv.put("barcode", "");
			MyDB.insert("goods", null, cv);
		}
	}

	private class InfoBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			switch (view.getId()) {
				// Returning true tells the adapter this view has been filled here; false lets it
				// bind the column in its default way.
				case R.id.textOstKol:
					((TextView) view).setText(ComMod.fCount.format(cursor.getDouble(cursor.getColumnIndexOrThrow("ost_kol"))));
					return true;
				case R.id.textOstZCen:
					((TextView) view).setText(ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("zcen"))));
					return true;
				// Stock value is price times quantity: zcen 2.5 and ost_kol 4 give 10.0, formatted
				// with the sum format.
				case R.id.textOstZSum:
					((TextView) view).setText(ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("zcen")) *
							cursor.getDouble(cursor.getColumnIndexOrThrow("ost_kol"))));
					return true;
				default :
					return false;
			}
		}
	}

	// закрываем БД вместе с экраном
	@Override
	protected void onDestroy() {
		// Closed when the screen is destroyed; MyDB cannot be used after this.
		MyDBHelper.close();
		super.onDestroy();
	}
}
