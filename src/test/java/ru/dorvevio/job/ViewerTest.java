package ru.dorvevio.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * content keeps the exact bytes written, so every copy the viewer makes can be compared byte
     * for byte.
     */
    private File report;
    private byte[] content;

    @Before
    public void start() throws Exception {
        Host.link();
        // The file name cost.html differs from the title Затраты passed in open(); outbox, save
        // and share names are expected to follow the title.
        report = new File(ComMod.getDirReports(), "cost.html");
        content = "<html><body>Затраты 750.00</body></html>".getBytes("UTF-8");
        Files.write(report.toPath(), content);
    }

    private HtmlRep open() {
        // repFile is the path to read, and repFileUserName is the title behind the outbox copy,
        // the save title and the shared name.
        Intent intent = new Intent().putExtra("repFile", report.getPath()).putExtra("repFileUserName", "Затраты");
        return Robolectric.buildActivity(HtmlRep.class, intent).setup().visible().get();
    }

    /**
     * getNextStartedActivity removes the entry it returns, so each call checks the next start; the
     * real target sits in EXTRA_INTENT of the chooser.
     */
    private static Intent chosen(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void viewerShowsSavesSharesAndPrintsTheReport() throws Exception {
        HtmlRep rep = open();
        assertEquals("file:///" + report.getPath(), shadowOf((WebView) rep.findViewById(R.id.webview)).getLastLoadedUrl());
        File outbox = new File(rep.getFilesDir(), "outbox/Затраты.html");
        assertArrayEquals(content, Files.readAllBytes(outbox.toPath()));

        rep.findViewById(R.id.butSave).performClick();
        Intent create = shadowOf(rep).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Затраты.html", create.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(rep.getCacheDir(), "saved.html");
        // The picker result is a file Uri in the cache dir, so the test can read back what the
        // viewer wrote.
        shadowOf(rep).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

        rep.findViewById(R.id.butSendDoc).performClick();
        Intent share = chosen(rep);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Uri.encode percent-escapes the Cyrillic file name, so the expected string is built the
        // same way.
        assertEquals("content://ru.dorvevio.job/outbox/" + Uri.encode("Затраты.html"), stream.toString());

        // Printing is only clicked, not checked; back must then finish the viewer.
        rep.findViewById(R.id.butPrintToPrinter).performClick();
        rep.findViewById(R.id.butPrev).performClick();
        assertTrue(rep.isFinishing());
    }

    @Test
    public void linksOpenDocumentsReadOnlyAndOtherPagesLoadInPlace() {
        HtmlRep rep = open();
        WebView web = rep.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the viewer handled the link itself; the number after the host, here 12,
        // becomes SelID.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://nkl/12"));
        Intent doc = shadowOf(rep).getNextStartedActivity();
        assertEquals(DocNkl.class.getName(), doc.getComponent().getClassName());
        assertEquals(12L, doc.getLongExtra("SelID", 0));
        assertEquals(1L, doc.getLongExtra("modeInd", 0));
        client.shouldOverrideUrlLoading(web, "http://money/7");
        Intent pay = shadowOf(rep).getNextStartedActivity();
        assertEquals(DocPay.class.getName(), pay.getComponent().getClassName());
        assertEquals(7L, pay.getLongExtra("SelID", 0));
        assertEquals(1L, pay.getLongExtra("modeInd", 0));
        // A file URL is not a document link, so it loads in the WebView and no activity starts.
        client.shouldOverrideUrlLoading(web, "file:///other.html");
        assertEquals("file:///other.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(null, shadowOf(rep).getNextStartedActivity());
    }

    @Test
    public void mailGoesOutWithTheReportAttached() {
        // Storage is marked mounted before the viewer opens, since the expected mail copy lives
        // under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HtmlRep rep = open();
        rep.findViewById(R.id.butSend).performClick();
        Intent start = shadowOf(rep).getNextStartedActivityForResult().intent;
        assertEquals(SendMail.class.getName(), start.getComponent().getClassName());
        assertEquals(new File(rep.getExternalFilesDir(null), "Report/Затраты.html").getPath(), start.getStringExtra("repFile"));
        assertTrue(new File(start.getStringExtra("repFile")).exists());
        SendMail mail = Robolectric.buildActivity(SendMail.class, start).setup().get();
        // The subject is the stLabRep29 text, " : " and the title; the same text is expected as
        // the message body.
        assertEquals(mail.getString(R.string.stLabRep29) + " : Затраты",
                ((EditText) mail.findViewById(R.id.editMailSub)).getText().toString());
        ((EditText) mail.findViewById(R.id.editMail)).setText("buh@example.org");
        mail.findViewById(R.id.butRun).performClick();
        Intent send = chosen(mail);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"buh@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(mail.getString(R.string.stLabRep29) + " : Затраты", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.dorvevio.job", stream.getAuthority());
        assertTrue(mail.isFinishing());
    }

    @Test
    public void mailWithoutItsFileWarnsAndStillSends() {
        // Started directly with an outbox path that cannot exist, to reach the missing-attachment
        // case.
        Intent start = new Intent().putExtra("repName", "Затраты").putExtra("repFileOutBox", "/nonexistent/Затраты.html");
        SendMail mail = Robolectric.buildActivity(SendMail.class, start).setup().get();
        mail.findViewById(R.id.butRun).performClick();
        // The stMes23 toast warns, yet the chooser still opens, just without EXTRA_STREAM.
        assertEquals(mail.getString(R.string.stMes23), ShadowToast.getTextOfLatestToast());
        assertFalse(chosen(mail).hasExtra(Intent.EXTRA_STREAM));
    }
}
