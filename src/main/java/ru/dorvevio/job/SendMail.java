/*
 * Shows a form for emailing a report and hands the mail to whichever app the user picks. onCreate
 * reads the report name and attachment path from the launching intent and prefills the subject and
 * body with a label plus the report name. Tapping the button builds a send intent from the three
 * fields and attaches the file through a content URI if it exists. It then opens the app chooser
 * and closes the form.
 */
package ru.dorvevio.job;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class SendMail extends AppCompatActivity {
    private ComMod		comMod = new ComMod();
    private String		repName;
    private String		repFile;
    private String		repFileOut;
    /**
     * Path of the file to attach; stays null when the caller passes no such extra, and then the
     * mail goes without an attachment.
     */
    private String		repFileOutBox;

    private EditText	address;
    private EditText	subject;
    private EditText	emailtext;

    // ============ СОЗДАНИЕ
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_mail);

        address    = findViewById(R.id.editMail);
        subject    = findViewById(R.id.editMailSub);
        emailtext  = findViewById(R.id.editMailText);

        Button butRun = findViewById(R.id.butRun);
        butRun.setOnClickListener(listSend);
        //	------------- Принимаем параметры
        Intent i = getIntent();
        // A missing extra yields null here, so the prefilled text would end in "null".
        repName = i.getStringExtra("repName");
        repFile = i.getStringExtra("repFile");
        repFileOut = repFile;
        repFileOutBox = i.getStringExtra("repFileOutBox");

        Log.i("REP M", "repName " + repName);
        Log.i("REP M", "repFile " + repFile);
        Log.i("REP M", "repFileOut " + repFileOut);
        Log.i("REP M", "repFileOutBox " + repFileOutBox);

        subject.setText(getString(R.string.stLabRep29)+" : "+repName);
        emailtext.setText(getString(R.string.stLabRep29)+" : "+repName);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    //============ Слушатель "Запуск"
    private  View.OnClickListener listSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
    		/* В сигнал передаем команду
			 * 	 			*/
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            // Lets the receiving app read the attachment's content URI, which it could not open
            // otherwise.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Это нужно чтоб на чтение разрешить
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address.getText().toString()});

            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.getText().toString());
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailtext.getText().toString());
            if(repFileOutBox != null){

                File fileZip = new File(repFileOutBox);
                if(fileZip.exists()) {
                    // The authority must match a FileProvider declared for the app, and the file
                    // must lie in one of its configured paths, or this call throws.
                    Uri uri               = FileProvider.getUriForFile(SendMail.this, "ru.dorvevio.job", fileZip);
                    Log.i("EMail ","" + uri.toString());
                    sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                }else{
                    // Only warns; the chooser below still opens, sending the mail without the
                    // file.
                    Toast.makeText(SendMail.this, getString(R.string.stMes23), Toast.LENGTH_LONG).show();
                }
            }
            startActivity(Intent.createChooser(sendIntent, getString(R.string.stLabRep30)));
            // Closes the form once the chooser is shown, so the user does not return to it.
            finish();
        }
    };
} ///END ------------------
