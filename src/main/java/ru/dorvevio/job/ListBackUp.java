/*
 * Lists the names of ".db" files in a backup folder and returns the tapped name to the caller as
 * "selFileName". The "flagInt" launch extra chooses the folder: 1 uses ComMod.getDirBackUpDB(),
 * and other values use a Backup subfolder of the app's external files directory when storage is
 * mounted. onCreate builds the list once through loadB, which fills a SimpleAdapter with one map
 * per file.
 */
package ru.dorvevio.job;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

//Список файлов резервных копий
public final class ListBackUp extends AppCompatActivity {
    //Список файлов
    private ListView listB;
    /**
     * A value of 1 selects the ComMod backup folder; any other value selects the external Backup
     * folder.
     */
    private Integer flagInt = 1;

    //***********************************************************************************************
    //         Обработка строки
    //***********************************************************************************************
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each item is a map built in loadB, so its "Name" key holds the bare file name
            // without the folder path.
            String strFN = (String) ((HashMap<String, Object>)parent.getItemAtPosition(position)).get("Name");
            // Вернуть нужно данные
            Intent intent = new Intent();
            intent.putExtra("selFileName", strFN);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    //==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_backup);
        setTitle(getString(R.string.stLab10));
        // Defaults to 1 when the extras bundle lacks "flagInt".
        flagInt = getIntent().getExtras().getInt("flagInt", 1);
        listB   = (ListView) findViewById(R.id.listFiles);
        //Список
        loadB();
        listB.requestFocus();
    }

    //==============================================================================================

    private void loadB() {
        ArrayList<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();
        File tmpD;
        String tmpS = "";
        HashMap<String, Object> hm;
        if (flagInt == 1) {
            tmpD = new File(ComMod.getDirBackUpDB());
        } else {
            // SD-карта
            String state = Environment.getExternalStorageState();
            if(state.equals( Environment.MEDIA_MOUNTED)) {
                tmpD = this.getExternalFilesDir(null);
                tmpS = tmpD + "/Backup";
                tmpD = new File(tmpS);
             }else{
                // An empty path is not a directory, so when external storage is not mounted the
                // list stays empty.
                tmpD = new File("");
            }
        }
        // Все файлы
        if (tmpD.isDirectory()){
            // listFiles can return null, for example on an I/O error, which is checked next. Only
            // names ending in ".db" are added.
            File files[] = tmpD.listFiles();
            if (files !=null) {
                for (File f : files) {
                    if (f.exists()) {
                        if (f.getName().endsWith(".db")) {
                            hm = new HashMap<String, Object>();
                            // имя файла в столбец Name
                            hm.put("Name", f.getName());
                            al.add(hm);
                        }
                    }
                }
            }
        }
        // определяем массив имен атрибутов(загловки столбцов), чьи значения будут
        // выводиться в ListView
        String[] from = new String[] { "Name"};
        // массив ID ресурсов TextView
        int[] to = new int[] { R.id.textNameFile };
        // Each map's "Name" value goes into textNameFile of the name_row layout.
        SimpleAdapter tmpAdapter = new SimpleAdapter(this, al, R.layout.name_row, from, to);
        listB.setAdapter(tmpAdapter);
        listB.setOnItemClickListener(itemClickListener);
    }
}
