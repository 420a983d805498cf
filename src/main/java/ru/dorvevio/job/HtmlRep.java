/*
 * Shows an HTML report file in a WebView and lets the user save, mail, share or print it. The
 * report path and display name arrive as Intent extras in onCreate, which copies the report into
 * the app's private outbox before loading it. The button listeners then work from repFile, the
 * outbox copy, or a copy in external app storage. Saving goes through the system document picker
 * and finishes in onActivityResult. Links inside the report are routed by MyWebViewClient: some
 * open document screens and the rest load in place.
 */
package ru.dorvevio.job;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity holding one report; repFile must be set from the launching Intent before any button
 * handler runs, since they all read it.
 */
public final class HtmlRep extends AppCompatActivity {
    private WebView mWebView;
    private final ComMod comMod = new ComMod();
    /**
     * Absolute path of the source report, taken from the "repFile" extra; every copy is made from
     * this file.
     */
    private String repFile;
    /**
     * Path of the external-storage copy made by copyFileExt when mailing; empty when that copy
     * failed.
     */
    private String repFileOut;
    /**
     * Path of the copy in the private outbox folder, made once in onCreate; sendDoc attaches this
     * file.
     */
    private String repFileOutBox;
    /**
     * Base name for every copy, the save dialog title and the print job, so "report1" gives
     * "report1.html" and "report1.pdf".
     */
    private String repFileUserName = "";
    /**
     * Document Uri picked in the save dialog; cleared before each save and set again in
     * onActivityResult.
     */
    private Uri linkSave = null;

    final int REQUEST_CODE_SEND = 10;       // для активити отправки почты
    final int REQUEST_SD = 50;          // разрешение на доступ к Sd
    final int REQUEST_SAVE = 90;       // для активити сохранения документа в пользовательскую папку
    final int REQUEST_CODE_VIDEO = 2;       // для активити отображения номенклатуры и видов оплаты


    /**
     * Метод создания активити.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("REP", "start 000");
        super.onCreate(savedInstanceState);

        Log.i("REP", "start 00");

        setContentView(R.layout.html_rep);
        Log.i("REP", "start 0");


                // получаем веб-вью и кнопки
        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);                // доступ к локальным файлам
        mWebView.setWebViewClient(new MyWebViewClient());

        Button butPrev = (Button)findViewById(R.id.butPrev);
        Button butSave = (Button)findViewById(R.id.butSave);
        Button butSend = (Button)findViewById(R.id.butSend);
        Button butSendDoc = (Button)findViewById(R.id.butSendDoc);
        Button butPrintToPrinter = (Button)findViewById(R.id.butPrintToPrinter);

        butPrev.setOnClickListener(listPrev);
        butSave.setOnClickListener(listSave);
        butSend.setOnClickListener(listSend);
        butSendDoc.setOnClickListener(listSendDoc);
        butPrintToPrinter.setOnClickListener(listPrintToPrinter);

        // The banner is loaded only when comMod.testYandexAd() returns true; otherwise the view is
        // hidden so it takes no layout space.
        if (comMod.testYandexAd()) {

            final BannerAdView mainScreenFooterBanner;
            mainScreenFooterBanner = (BannerAdView)findViewById(R.id.banner_view_tov_yandex);
            mainScreenFooterBanner.setAdUnitId("YANDEX_AD_UNIT_ID");
            // устанавливаем размер рекламы
            mainScreenFooterBanner.setAdSize(BannerAdSize.fixedSize(this, 320, 50));
            // формируем запрос рекламы
            final AdRequest adRequest = new AdRequest.Builder().build();
            // выходим в сеть за рекламой
            mainScreenFooterBanner.loadAd(adRequest);
        }   else {
            final BannerAdView mainScreenFooterBanner;
            mainScreenFooterBanner = (BannerAdView)findViewById(R.id.banner_view_tov_yandex);
            mainScreenFooterBanner.setVisibility(View.GONE);
        }



        // The extras must be read before copyFileToOutBox, which builds its source and target
        // paths from them.
        Intent intent = getIntent();
        repFile = intent.getStringExtra("repFile");
        repFileUserName = intent.getStringExtra("repFileUserName");

        //реинициализируем файл отчета, сохраняя его в папке программы
        repFileOutBox = copyFileToOutBox();

        // показываем отчет
        mWebView.loadUrl("file:///" + repFile);
    }



    /**
     * Метод resume активити
     */
    protected void onResume() {
        super.onResume();
    }

    // тест и/или запрос на разрешение записи/чтения в SD
    private void testPermission(){
        // Asks for both storage permissions if either one is missing. The request is asynchronous,
        // so callers continue at once without waiting for the answer.
        if ( (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            // выводим запросы
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_SD );

        };
    }

    // отправка почтой
    private void runSendMail(){
        // Hands the mail screen both copies: repFileOut from external storage and repFileOutBox
        // from the private outbox.
        Intent intent = new Intent().setClass(this, SendMail.class);
        intent.putExtra("repName",repFileUserName);
        intent.putExtra("repFile",repFileOut);
        // Отправка почты из реинициализированного файла
        intent.putExtra("repFileOutBox",repFileOutBox);
        startActivityForResult(intent, REQUEST_CODE_SEND);
    }

    /**
     * Copies the report to <external files dir>/Report/<name>.html and returns that path. For name
     * "report1" the result ends in "/Report/report1.html", and each call overwrites it. It returns
     * "" when storage is not mounted or the copy throws.
     */
    private String copyFileExt(){
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                File f= new File(getExternalFilesDir(null)+ "/Report/");
                if (!f.exists())
                    f.mkdirs();

                copyFile(repFile,f + "/" + repFileUserName + ".html");
                Toast toast =Toast.makeText(HtmlRep.this, getString(R.string.stMes05), Toast.LENGTH_LONG);
                toast.show();
                return f + "/" + repFileUserName + ".html";
            } else {
                Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
                return "";
            }
        }
        catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }
    }


    /**
     * Same as copyFileExt, but the pattern "_dd-MM-yyyy_HH_mm_ss" adds a timestamp to the name.
     * Copies made in different seconds therefore get separate files instead of overwriting each
     * other.
     */
    private String copyFileExtPlus(){
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                File f= new File(getExternalFilesDir(null)+ "/Report/");
                if (!f.exists())
                    f.mkdirs();

                Calendar now = Calendar.getInstance();
                @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("_dd-MM-yyyy_HH_mm_ss");
                Date date = now.getTime();
                String dateString = formatter.format(date);
                Log.i("Rep ", dateString);

                copyFile(repFile,f + "/" + repFileUserName + dateString + ".html");
                Toast toast =Toast.makeText(HtmlRep.this, getString(R.string.stMes05), Toast.LENGTH_LONG);
                toast.show();
                return f + "/" + repFileUserName + dateString + ".html";
            } else {
                Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
                return "";
            }
        }
        catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }


    }

    /**
     * Streams bytes in 8192-byte chunks until read returns -1. A 20000-byte file is written as
     * 8192, 8192 and then 3616 bytes. Both streams are closed even on error, and the IOException
     * goes up to the caller.
     */
    private void copyFile(String from_path,String to_path) throws IOException {
        int byteRead;
        try (InputStream inFs = new FileInputStream(from_path);
             OutputStream fs = new FileOutputStream(to_path)) {
            byte[] buffer = new byte[8192];
            // Testing > 0 instead of != -1 is enough here, because a blocking file read returns at
            // least one byte before the end of the file.
            while ((byteRead = inFs.read(buffer)) > 0)
            {
                fs.write(buffer, 0, byteRead);
                Log.i("REP",Integer.toString(byteRead));
            }

            fs.flush();
        }
    }

    // переносим файл отчет в выходной ящик программы
    private String copyFileToOutBox(){
        try {

            File f= new File(getFilesDir() + "/outbox/");
            if (!f.exists())
                f.mkdirs();

            copyFile(repFile,f + "/" + repFileUserName + ".html");
            Toast toast =Toast.makeText(HtmlRep.this, getString(R.string.stMes05), Toast.LENGTH_LONG);
            toast.show();
            return f + "/" + repFileUserName + ".html";
        }
        catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }


    }

    // закрытие активити
    private final android.view.View.OnClickListener listPrev = new android.view.View.OnClickListener(){
        public void onClick(View v) {

            // Closes the viewer and returns to the calling screen; no result is set.
            finish();                   // обычное закрытие текущей активити


        }
    };

    // запуск сохранения в пользовательском пространстве
    private final android.view.View.OnClickListener listSave = new android.view.View.OnClickListener(){

        @Override
        public void onClick(View v){

            // Opens the system create-document dialog; the actual write happens later in
            // onActivityResult.
            saveDoc();

        }
    };

    // отправка почтой
    private final android.view.View.OnClickListener listSend = new android.view.View.OnClickListener() {
        public void onClick(View v) {

            // Permission is requested before the external copy, but because the request does not
            // block, the copy may run before the user answers.
            testPermission();

            // копируем отчет во внешнюю папку
            repFileOut = copyFileExt();

            // The mail screen starts whenever repFile is non-empty, regardless of whether
            // copyFileExt returned a path or "".
            if  (!repFile.equalsIgnoreCase(""))
            {
                // если файл отчета задан, то запускаем письмо во внешний мир
                runSendMail();

            }


        }
    };

    // printToPrinter
    private final android.view.View.OnClickListener listPrintToPrinter = new android.view.View.OnClickListener() {
        public void onClick(View v) {

            // с помощью системы
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // The adapter renders the page currently loaded in the WebView, not the file on disk.
            // "<name>.pdf" is the document name offered to print services.
            PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(repFileUserName + ".pdf");
            // The job name is the app name followed by the report name. Defaults ask for A4,
            // 300x300 dpi, colour and no margins; the print dialog can still change them.
            printManager.print(getString(R.string.app_name) + repFileUserName, printAdapter, new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());

        }
    };


    // отправка любым приложением
    private final android.view.View.OnClickListener listSendDoc = new android.view.View.OnClickListener() {
        public void onClick(View v) {

            sendDoc();

        }
    };


    /**
     * Shares the outbox copy with any app that accepts text/html through a chooser.
     */
    private void sendDoc(){
        Log.i("SendFile","Start");

        testPermission();     // тест прав на отправку файла

        Log.i("SendFile",repFileOutBox);
        // если файл отчета задан
        if  (!repFile.equalsIgnoreCase("")){

            //отправка всем
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/html");
            // задаем временное разрешение на чтение
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If the outbox file is missing, a message is shown but the chooser still opens,
            // without an attachment.
            if(repFileOutBox != null)
            {
                File fileAttatch = new File(repFileOutBox);
                if(fileAttatch.exists())
                {
                    // The FileProvider authority is the package name, so the manifest's provider
                    // must be declared with that same authority.
                    Uri uri = FileProvider.getUriForFile(this, getPackageName(), fileAttatch);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else
                    Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            };
            startActivity(Intent.createChooser(sendIntent,getString(R.string.stLabRep30_1)));
        }

    }

    // переклюсчение результатов подактивити.
    public void onActivityResult(int requestCode, int resultCode, Intent intent)	{

        // Only successful results are handled here. A cancelled save dialog, or any request code
        // other than REQUEST_SAVE, goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case (REQUEST_SAVE):
                    if (intent != null) {
                        linkSave = intent.getData();
                        // Keeps read and write access to the chosen document after this activity
                        // ends.
                        getContentResolver().takePersistableUriPermission(linkSave, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Log.i("Excel Uri: ", linkSave.toString());
                        Log.i("Excel Uri: ", linkSave.getEncodedPath());

                        try{
                            // Writes the original report, not the outbox copy, into the chosen
                            // document. Any failure is logged and reported with stMes07.
                            copyFileUri(repFile,linkSave);
                        } catch (Exception e){
                            Log.i("Excel Uri: ", String.valueOf(e.getMessage()));
                            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Clearing linkSave first means a cancelled dialog leaves no stale Uri from an earlier save.
     */
    private void saveDoc(){

        linkSave = null;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/html");
        // Suggests "<name>.html" as the file name; the user may change it in the dialog.
        intent.putExtra(Intent.EXTRA_TITLE, repFileUserName + ".html");
        startActivityForResult(intent, REQUEST_SAVE);
    }

    // сохраняет файл в указанный Uri
    private void copyFileUri(String from_path,Uri to_path) throws IOException {
        // Writes through a file descriptor opened in "w" mode from the content resolver. The
        // resources are closed in reverse order: output stream, descriptor, then input stream.
        int byteRead;
        try (InputStream inFs = new FileInputStream(from_path);

             ParcelFileDescriptor pfd = this.getContentResolver().
                     openFileDescriptor(to_path, "w");

             OutputStream fs = new FileOutputStream(pfd.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            while ((byteRead = inFs.read(buffer)) > 0)
            {
                fs.write(buffer, 0, byteRead);
                Log.i("REP",Integer.toString(byteRead));
            }

            fs.flush();
        }
    }


    /**
     * WebViewClient subclass: http links to documents open the document activities,
     * all other links are loaded in the existing WebView
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url != null) && (url.startsWith("http://"))) {
                String[] strings = url.split("/");
                if (strings.length == 4 && strings[2].equalsIgnoreCase("nkl")) {
                    Long id = Long.parseLong(strings[3]);

                    // Opens the nomenclature screen for that id, with modeInd 1.
                    Intent i = new Intent().setClass(HtmlRep.this, DocNkl.class);
                    i.putExtra("SelID",id);         // вставка параметров
                    i.putExtra("modeInd", 1L);
                    startActivityForResult(i, REQUEST_CODE_VIDEO);

                }
                if (strings.length == 4 && strings[2].equalsIgnoreCase("money")) {
                    Long id = Long.parseLong(strings[3]);

                    // A "money" host opens the payment document screen the same way.
                    Intent i = new Intent().setClass(HtmlRep.this, DocPay.class);
                    i.putExtra("SelID",id);         // вставка параметров
                    i.putExtra("modeInd", 1L);
                    startActivityForResult(i, REQUEST_CODE_VIDEO);

                }
                // Every http link is consumed here, so one that matches neither pattern does
                // nothing.
                return true;
            } else {
                // Non-http links, such as file URLs, load in this same WebView; returning true
                // means the WebView does not load them a second time.
                view.loadUrl(url);

                return true;
            }

        }
    }
}
