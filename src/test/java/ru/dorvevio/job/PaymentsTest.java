/*
 * Robolectric tests of payment documents, driven through the screens and checked against the money
 * table. Each test starts from a fresh main activity and two new clients. In the client chooser
 * the payer is row 0 and the receiver is row 1. Payments are either made on the document screen,
 * reached from the main menu or the payment list, or inserted straight into money by pay so the
 * list can be tested on fixed dates.
 */
package ru.dorvevio.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private SBJob main;
    private SQLiteDatabase db;
    private long payer;
    private long receiver;

    /**
     * The clients are created only after the main activity is set up, and their row ids are kept
     * for the direct inserts and the SQL checks.
     */
    @Before
    public void start() {
        Host.link();
        main = Robolectric.buildActivity(SBJob.class).setup().get();
        db = Ui.db();
        payer = Ui.client("Альфа", 1);
        receiver = Ui.client("Бета", 1);
    }

    /**
     * Bypasses the document screen, and every row goes from payer to receiver. Bound arguments
     * keep the Cyrillic note and the date text out of the SQL string.
     */
    private void pay(String date, double sum, String prim) {
        db.execSQL("INSERT INTO money (docdate, id_klient_i, id_klient_p, sum_m, prim) VALUES (?, ?, ?, ?, ?)",
                new Object[] {date, payer, receiver, sum, prim});
    }

    /**
     * Clicks the side's button on the document, then picks that row in the client chooser it
     * opens. The assertion on the receiver's label shows that row 1 is the client created second.
     */
    private static void pick(DocPay d, int button, int row) {
        d.findViewById(button).performClick();
        Ui.through(d, Klients.class, k -> ((ListView) k.findViewById(R.id.listKlients)).performItemClick(null, row, row));
    }

    @Test
    public void newPaymentFromMainMenuMovesTheBalances() {
        main.findViewById(R.id.butListMM).performClick();
        ListPay list = Ui.next(main, ListPay.class);
        list.findViewById(R.id.butAdd).performClick();
        Ui.through(list, DocPay.class, d -> {
            pick(d, R.id.but_kl_i, 0);
            pick(d, R.id.but_kl_p, 1);
            assertEquals("Бета", ((TextView) d.findViewById(R.id.but_kl_p)).getText().toString());
            ((EditText) d.findViewById(R.id.editSum)).setText("150,5");
            ((EditText) d.findViewById(R.id.editPrim)).setText("аванс");
            // The sum was typed with a decimal comma. The query below expects it saved as 150.5,
            // and the list row is expected to appear once the document returns RESULT_OK.
            d.findViewById(R.id.butYes).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        });
        assertEquals(1, Ui.rows(list.findViewById(R.id.listD)));
        assertEquals(1, Ui.count("SELECT COUNT(*) FROM money WHERE id_klient_i = ? AND id_klient_p = ? AND sum_m = 150.5 AND prim = 'аванс'",
                "" + payer, "" + receiver));
        Klients kl = Robolectric.buildActivity(Klients.class).setup().get();
        ListView rows = kl.findViewById(R.id.listKlients);
        // Row 0 is the payer, whose line is expected to show the label followed by 150.50, two
        // decimals.
        assertEquals(kl.getString(R.string.stLabRep39) + " 150.50",
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textDolg)).getText().toString());
    }

    @Test
    public void paymentIsRefusedWhileASideIsUnchosenOrTheSumIsBad() {
        DocPay d = Robolectric.buildActivity(DocPay.class, new Intent(main, DocPay.class).putExtra("modeInd", 0L)).setup().visible().get();
        pick(d, R.id.but_kl_i, 0);
        ((EditText) d.findViewById(R.id.editSum)).setText("10");
        // With only the payer chosen, pressing Yes shows the stMes27 toast and, as the latest one,
        // stMes02, and the screen stays open.
        d.findViewById(R.id.butYes).performClick();
        assertTrue(ShadowToast.showedToast(d.getString(R.string.stMes27)));
        assertEquals(d.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        pick(d, R.id.but_kl_p, 1);
        ((EditText) d.findViewById(R.id.editSum)).setText("десять");
        d.findViewById(R.id.butYes).performClick();
        assertFalse(d.isFinishing());
        assertEquals(0, Ui.count("SELECT COUNT(*) FROM money"));
    }

    @Test
    public void listShowsCurrentMonthWithExclusiveEndAndSearches() {
        // Four dates around the current month. The list is expected to open on exactly the second
        // and third of them.
        pay(Ui.day(0, 0), 1, "прошлый");
        pay(Ui.day(0, 1), 2, "первый");
        pay(Ui.day(1, 0), 3, "последний");
        pay(Ui.day(1, 1), 4, "следующий");
        ListPay list = Robolectric.buildActivity(ListPay.class).setup().visible().get();
        assertEquals(2, Ui.rows(list.findViewById(R.id.listD)));
        android.database.Cursor before = ((android.widget.CursorAdapter) ((ListView) list.findViewById(R.id.listD)).getAdapter()).getCursor();
        ((EditText) list.findViewById(R.id.edFind)).setText("перв");
        assertEquals(1, Ui.rows(list.findViewById(R.id.listD)));
        assertTrue(before.isClosed()); // a reload closes the list's old cursor
        ((EditText) list.findViewById(R.id.edFind)).setText("бет");
        assertEquals(2, Ui.rows(list.findViewById(R.id.listD)));
    }

    @Test
    public void listViewsEditsAndDeletesPayments() {
        pay(Ui.day(0, 1), 70, "");
        ListPay list = Robolectric.buildActivity(ListPay.class).setup().visible().get();
        ListView rows = list.findViewById(R.id.listD);
        // The doc_video context item opens the document read-only, with Yes disabled and the sum
        // shown as 70 rather than 70.0.
        Ui.contextItem(rows, 0, R.id.doc_video);
        DocPay view = Ui.next(list, DocPay.class);
        assertFalse(view.findViewById(R.id.butYes).isEnabled());
        assertEquals("70", ((EditText) view.findViewById(R.id.editSum)).getText().toString());
        // A plain click on the row opens the same payment for editing.
        rows.performItemClick(null, 0, 0);
        Ui.through(list, DocPay.class, d -> {
            ((EditText) d.findViewById(R.id.editSum)).setText("75.25");
            d.findViewById(R.id.butYes).performClick();
        });
        // 75.25 × 100 = 7525 exactly, so this whole-number check proves the edit replaced the old
        // 70.
        assertEquals(7525, Ui.count("SELECT sum_m * 100 FROM money"));
        // Deleting needs the confirmation dialog. After Yes, both the table and the list are
        // empty.
        Ui.contextItem(list.findViewById(R.id.listD), 0, R.id.doc_del);
        Ui.dialogButton(Ui.YES);
        assertEquals(0, Ui.count("SELECT COUNT(*) FROM money"));
        assertEquals(0, Ui.rows(list.findViewById(R.id.listD)));
    }
}
