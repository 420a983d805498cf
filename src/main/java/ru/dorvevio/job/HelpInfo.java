/*
 * Shows one help page: the "codeHelp" extra picks a raw resource, its bytes are read into a string
 * and shown as HTML in a text view, and the close button finishes the screen.
 */
package ru.dorvevio.job;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HelpInfo  extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_info);
		
		String text = "";

		Intent Startintent = getIntent();
		Integer codeHelp = Startintent.getIntExtra("codeHelp",0);

		TextView textHelp = (TextView) findViewById(R.id.textHelp);

		try {
			Resources res = getResources();
			InputStream in_s;
			// Codes 1 to 6 and 101 to 103 each open their own resource; any other code, including
			// the default 0, opens the fallback resource.
			switch (codeHelp) {
				case 1:
					in_s = res.openRawResource(R.raw.oper01);
					break;
				case 2:
					in_s = res.openRawResource(R.raw.oper02);
					break;
				case 3:
					in_s = res.openRawResource(R.raw.oper03);
					break;
				case 4:
					in_s = res.openRawResource(R.raw.oper04);
					break;
				case 5:
					in_s = res.openRawResource(R.raw.oper05);
					break;
				case 6:
					in_s = res.openRawResource(R.raw.oper06);
					break;
				case 101:
					in_s = res.openRawResource(R.raw.rep101);
					break;
				case 102:
					in_s = res.openRawResource(R.raw.rep102);
					break;
				case 103:
					in_s = res.openRawResource(R.raw.rep103);
					break;
				default:
					in_s = res.openRawResource(R.raw.not);
					break;
			}
			text = convertStreamToString(in_s);
			in_s.close();
		} catch (IOException e) {
			// A read failure leaves the text view empty rather than closing the screen.
			text = "";
		}

   	// The text is parsed as HTML, so its tags become styling instead of being shown literally.
   	textHelp.setText(Html.fromHtml(text)); 

   	Button butClose = (Button) findViewById(R.id.butClose);
	butClose.setOnClickListener(listClose);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	//Закрыть окно помощи
	private final View.OnClickListener listClose = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	/**
	 * Reads one byte at a time until read returns -1 at end of stream, then decodes all bytes with
	 * the platform default charset; the caller closes the stream.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		int i;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		i = is.read();
		while (i != -1) {
			bo.write(i);
			i = is.read();
		}
		return bo.toString();
	}
	
}
