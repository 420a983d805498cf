/*
 * Main menu screen of the app, which also backs up and restores the database. onCreate reads the
 * organisation ID and the first-launch timestamp from the "options" preferences, points the static
 * DBHelper.DB_NAME at the first database, and starts the banner, interstitial and analytics
 * services. onResume uses that ID and ComMod's demo-day delta to decide whether ads and the
 * activation button show, logs two status events, and shows or hides the permission button. Button
 * clicks open other screens or the report and service list dialogs. The service dialog drives the
 * backup block: it copies the live database file to or from dated backup files, or through the
 * system document picker, with results arriving in onActivityResult.
 */
package ru.dorvevio.job;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SBJob extends AppCompatActivity {

    /**
     * Instance state used here is the organisation ID, the database index and the database
     * version. Static members of ComMod (initDat, localDirDB, the backup folders, the demo delta)
     * are shared with other screens.
     */
    private final ComMod comMod = new ComMod();
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Dialog IDs passed to showDialog from butOnClick; onCreateDialog switches on the same values
     * to build the matching list.
     */
    private final int IDD_LIST_REP = 3;
    private final int IDD_LIST_SERV = 4;
    private AlertDialog.Builder aDial;
    private Button butActivProg;
    private Button butRequestPermission;
    /**
     * Holds the backup file name returned by ListBackUp, so the confirmation dialog's click
     * listener can still read it after onActivityResult has returned.
     */
    private String replaceGlobal;
    /**
     * Stays null until the asynchronous load callback delivers an ad, and is reset to null when
     * loading fails; butOnClick shows it only when it is non-null.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Request codes for startActivityForResult; onActivityResult compares requestCode against them
     * to tell which started activity is returning.
     */
    final int REQUEST_CODE_SELECT_1 = 21;
    final int REQUEST_CODE_SELECT_2 = 22;
    final int REQUEST_CODE_SELECT_3 = 23;
    final int REQUEST_CODE_DRIVE_1 = 31;

    /**
     * REQUEST_SD tags the storage permission request; REQUEST_SAVE and REQUEST_LOAD tag the
     * create-document and open-document pickers.
     */
    final int REQUEST_SD = 50;
    final int REQUEST_SAVE = 70;
    final int REQUEST_LOAD = 71;

    /**
     * Set only in onResume: true when the app has no organisation ID and the demo delta has
     * reached demoDayCount. It gates the interstitial shown from the document list button.
     */
    private Boolean flagAdMob = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
        // An empty default means no organisation ID is stored; onResume treats the empty string as
        // the unactivated state.
        comMod.setOrgID (sp.getString("orgid", ""));
        long lastInitDate = sp.getLong("initdat", 0);
        // Zero is the "missing" marker, so the current time is stored only on the very first
        // launch and later launches keep the original timestamp.
        if (lastInitDate == 0) {
            Calendar calendar = Calendar.getInstance();
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("initdat", calendar.getTimeInMillis());
            editor.apply();
        }
        // The value is read again so initDat gets the stored stamp on both paths; apply() updates
        // the in-memory preferences at once, so the freshly written value is already visible here.
        ComMod.initDat.setTimeInMillis (sp.getLong("initdat", 0));
        setContentView (R.layout.activity_main);
        butActivProg = findViewById (R.id.butActivProg);
        butRequestPermission = findViewById (R.id.butRequestPermission);
        // устанавливаем индекс БД
        comMod.setIndDB(1);
        // Must run before any DBHelper use or file copy, because every backup and restore path in
        // this class builds its file name from the static DBHelper.DB_NAME.
        selectDB();

        // The initialization result is ignored; the banner and interstitial requests below are
        // issued straight away without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener () {
            @Override
            public void onInitializationComplete (InitializationStatus initializationStatus) {

            }
        });

        // One AdRequest is built and reused for both the banner and the interstitial load.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        // The load is asynchronous: mInterstitialAd is filled later by the callback, so it can
        // still be null when the user first taps a button.
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded (@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i("Ads", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad (@NonNull LoadAdError loadAdError) {
                        Log.i("Ads", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // баннер Яндекса
        if (comMod.testYandexAd ()) {
            // This banner is used only when comMod.testYandexAd() is true, with a fixed 320x100
            // size.
            BannerAdView mBannerAdView = findViewById (R.id.banner_view_home);
            mBannerAdView.setAdUnitId("R-M-0000000-0");
            mBannerAdView.setAdSize(BannerAdSize.fixedSize(this, 320, 100));
            mBannerAdView.loadAd(new com.yandex.mobile.ads.common.AdRequest.Builder().build());
        }
        else {
            // Otherwise the view is set to GONE so it takes no layout space at all, rather than
            // leaving an empty area.
            BannerAdView mBannerAdView = findViewById (R.id.banner_view_home);
            mBannerAdView.setVisibility (View.GONE);
        }
    } // End of onCreate

    /**
     * DB_NAME is a static field, so this choice affects every DBHelper and every file path built
     * later in this process, not just this activity.
     */
    private void selectDB () {
        // выбираем базу данных
        DBHelper.DB_NAME = DBHelper.DB_NAME_1;
    }

    @Override
    protected void onResume () {
        // Runs on every return to this screen, so ad and button visibility are recomputed after
        // the user finishes activation in Billing or answers the permission dialog.
        super.onResume();
        // Empty organisation ID means the program is not activated: the activation button is shown
        // and ads depend on the demo period.
        if (comMod.getOrgID ().equalsIgnoreCase ("")) {
            butActivProg.setVisibility (View.VISIBLE);
            // Math.abs makes a negative delta count by its size. A delta of -40 is treated like 40
            // when compared with demoDayCount.
            if (Math.abs (ComMod.getDeltaDemo ()) >= ComMod.demoDayCount) {
                mAdView.setVisibility(View.VISIBLE);
                flagAdMob = true;
            }
            else {
                mAdView.setVisibility(View.GONE);
                flagAdMob = false;
            }
        }
        else {
            // An activated program hides both the activation button and the banner, and never
            // shows the interstitial.
            butActivProg.setVisibility(View.GONE);
            mAdView.setVisibility(View.GONE);
            flagAdMob = false;
        }

        // количество месяцев использования, не более 12
        long ioDolg = ComMod.getDeltaDemo();
        // Integer division gives whole 30-day months: 75 days gives 2, and 400 days gives 13,
        // which the next line caps to 12. A negative delta truncates toward zero, so -45 gives -1,
        // and there is no lower cap.
        Long iDolg = ioDolg / 30;
        if (iDolg > 12) iDolg = 12L;
        // Отрабатываем подкатегорию
        String selCategory = "-";
        // The checks run in order and a later match overwrites an earlier one. A delta of 100
        // gives isAdSense, 150 gives isAdSense100, 250 gives isAdSense200 and 301 gives
        // isAdSense300. A value matching none of the ranges keeps "-".
        if (ComMod.getDeltaDemo () <= ComMod.demoDayCount) selCategory = "isDemo";
        if (ComMod.getDeltaDemo () > ComMod.demoDayCount && ComMod.getDeltaDemo () <=100) selCategory = "isAdSense";
        if (ComMod.getDeltaDemo () > 100 && ComMod.getDeltaDemo () <=200) selCategory = "isAdSense100";
        if (ComMod.getDeltaDemo () > 200 && ComMod.getDeltaDemo () <=300) selCategory = "isAdSense200";
        if (ComMod.getDeltaDemo () > 300) selCategory = "isAdSense300";

        // Устанавливаем ориентируемое значение
        Bundle params = new Bundle ();
        // First event: the usage category travels in LEVEL_NAME under the fixed item ID
        // "deltaPlus".
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "deltaPlus");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Статус");
        params.putString(FirebaseAnalytics.Param.LEVEL_NAME, selCategory);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        // Устанавливаем целевое значение
        Bundle params1 = new Bundle();
        // Second event: the capped month count is sent as a string in LEVEL under the item ID
        // "dayPlus".
        params1.putString(FirebaseAnalytics.Param.ITEM_ID, "dayPlus");
        params1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Количество месяцев");
        params1.putString(FirebaseAnalytics.Param.LEVEL, iDolg.toString());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params1);

        // Проверка, есть ли уже разрешение, проверяем есть ли разрешение на запись/чтение файлов в память
        if (ContextCompat.checkSelfPermission (this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Уже есть разрешение, все в порядке
            butRequestPermission.setVisibility(View.GONE);
        } else {
            // Разрешения еще нет, делаем кнопку кликабельной
            butRequestPermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the activity's managed-dialog mechanism: showDialog calls this once per id and reuses
     * the created dialog afterwards. Ids other than the two lists return null.
     */
    @Override
    protected AlertDialog onCreateDialog (int id) {
        switch (id) {
            case IDD_LIST_SERV :
                // Item positions map to the switch cases below, so the order of these four labels
                // must match cases 0–3.
                String[] choiceS = {getString(R.string.stLab20), getString(R.string.stLab21), getString(R.string.stLab22), getString(R.string.stLab23)};
                aDial = new AlertDialog.Builder(this);
                aDial.setTitle(getString(R.string.stLab25));
                aDial.setCancelable(true);
                // добавляем переключатели
                aDial.setItems(choiceS, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // Делаем копию только для внутренней БД
                                copyDataBaseInt ();
                                break;
                            case 1: // сохранение копии в выбранный файл
                                // testPermission only sends the request and returns without
                                // waiting for the user's answer, so the save picker opens straight
                                // after it.
                                testPermission ();
                                saveDoc();
                                break;
                            case 2: // замена внутренней БД из резервной копии
                                // flagInt 1 is passed to ListBackUp; its chosen name comes back as
                                // the "selFileName" extra under REQUEST_CODE_SELECT_1.
                                Intent mIntent1 = new Intent().setClass(getApplicationContext(), ListBackUp.class);
                                mIntent1.putExtra("flagInt", 1);
                                startActivityForResult(mIntent1, REQUEST_CODE_SELECT_1);
                                break;
                            case 3: // загрузка БД из выбранного файла
                                testPermission ();
                                selDoc ();
                                break;
                        }
                    }
                });
                return aDial.create();
            case IDD_LIST_REP:
                // Six labels map by position to cases 0–5 below, each of which starts one report
                // activity.
                String[] choiceR = {getString(R.string.stLabRep01_1), getString(R.string.stLabRep27_1),
                        getString(R.string.stLabRep19_1), getString(R.string.stLabRep34_1),
                        getString(R.string.stLabRep35_1),getString(R.string.stLabRep80)};
                aDial = new AlertDialog.Builder(this);
                aDial.setTitle(getString(R.string.stLab24));
                aDial.setCancelable(true);
                aDial.setItems(choiceR, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int item) {
                        switch (item) {
                            case 0 :
                                startActivity (new Intent().setClass(getApplicationContext(), RepMoveGood.class));
                                break;
                            case 1 :
                                startActivity (new Intent().setClass(getApplicationContext(), RepSaleSt.class));
                                break;
                            case 2 :
                                startActivity (new Intent().setClass(getApplicationContext(), RepSaleDynam.class));
                                break;
                            case 3 :
                                startActivity (new Intent().setClass(getApplicationContext(), RepDolg.class));
                                break;
                            case 4 :
                                startActivity (new Intent().setClass(getApplicationContext(), RepMoveKl.class));
                                break;
                            case 5:
                                // The last case, so no break is needed here.
                                startActivity (new Intent().setClass(getApplicationContext(), RepCost.class));
                        }

                    }
                });
                return aDial.create();

        }
        return null;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        AlertDialog.Builder builder;
        // Only successful results are handled here; cancelled or failed results are passed on to
        // the superclass.
        if (resultCode == Activity.RESULT_OK) {
            // если вернулось из файлового менеджера, то заменяем файл на диске
            if (requestCode == REQUEST_CODE_SELECT_1) {
                // The returned value is a bare file name; replaceDataBaseInt joins it with the
                // internal backup folder. When the extra is missing, nothing happens.
                replaceGlobal = data.getStringExtra ("selFileName");
                if (replaceGlobal != null) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle (getString (R.string.stLab22));
                    builder.setMessage (getString(R.string.stMes28));
                    // The dialog cannot be dismissed with Back, so the user must answer yes or no
                    // before the database file is overwritten.
                    builder.setCancelable (false);
                    builder.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            replaceDataBaseInt (replaceGlobal);
                            // After the live database file is overwritten, this screen is closed.
                            finish();
                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show ();
                }
            }
            // Same confirmation flow, but the file name is resolved against the external Backup
            // folder by replaceDataBaseExt.
            if (requestCode == REQUEST_CODE_SELECT_2) {
                replaceGlobal = data.getStringExtra ("selFileName");
                if (replaceGlobal != null) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle (getString (R.string.stLab23));
                    builder.setMessage (getString(R.string.stMes28));
                    builder.setCancelable (false);
                    builder.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            replaceDataBaseExt (replaceGlobal);
                            finish();
                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show ();
                }
            }
            // создаем файле на диске и работаем с ним
            if (requestCode == REQUEST_SAVE) {
                if (data != null) {
                    // Opening a writable connection and closing it at once leaves the database
                    // file present on disk before its raw bytes are copied to the chosen document.
                    DBHelper dbHelper = new DBHelper(this, comMod.getVerDB());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.close();
                    // URI документа
                    Uri uriDocument = data.getData ();
                    // устанавливаем разрешения URI Permissions для пользования
                    getContentResolver().takePersistableUriPermission(uriDocument, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Both the full URI and its encoded path are logged for tracing the picked
                    // document.
                    Log.i ("Excel Uri: ", uriDocument.toString ());
                    Log.i ("Excel Uri: ", uriDocument.getEncodedPath ());
                    // Any exception during the copy, not only IOException, ends in the failure
                    // toast stMes17; reaching the next line means the copy finished.
                    try {
                        // копируем файл
                        copyFileUri (ComMod.localDirDB+"/"+DBHelper.DB_NAME, uriDocument);
                        // если дошли до сюда то все нормально
                        Toast toast = Toast.makeText(SBJob.this, getString(R.string.stMes16), Toast.LENGTH_LONG);
                        toast.show ();
                    }
                    catch (Exception ex) {
                        Toast toast = Toast.makeText(SBJob.this, getString(R.string.stMes17), Toast.LENGTH_LONG);
                        toast.show();
                        Log.i ("Excel Uri: ", ex.getMessage());
                    }
                }
            }
            // загрузить БД
            if (requestCode == REQUEST_LOAD) {
                // A picker can return RESULT_OK without data, so the whole load step is skipped in
                // that case.
                if (data != null) {
                    // URI документа
                    Uri uriDocument = data.getData();
                    // устанавливаем разрешения URI Permissions для пользования
                    getContentResolver().takePersistableUriPermission(uriDocument, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.i("Excel Uri: ", uriDocument.toString());
                    Log.i("Excel Uri: ", uriDocument.getEncodedPath());
                    // имя документа: у провайдера документов оно не входит в URI
                    String docName = uriDocument.toString();
                    try (Cursor cursor = getContentResolver().query(uriDocument, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) docName = cursor.getString(0);
                    }
                    try {
                        // Only names ending in ".utdb", the extension saveDoc proposes, replace
                        // the database; any other file shows stLab51_1 and leaves the database
                        // untouched.
                        if (docName.endsWith (".utdb")) {
                            replaceDB(uriDocument);
                            Toast toast = Toast.makeText(SBJob.this, getString(R.string.stMes19), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            Toast toast = Toast.makeText(SBJob.this, getString(R.string.stLab51_1), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } catch (IOException ex) {
                        Toast toast = Toast.makeText(SBJob.this, getString(R.string.stMes20), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Обработчики нажатий кнопок
    public void butOnClick (View v) {
        // The layout calls this click handler, and it dispatches on the view id. Unknown ids fall
        // through and do nothing.
        switch (v.getId()) {
            case R.id.butActivProg:
                startActivity (new Intent().setClass(this, Billing.class));
                break;
            case R.id.butReport :
                this.showDialog (IDD_LIST_REP);
                break;
            case R.id.butServ :
                this.showDialog (IDD_LIST_SERV);
                break;
            case R.id.butListKl :
                Intent mIntent = new Intent().setClass(this, Klients.class);
                // Both list screens receive a "defAction" extra of 2. Klients also receives
                // accountType 1.
                mIntent.putExtra ("accountType", 1);
                mIntent.putExtra("defAction", 2);
                startActivity(mIntent);
                break;
            case R.id.butMyOrg :
                Intent mIntent1 = new Intent().setClass(this, EditKl.class);
                mIntent1.putExtra("SelID", -100);
                mIntent1.putExtra ("accountType", 10);
                startActivity(mIntent1);
                break;
            case R.id.butListNkl:
                // The document list is started first, and the interstitial is then shown only in
                // ad mode and only if an ad has been loaded.
                runListNkl ();
                if (flagAdMob && mInterstitialAd != null)
                    mInterstitialAd.show(this);
                break;
            case R.id.butListTov:
                Intent mIntent3 = new Intent().setClass(this, Goods.class);
                mIntent3.putExtra("defAction", 2);
                startActivity(mIntent3);
                break;
            case R.id.butListMM :
                startActivity (new Intent().setClass(this, ListPay.class));
                break;
            case R.id.butAbout:
                startActivity (new Intent().setClass(this, About.class));
                break;
            // The answer to this request arrives under REQUEST_SD; the button's visibility is
            // recomputed in onResume when the activity becomes visible again.
            case R.id.butRequestPermission:
                // Запрос разрешения на доступ к памяти
                ActivityCompat.requestPermissions (this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_SD);
                break;
        }
    }

    // проверка разрешения
    private void testPermission () {
        // Requests both permissions when either one is missing; if both are already granted, it
        // does nothing.
        if (ContextCompat.checkSelfPermission (this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions (this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_SD);
        }
    }

    // старт главного приложения(Работа с документамм)
    private void runListNkl () {
        startActivity (new Intent().setClass(this, ListNkl.class));
    }

    // Блок Резервное копирование
    // копирование базы в папку для хранения резервных копий
    private void copyDataBaseInt () {
        // Same open-and-close step as the save path, so the database file is present before it is
        // copied.
        DBHelper dbHelper = new DBHelper(this, comMod.getVerDB());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();
        try {
            // Получим текущую дату
            final Calendar c = Calendar.getInstance();
            @SuppressLint ("SimpleDateFormat") SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
            // The backup is named by day only ("dd-MM-yyyy.db"), so a second backup on the same
            // day truncates and overwrites the first.
            copyDataBase (ComMod.getDirBackUpDB () + "/" + date.format(c.getTime()) + ".db");
            Toast toast = Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG);
            toast.show();
        }
        catch (IOException e) {
            Toast toast = Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Копирование базы в папку облачных копий
    private String copyDataBaseCloud () {
        try {
            // Получим текущую дату
            final Calendar c = Calendar.getInstance();
            @SuppressLint ("SimpleDateFormat") SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
            // The name is the database index string, an underscore and the day, placed in the
            // cloud backup folder. The method returns that path on success and an empty string on
            // failure, after showing the matching toast.
            String out = ComMod.getDirBackUpCloudDB() + "/" + comMod.getStrIndDB() + "_" + date.format(c.getTime()) + ".db";
            copyDataBase (out);
            Toast toast = Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG);
            toast.show();
            return  out;
        }
        catch (IOException e) {
            Toast toast = Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG);
            toast.show();
            return "";
        }
    }

    // Копирование файла базы на внешнее хранилище
    private void copyDataBaseExt () {
        try {
            String state = Environment.getExternalStorageState();
            // If external storage is not mounted, stMes18 is shown and nothing is written.
            if (state.equals (Environment.MEDIA_MOUNTED)) {
                File root = getExternalFilesDir(null);
                // The app-specific external folder's Backup subfolder is created with mkdirs if it
                // does not exist yet.
                File file = new File (root + "/Backup");
                if (!file.exists()) file.mkdirs ();
                // Получим текущую дату
                final Calendar c = Calendar.getInstance();
                @SuppressLint ("SimpleDateFormat") SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
                copyDataBase (root+"/Backup/"+comMod.getStrIndDB()+"_"+date.format(c.getTime())+".db");
                Toast toast = Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Toast toast = Toast.makeText(this, getString(R.string.stMes18), Toast.LENGTH_LONG);
                toast.show();
            }
        }
        catch (IOException e) {
            Toast toast = Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Процедура копирования базы данных
    private void copyDataBase (String copyPath) throws IOException {
        // Copies the live database file to copyPath in 8 KB chunks. read returns -1 at end of
        // file, which stops the loop. Try-with-resources closes both streams even on failure, and
        // the IOException goes up to the caller's toast.
        String copyFilePath = ComMod.localDirDB + "/" + DBHelper.DB_NAME;
        try (InputStream myInput = new FileInputStream (copyFilePath);
             OutputStream myOutput = new FileOutputStream (copyPath)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = myInput.read (buffer))>0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush ();
        }
    }

    // Заменить внутреннюю базу информацией из резервной копии
    private void replaceDataBaseInt (String fName) {
        try {
            // fName is a name inside the internal backup folder, as returned by ListBackUp.
            replaceDataBase (ComMod.getDirBackUpDB() + "/" + fName);
            Toast toast = Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG);
            toast.show();
        }
        catch (IOException e) {
            Toast toast = Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // заменить базу данных во внешнем хранилище
    private void replaceDataBaseExt (String fName) {
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals (Environment.MEDIA_MOUNTED)) {
                File root = getExternalFilesDir(null);
                // The name is resolved inside the app-specific external Backup folder, the same
                // place copyDataBaseExt writes to.
                replaceDataBase (root + "/Backup/" + fName);
                Toast toast = Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Toast toast = Toast.makeText(this, getString(R.string.stMes18), Toast.LENGTH_LONG);
                toast.show();
            }
        }
        catch (IOException e) {
            Toast toast = Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Процедура замены базы данных
    private void replaceDataBase (String copyPath) throws IOException {
        // The reverse of copyDataBase: the backup at copyPath is streamed directly over the live
        // database file, which FileOutputStream truncates first.
        String copyFilePath = ComMod.localDirDB + "/" + DBHelper.DB_NAME;
        try (InputStream myInput = new FileInputStream (copyPath);
             OutputStream myOutput = new FileOutputStream (copyFilePath)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = myInput.read (buffer))>0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush ();
        }
    }
    // Конец блока резервного копирования

    // Сохранить документ в задаваемой папке
    private void saveDoc () {
        // Имя файла
        // Получим текущую дату
        final Calendar c = Calendar.getInstance();
        @SuppressLint ("SimpleDateFormat") SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        // Suggested name "Backup-UT-dd-MM-yyyy.utdb". The user can change it in the picker, but
        // the load path accepts only names ending in ".utdb".
        String fileName = "Backup-UT-" + date.format(c.getTime()) + ".utdb";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType ("application/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // The picker result returns under REQUEST_SAVE, and onActivityResult then copies the
        // database into the created document.
        startActivityForResult(intent, REQUEST_SAVE);
    }

    // копирование файла в документ по URI
    private void copyFileUri (String uriFND, Uri uriFILE) throws IOException {
        // The first argument is a plain file path read with FileInputStream. The target document
        // is opened in "w" mode through a file descriptor. Try-with-resources closes the resources
        // in reverse order: the output stream, then the descriptor, then the input.
        try (InputStream in = new FileInputStream (uriFND);
             ParcelFileDescriptor out = getContentResolver().openFileDescriptor(uriFILE, "w");
             OutputStream myOutput = new FileOutputStream (out.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read (buffer))>0) {
                myOutput.write(buffer, 0, length);
                // Each chunk's byte count is logged, so a large database produces one log line per
                // 8 KB chunk.
                Log.i ("REP", Integer.valueOf(length).toString ());
            }
            myOutput.flush ();
        }
    }

    // Выбор документа
    protected void selDoc () {
        // выбираем файл
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the choice to documents that the content resolver can open as a
        // stream, which replaceDB relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType ("application/*");
        // The chosen URI returns under REQUEST_LOAD, where its display name is checked before any
        // replacement.
        startActivityForResult(intent, REQUEST_LOAD);
    }

    // копирование базы через URI
    private void replaceDB (Uri inUri) throws IOException {
        // копия сначала пишется рядом, база заменяется только целой копией
        File tmpDB = new File(ComMod.localDirDB + "/" + DBHelper.DB_NAME + ".tmp");
        // If reading or writing fails here, the live database is still untouched. A leftover .tmp
        // file is simply truncated by the next attempt.
        try (InputStream myInput = getContentResolver().openInputStream (inUri);
             OutputStream myOutput = new FileOutputStream (tmpDB)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = myInput.read (buffer))>0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush ();
        }
        // Удаляем существующую базу
        SQLiteDatabase.deleteDatabase(new File(ComMod.localDirDB + "/" + DBHelper.DB_NAME));
        // The rename stays inside the same folder. If it fails, the IOException reaches the load
        // handler's stMes20 toast after the old database has already been deleted.
        if (!tmpDB.renameTo(new File(ComMod.localDirDB + "/" + DBHelper.DB_NAME))) throw new IOException("rename " + tmpDB);
    }
}
