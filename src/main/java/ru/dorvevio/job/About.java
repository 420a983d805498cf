/*
 * Shows an about screen whose text joins the app label, a version string and the installed
 * package's version name, plus fixed contact lines. It also offers a button that opens the app's
 * store listing. onCreate fills the text view once, takes the version from getVersionName, and
 * attaches the shared click listener.
 */
package ru.dorvevio.job;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class About extends AppCompatActivity {


    @Override public void onCreate(Bundle savedInstanceState) {
        Log.i("about_test ", "1-1");
        super.onCreate(savedInstanceState);
        Log.i("about_test ", "1-2");
        setContentView(R.layout.about);
        Log.i("about_test ", "1-3");
        TextView textInfo = findViewById(R.id.textAbout);
        Log.i("about_test ", "1-4");
        CharSequence text = getString(R.string.app_label) + " " + getString(R.string.ver_string) +"\n"+
                getString(R.string.stVer)+ " " + getVersionName()+"\n"+"Copyright 2019,2024 Ivan Petrov\n" +
                "E-mail: author@mail.example\n";
        Log.i("about_test ", "2");
        textInfo.setText(text);
        Log.i("about_test ", "3");

        Button butNewVer=findViewById(R.id.butNewVer);
        butNewVer.setOnClickListener(listNew);


    }
    @SuppressWarnings({"deprecation"})
    private String getVersionName() {
        String versionName = "";
        try {
            // Asks the package manager about this app's own package; flags 0 request only the
            // basic info, which includes versionName.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception ignored) {
        }
        // Any lookup failure returns the empty string, so the about text then shows the version
        // label with nothing after it.
        return versionName;
    }

    private final View.OnClickListener listNew = new View.OnClickListener() {
        public void onClick(View v) {
            // A store-scheme view intent keyed on this app's package id; the activity finishes
            // right after launching it, so pressing back does not return here.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.dorvevio.job"));
            startActivity(browserIntent);
            finish();


        }
    };
}
