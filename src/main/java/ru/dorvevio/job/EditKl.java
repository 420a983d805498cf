/*
 * Edits one row of the klients table. onCreate reads "SelID" (-1 for new) and "accountType"
 * (default 1) from the intent, titles the screen for types 2 and 10, and loadKl fills the name and
 * note fields. Save calls saveKl, which updates the row by id or inserts a new one tagged with the
 * account type, then returns RESULT_OK. Cancel returns RESULT_CANCELED without writing.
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

import androidx.appcompat.app.AppCompatActivity;

public class EditKl extends AppCompatActivity {
	private EditText edName, edPrim;

	private DBHelper MyDBHelper;  
	private SQLiteDatabase MyDB;

	private Integer selID = -1;
	/**
	 * Written to type_kl only when a row is inserted; an update leaves the stored type unchanged.
	 */
	private Integer accountType = 1;
	private final ComMod comMod = new ComMod();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_kl);

		edName = (EditText) findViewById(R.id.editNameKl);
		edPrim = (EditText) findViewById(R.id.editPrimKl);
		Button butCancel = (Button) findViewById(R.id.labFind);
		Button butSave = (Button) findViewById(R.id.butSave);
		
		butSave.setOnClickListener(listSave);
		butCancel.setOnClickListener(listCancel);

		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper.getWritableDatabase();

		Intent Startintent = getIntent();
		selID = Startintent.getIntExtra("SelID",-1);
		accountType = Startintent.getIntExtra("accountType", 1);
		if (accountType==2) {
			setTitle(getString(R.string.stLab33));
		}
		if (accountType==10) {
			setTitle(getString(R.string.stLab54));
		}

		//Заполнить форму
		loadKl();
		//Сместить курсор в поле наименования
		edName.requestFocus();
	}

	// уловитель нажатия кнопки ОК для записи данных
	private final View.OnClickListener listSave = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			//Сохранить данные по клиенту
			saveKl();


			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	//Нажали отмена
	private final View.OnClickListener listCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	private void loadKl () {
		//Загрузка данных по позиции справочника клиенты/поставщики Создание или корректировка
		Cursor cur;
		String Search = selID.toString();
		// Any id with no row, including -1, falls into the else branch and clears both fields.
		cur = MyDB.query("klients", null, "(id = ?)", new String[] {Search}, null, null, null);
		if (cur.moveToFirst()) {
			edName.setText(cur.getString(cur.getColumnIndexOrThrow("name")));
			edPrim.setText(cur.getString(cur.getColumnIndexOrThrow("prim")));
		} else { //Не нашли такой код создаем пустой
			edName.setText("");
			edPrim.setText("");
		}
		cur.close();
	}


	private void saveKl () {
		ContentValues cv;

		cv = new ContentValues();
		cv.put("name", edName.getText().toString());
		// Upper-case copy of the name stored next to it, as is done for goods.
		cv.put("upname", edName.getText().toString().toUpperCase());
		cv.put("prim", edPrim.getText().toString());
		if (selID != -1) {
			//Обновить запись в справочнике
			String Search = selID.toString();
			int rwu = MyDB.update("klients", cv, "(id = ?)", new String[] {Search});
			// update returns the number of changed rows, so 0 means the row is absent. Only id
			// -100 is then inserted, with that explicit id and the current type. Any other missing
			// id is left unsaved.
			if ((rwu==0)&&(selID.equals(-100))){
				//Добавить запись по умолчанию, если она отсутствует
				cv.put("type_kl", accountType);
				cv.put("id", selID);

				MyDB.insert("klients", null, cv);
			}
		} else {
			//Создаем новую запись в справочнике с типом счета
			cv.put("type_kl", accountType);

			// No id is put, so the database assigns one.
			MyDB.insert("klients", null, cv);
		}
	}

	// закрываем БД вместе с экраном
	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}
}
