/*
 * Handles activation by code. One button opens an external purchase page in a browser, and another
 * opens a numeric-input dialog whose text goes to activProg. activProg checks the code with
 * isValid; on success it hands the code to comMod and stores comMod's org id and the current day
 * in the "options" preferences. activStatus picks the activated or not-activated label from
 * whether comMod's org id is empty. It runs on every resume and after each attempt.
 */
package ru.dorvevio.job;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Billing extends AppCompatActivity {
    // State shared by activProg and activStatus; the status label reflects whatever org id this
    // instance holds.
    private final ComMod comMod = new ComMod();

    static final String SKU_PROF = "prof_ver";
    static final int RC_REQUEST = 10001;


    @SuppressWarnings("UnnecessaryInterfaceModifier")
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        setTitle((getString(R.string.stLabActiv)));
        ((Button) findViewById(R.id.butAllSoft)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.butAllSoft)).setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://allsoft.ru/basket_add.php?price_group_id=4660672"));
            startActivity(browserIntent);
        });
        ((Button) findViewById(R.id.butCode)).setOnClickListener(v -> runActivCode());
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label each time the screen returns to the foreground, not only when it is
        // created.
        activStatus();
    }
    @SuppressLint("SimpleDateFormat")
    private void activProg(String keyID){
        if (isValid(keyID)){
            comMod.setOrgID(keyID);
            String formatDate="yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatDate);
            Calendar calendar= Calendar.getInstance();
            SharedPreferences.Editor prefUserEdit =
                    getSharedPreferences("options", MODE_PRIVATE).edit();
            prefUserEdit.putString("orgid",comMod.getOrgID());
            // Records the activation day as year-month-day in the device's default time zone.
            prefUserEdit.putString("activdate",simpleDateFormat.format(calendar.getTime()));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefUserEdit.apply();
            Toast.makeText(getApplicationContext(), getString(R.string.stLab29),
                    Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(getApplicationContext(), getString(R.string.stMes21),
                Toast.LENGTH_LONG).show();

        // Runs after both success and failure, so the label always matches comMod's current org
        // id.
        activStatus();
    }
    private void activStatus() {
        TextView textInfo = findViewById(R.id.textLInfo);

        if(comMod.getOrgID().equalsIgnoreCase("")){

            textInfo.setText(getString(R.string.stLab28)+"\n");
        }
        else {
            textInfo.setText(getString(R.string.stLab29) + "\n");

        }
    }
    @SuppressLint("DefaultLocale")
    private Boolean isValid(String key){
        Integer kl=key.length();
        Log.i("key 0", kl.toString());
        // A code must have at least five characters: one or more leading digits followed by
        // exactly four check digits.
        if(kl>4){
            Double kd,kd1;
            Long kl1,kl2;
            String keyV,keyK;
            keyV=key.substring(0,kl-4);
            keyK=key.substring(kl-4,kl);
            kd=Double.parseDouble(keyV);

            // the last four digits are derived from the sine of the leading part
            kd1=Math.abs(Math.sin(kd))*10000;
            // Shifts the leading number four decimal places left; for key 12345678, keyV is 1234
            // and kl1 is 12340000.
            kl1=(long)(10000)*kd.longValue();
            // Adds floor(|sin(1234)| * 10000), with 1234 taken as radians, which always falls
            // between 0 and 9999. The sum keeps the leading part and fills the last four digits,
            // and the addition supplies any zero padding.
            kl2=kl1+kd1.longValue();
            // The rebuilt number must equal the typed text exactly, so a code with a leading zero
            // fails because Long.toString drops that zero.
            return kl2.toString().equalsIgnoreCase(key);
        }
        else return false;
    }
    private void runActivCode(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stACode));
        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton(getString(R.string.stRepRun), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                // Passes the raw text on; activProg does all validation and feedback.
                activProg(m_Text);

            }
        });
        builder.setNegativeButton(getString(R.string.stCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
