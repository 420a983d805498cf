/*
 * Robolectric tests of the invoice flow: the ListNkl list, the DocNkl document, the DocNklItems
 * line editor, printing to HtmlRep and barcode scanning through the zxing IntentIntegrator. setUp
 * links the database through Host, starts SBJob and inserts one type-1 client and one goods row
 * (pcen 40, barcode 4601). Most tests insert invoice headers and lines straight into nkl_z and
 * nkl_tl, open the screens with SelID and modeInd extras, and check database counts, list rows,
 * toasts, result codes, started intents or the written HTML.
 */
package ru.dorvevio.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {
    /**
     * Action of the scanner intent, used both to register a fake scanner and to start scans by
     * hand.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private SBJob main;
    private SQLiteDatabase db;
    private long client;
    private long goods;

    @Before
    public void start() {
        Host.link();
        main = Robolectric.buildActivity(SBJob.class).setup().get();
        db = Ui.db();
        client = Ui.client("Иванов", 1);
        // The only goods row, so it is the first child the Goods picker offers.
        goods = db.insert("goods", null, Ui.values("name", "Чай", "upname", "ЧАЙ", "pcen", 40, "pack", 10, "barcode", "4601"));
    }

    /**
     * Inserts a header for the shared client plus one line, and returns the header id.
     */
    private long invoice(String date, String prim, double kol, double rcen) {
        long id = db.insert("nkl_z", null, Ui.values("docdate", date, "id_klients", client, "id_stores", 1, "prim", prim));
        db.insert("nkl_tl", null, Ui.values("id_z", id, "id_goods", goods, "kol", kol, "zcen", 0, "rcen", rcen));
        return id;
    }

    /**
     * Opens DocNkl for an existing header (or -1) in the given mode, passed as a long extra.
     */
    private DocNkl doc(long id, long mode) {
        return Robolectric.buildActivity(DocNkl.class, new Intent(main, DocNkl.class)
                .putExtra("SelID", id).putExtra("modeInd", mode)).setup().visible().get();
    }

    /**
     * Builds an invoice through the UI, from list to document to client pick to goods pick to line
     * editor.
     */
    @Test
    public void newInvoiceWithClientAndLineFromMainMenu() {
        main.findViewById(R.id.butListNkl).performClick();
        ListNkl list = Ui.next(main, ListNkl.class);
        list.findViewById(R.id.butAdd).performClick();
        Ui.through(list, DocNkl.class, d -> {
            d.findViewById(R.id.butKl).performClick();
            Ui.through(d, Klients.class, k -> ((ListView) k.findViewById(R.id.listKlients)).performItemClick(null, 0, 0));
            assertEquals(d.getString(R.string.stLab27) + ": Иванов", ((TextView) d.findViewById(R.id.butKl)).getText().toString());
            d.findViewById(R.id.butAdd).performClick();
            Ui.through(d, Goods.class, g -> {
                ((android.widget.ExpandableListView) g.findViewById(R.id.listGoods)).expandGroup(0);
                ((android.widget.ExpandableListView) g.findViewById(R.id.listGoods)).performItemClick(null, 1, goods);
            });
            Ui.through(d, DocNklItems.class, it -> {
                // The line editor pre-fills the sale price from the good's pcen of 40.
                assertEquals("40", ((EditText) it.findViewById(R.id.editRCen)).getText().toString());
                ((EditText) it.findViewById(R.id.editKol)).setText("3");
                it.findViewById(R.id.butYes).performClick();
            });
            // One line, quantity 3 and total 3 × 40 = 120.00.
            assertEquals(d.getString(R.string.stLab01) + " 1\n" + d.getString(R.string.stLab02) + " 3\n"
                    + d.getString(R.string.stLab03) + " 120.00", ((TextView) d.findViewById(R.id.labInfoDoc)).getText().toString());
            ((EditText) d.findViewById(R.id.editPrim)).setText("срочно");
            d.findViewById(R.id.butYes).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        });
        ListView rows = list.findViewById(R.id.listD);
        assertEquals(1, Ui.rows(rows));
        TextView info = rows.getAdapter().getView(0, null, rows).findViewById(R.id.textInfo);
        // The list row names the client chosen in the document.
        assertEquals(list.getString(R.string.stLab14) + " Иванов", info.getText().toString());
        assertEquals(1, Ui.count("SELECT COUNT(*) FROM nkl_z WHERE id_klients = ? AND prim = 'срочно'", "" + client));
    }

    /**
     * Of four invoices dated with Ui.day, the list shows two. послед narrows to one, and иван
     * matches both through the client name, since no prim contains it.
     */
    @Test
    public void listShowsCurrentMonthWithExclusiveEndAndSearches() {
        invoice(Ui.day(-1, 0), "прошлый", 1, 1);
        invoice(Ui.day(0, 1), "первое", 1, 1);
        invoice(Ui.day(1, 0), "последнее", 1, 1);
        invoice(Ui.day(1, 1), "следующий", 1, 1);
        ListNkl list = Robolectric.buildActivity(ListNkl.class).setup().visible().get();
        assertEquals(2, Ui.rows(list.findViewById(R.id.listD)));
        android.database.Cursor before = ((android.widget.CursorAdapter) ((ListView) list.findViewById(R.id.listD)).getAdapter()).getCursor();
        ((EditText) list.findViewById(R.id.edFind)).setText("послед");
        assertEquals(1, Ui.rows(list.findViewById(R.id.listD)));
        // Reloading after a search must close the adapter's previous cursor.
        assertTrue(before.isClosed()); // a reload closes the list's old cursor
        ((EditText) list.findViewById(R.id.edFind)).setText("иван");
        assertEquals(2, Ui.rows(list.findViewById(R.id.listD)));
    }

    /**
     * Confirming doc_del removes the header, its lines and the list row.
     */
    @Test
    public void deletingAnInvoiceRemovesItsLines() {
        long id = invoice(Ui.day(0, 1), "", 2, 5);
        ListNkl list = Robolectric.buildActivity(ListNkl.class).setup().visible().get();
        Ui.contextItem(list.findViewById(R.id.listD), 0, R.id.doc_del);
        Ui.dialogButton(Ui.YES);
        assertEquals(0, Ui.count("SELECT COUNT(*) FROM nkl_z WHERE id = ?", "" + id));
        assertEquals(0, Ui.count("SELECT COUNT(*) FROM nkl_tl WHERE id_z = ?", "" + id));
        assertEquals(0, Ui.rows(list.findViewById(R.id.listD)));
    }

    /**
     * doc_video opens the document with save, add and scan disabled, while a plain row click opens
     * it editable with the client shown.
     */
    @Test
    public void listOpensInvoicesForEditOrReadOnlyView() {
        long id = invoice(Ui.day(0, 1), "", 2, 5);
        ListNkl list = Robolectric.buildActivity(ListNkl.class).setup().visible().get();
        Ui.contextItem(list.findViewById(R.id.listD), 0, R.id.doc_video);
        DocNkl view = Ui.next(list, DocNkl.class);
        assertEquals(id, view.getIntent().getLongExtra("SelID", 0));
        assertFalse(view.findViewById(R.id.butYes).isEnabled());
        assertFalse(view.findViewById(R.id.butAdd).isEnabled());
        assertFalse(view.findViewById(R.id.butScan).isEnabled());
        ((ListView) list.findViewById(R.id.listD)).performItemClick(null, 0, 0);
        DocNkl edit = Ui.next(list, DocNkl.class);
        assertTrue(edit.findViewById(R.id.butYes).isEnabled());
        assertTrue(edit.findViewById(R.id.butScan).isEnabled());
        assertEquals(edit.getString(R.string.stLab27) + ": Иванов", ((TextView) edit.findViewById(R.id.butKl)).getText().toString());
    }

    /**
     * Bad input abc gives the stMes02 toast and keeps the editor open. A comma decimal is
     * accepted; the expected 1235 and 1000 match kol 1.235 and rcen 10.00.
     */
    @Test
    public void lineRoundsQuantityAndPriceAndRefusesBadNumbers() {
        long id = invoice(Ui.day(0, 1), "", 0, 0);
        long line = Ui.count("SELECT id FROM nkl_tl WHERE id_z = ?", "" + id);
        DocNklItems it = Robolectric.buildActivity(DocNklItems.class, new Intent(main, DocNklItems.class).putExtra("SelID", line)).setup().get();
        ((EditText) it.findViewById(R.id.editRCen)).setText("abc");
        it.findViewById(R.id.butYes).performClick();
        assertEquals(it.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
        assertFalse(it.isFinishing());
        ((EditText) it.findViewById(R.id.editKol)).setText("1,23456");
        ((EditText) it.findViewById(R.id.editRCen)).setText("9.999");
        it.findViewById(R.id.butYes).performClick();
        assertTrue(it.isFinishing());
        assertEquals(1235, Ui.count("SELECT kol * 1000 FROM nkl_tl WHERE id = ?", "" + line));
        assertEquals(1000, Ui.count("SELECT rcen * 100 FROM nkl_tl WHERE id = ?", "" + line));
    }

    /**
     * Chooses entry form in the print dialog, expects HtmlRep to be started and returns the report
     * file read as UTF-8.
     */
    private String print(DocNkl d, int form) throws Exception {
        d.findViewById(R.id.butPrint).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, form, form);
        Intent html = shadowOf(d).getNextStartedActivity();
        assertEquals(HtmlRep.class.getName(), html.getComponent().getClassName());
        return new String(Files.readAllBytes(new File(html.getStringExtra("repFile")).toPath()), "UTF-8");
    }

    @Test
    public void eachPrintFormNamesItsPartiesAndTotals() throws Exception {
        // Organisation row id -100 of type 10, whose prim shows next to its name on form 1.
        db.insert("klients", null, Ui.values("id", -100, "name", "ООО Ромашка", "upname", "", "prim", "ИНН 123", "type_kl", 10));
        DocNkl d = doc(invoice(Ui.day(0, 1), "", 20, 4.5), 1);
        String form0 = print(d, 0);
        assertTrue(form0.contains(d.getString(R.string.stLab27_4) + ": ООО Ромашка"));
        assertTrue(form0.contains(d.getString(R.string.stLab27_5) + ": Иванов"));
        assertTrue(form0.contains("<td>" + d.getString(R.string.stSdal) + d.getString(R.string.stLine) + "</td>"));
        // Line cells for 20 × 4.50, total 90.00.
        assertTrue(form0.contains("<td width=\"10%\">2</td><td width=\"10%\">20</td><td width=\"10%\">4.50</td><td width=\"10%\">90.00</td>"));
        String form1 = print(d, 1);
        assertTrue(form1.contains("ООО Ромашка ИНН 123<br/>"));
        assertTrue(form1.startsWith("<!DOCTYPE html><html>") && form1.contains(d.getString(R.string.stLabDocType1) + " № "));
        String form2 = print(d, 2);
        assertTrue(form2.contains(d.getString(R.string.stLab27_3) + ": ООО Ромашка"));
        assertTrue(form2.contains(d.getString(R.string.stLab27_2) + ": Иванов"));
        assertTrue(form2.contains(d.getString(R.string.stLab27_3) + d.getString(R.string.stLine)));
    }

    /**
     * Adds a good with the barcode and pcen 99, plus a receipt of 5 at the given zcen, so the
     * barcode lookup can find it.
     */
    private void stock(String barcode, double zcen) {
        long g = db.insert("goods", null, Ui.values("name", "Кофе " + zcen, "upname", "КОФЕ", "pcen", 99, "barcode", barcode));
        long z = db.insert("prh_z", null, Ui.values("docdate", Ui.day(0, 1), "id_klients", client, "id_stores", 1));
        db.insert("prh_tl", null, Ui.values("id_z", z, "id_goods", g, "kol", 5, "zcen", zcen));
    }

    /**
     * Answers the pending scanner intent with SCAN_RESULT = code and returns whatever the document
     * starts next, or null.
     */
    private Intent scanned(DocNkl d, String code) {
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return shadowOf(d).getNextStartedActivity();
    }

    /**
     * First press asks for CAMERA. After the permission is granted and a resolver for SCAN is
     * registered, the second press starts SCAN with IntentIntegrator.REQUEST_CODE.
     */
    @Test
    public void scanButtonAsksForCameraThenStartsTheScanner() {
        DocNkl d = doc(-1, 0);
        d.findViewById(R.id.butScan).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
        // Drains the activity queued by the first press so the later peeks see the scanner intent.
        shadowOf(d).getNextStartedActivityForResult();
        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "Scanner";
        shadowOf(d.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
        d.findViewById(R.id.butScan).performClick();
        assertEquals(SCAN, shadowOf(d).peekNextStartedActivityForResult().intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(d).peekNextStartedActivityForResult().requestCode);
    }

    /**
     * Barcode 111 has one receipt, 222 has two and 999 has none.
     */
    @Test
    public void scannedBarcodeAddsOneMatchOrOffersSeveralOrNothing() {
        stock("111", 7);
        stock("222", 3);
        stock("222", 4);
        DocNkl d = doc(-1, 0);
        // Started by hand so scanned has a pending intent to answer.
        d.startActivityForResult(new Intent(SCAN), IntentIntegrator.REQUEST_CODE);
        Intent next = scanned(d, "111");
        assertEquals(DocNklItems.class.getName(), next.getComponent().getClassName());
        // A single match adds a line at once, with zcen from the receipt (7) and rcen from pcen
        // (99).
        assertEquals(1, Ui.count("SELECT COUNT(*) FROM nkl_tl WHERE zcen = 7 AND rcen = 99"));
        d.startActivityForResult(new Intent(SCAN), IntentIntegrator.REQUEST_CODE);
        next = scanned(d, "222");
        // Several matches open RestsTree to choose among the two receipts instead of adding a
        // line.
        assertEquals(RestsTree.class.getName(), next.getComponent().getClassName());
        RestsTree tree = Robolectric.buildActivity(RestsTree.class, next).setup().get();
        android.widget.ExpandableListView list = tree.findViewById(R.id.listGoods);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        d.startActivityForResult(new Intent(SCAN), IntentIntegrator.REQUEST_CODE);
        // An unknown code starts nothing, and the line count stays at one.
        assertNull(scanned(d, "999"));
        assertEquals(1, Ui.count("SELECT COUNT(*) FROM nkl_tl"));
    }
}
