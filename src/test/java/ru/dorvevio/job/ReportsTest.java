/*
 * Robolectric tests of six reports, opened at positions 0 to 5 of the main menu's reports dialog.
 * start creates two buyers, a supplier of type 2, a cost item of type 3 and two goods. invoice,
 * received and pay then insert documents directly on chosen dates. Each test opens its report
 * through report and sets filters; run then presses Run and reads back the HTML file handed to
 * HtmlRep, and rows counts that file's data rows. Expected figures are worked from the inserted
 * quantities and prices.
 */
package ru.dorvevio.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private SBJob main;
    private SQLiteDatabase db;
    private long buyer;
    private long other;
    private long supplier;
    private long cost;
    private long tea;
    private long coffee;

    @Before
    public void start() {
        Host.link();
        main = Robolectric.buildActivity(SBJob.class).setup().get();
        db = Ui.db();
        buyer = Ui.client("Иванов", 1);
        other = Ui.client("Петров", 1);
        supplier = Ui.client("Опт", 2);
        cost = Ui.client("Аренда", 3);
        // Tea: pack 10, pcen 40, norm_zcen 30. Coffee: pack 1, pcen 100, norm_zcen 50. The sales
        // figures below work out from these values.
        tea = db.insert("goods", null, Ui.values("name", "Чай", "upname", "ЧАЙ", "pack", 10, "pcen", 40, "norm_zcen", 30));
        coffee = db.insert("goods", null, Ui.values("name", "Кофе", "upname", "КОФЕ", "pack", 1, "pcen", 100, "norm_zcen", 50));
    }

    /**
     * Writes one invoice header in store 1 with one line. It returns the header id, which the
     * reports put into their nkl links.
     */
    private long invoice(String date, long client, long goods, double kol, double rcen) {
        long id = db.insert("nkl_z", null, Ui.values("docdate", date, "id_klients", client, "id_stores", 1, "prim", ""));
        db.insert("nkl_tl", null, Ui.values("id_z", id, "id_goods", goods, "kol", kol, "zcen", 0, "rcen", rcen));
        return id;
    }

    /**
     * An incoming document of tea only, worth kol × zcen. For example, the supplier's 10 × 30 =
     * 300 in the balances test.
     */
    private void received(String date, long client, double kol, double zcen) {
        long id = db.insert("prh_z", null, Ui.values("docdate", date, "id_klients", client, "id_stores", 1));
        db.insert("prh_tl", null, Ui.values("id_z", id, "id_goods", tea, "kol", kol, "zcen", zcen));
    }

    /**
     * Returns the money row id, which the account movement test looks for in a money link.
     */
    private long pay(String date, long from, long to, double sum) {
        return db.insert("money", null, Ui.values("docdate", date, "id_klient_i", from, "id_klient_p", to, "sum_m", sum, "prim", ""));
    }

    /** Opens the report of that item of the main menu's reports dialog. */
    private <T extends Activity> T report(int item, Class<T> type) {
        // Takes the latest dialog. The started intent is checked for the expected class and then
        // used to build the report, so the report receives the same extras the app sends.
        main.findViewById(R.id.butReport).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().visible().get();
    }

    /** Presses Run and reads the HTML file handed to HtmlRep. */
    private static String run(Activity rep, String file) throws Exception {
        // The file name must end with the given name. The file is read as UTF-8 because the
        // reports hold Cyrillic names.
        rep.findViewById(R.id.butRun).performClick();
        Intent html = shadowOf(rep).getNextStartedActivityForResult().intent;
        assertEquals(HtmlRep.class.getName(), html.getComponent().getClassName());
        assertTrue(html.getStringExtra("repFile").endsWith("/" + file));
        return new String(Files.readAllBytes(new File(html.getStringExtra("repFile")).toPath()), "UTF-8");
    }

    private static int rows(String html) {
        // With -1 the split keeps a trailing empty piece, so n right-aligned rows give n + 1
        // pieces. Subtract 1 for the text before the first row and 1 for totals. Example: two data
        // rows plus totals make 3 marks, 4 pieces, result 2.
        return html.split("<tr align=\"right\">", -1).length - 2; // less the totals row
    }

    private static void pickClient(Activity rep, int button, int row) {
        // Row 0 of the chooser is Иванов and row 1 is Петров, as the tests' assertions show.
        rep.findViewById(button).performClick();
        Ui.through(rep, Klients.class, k -> ((ListView) k.findViewById(R.id.listKlients)).performItemClick(null, row, row));
    }

    private static void setDate(Activity rep, int button, String date) {
        rep.findViewById(button).performClick();
        // The date is split as year-month-day. The month loses 1 because DatePickerDialog counts
        // months from 0, so month 03 becomes 2.
        String[] ymd = date.split("-");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        Ui.dialogButton(Ui.YES);
    }

    @Test
    public void goodsMovementListsThePeriodAndFoldsEarlierLines() throws Exception {
        // Tea is sold in the previous month, in the current month and in the next, with coffee
        // also sold in the current month. Only the current-month tea line is expected as a row,
        // and its 3 units as the total.
        invoice(Ui.day(-1, 5), buyer, tea, 2, 40);
        long inPeriod = invoice(Ui.day(0, 1), buyer, tea, 3, 40);
        invoice(Ui.day(0, 2), buyer, coffee, 9, 100);
        invoice(Ui.day(1, 1), buyer, tea, 5, 40);
        RepMoveGood rep = report(0, RepMoveGood.class);
        rep.findViewById(R.id.butSelTov).performClick();
        // The goods chooser expands group 1 and clicks with tea's row id as the item id.
        Ui.through(rep, Goods.class, g -> {
            ((ExpandableListView) g.findViewById(R.id.listGoods)).expandGroup(1);
            ((ExpandableListView) g.findViewById(R.id.listGoods)).performItemClick(null, 2, tea);
        });
        String html = run(rep, "movegood.html");
        assertTrue(html.contains(rep.getString(R.string.stLabRep01_1) + " Чай"));
        assertEquals(1, rows(html));
        assertTrue(html.contains("<a href=\"http://nkl/" + inPeriod + "\">Иванов</a>"));
        assertTrue(html.contains(rep.getString(R.string.stLabRep10) + "</td><td width=\"10%\">3</td>"));
    }

    @Test
    public void salesByGoodsFilterByClientAndNameWithChosenColumns() throws Exception {
        invoice(Ui.day(0, 1), buyer, tea, 3, 40);
        invoice(Ui.day(0, 2), other, tea, 1, 40);
        invoice(Ui.day(0, 2), buyer, coffee, 2, 100);
        invoice(Ui.day(1, 1), buyer, tea, 5, 40);
        RepSaleSt rep = report(1, RepSaleSt.class);
        String all = run(rep, "salest.html");
        // Two goods in the current month. Tea: 3 + 1 = 4 units, 4 × 30 = 120.00, 4 × 40 = 160.00,
        // and 160.00 − 120.00 = 40.00. Totals: 4 + 2 = 6 units, and 120 + 2 × 50 = 220.00. The
        // next-month invoice is left out.
        assertEquals(2, rows(all));
        assertTrue(all.contains(">Чай</td><td width=\"10%\">4</td><td width=\"10%\">120.00</td><td width=\"10%\">40.00</td><td width=\"10%\">160.00</td>"));
        assertTrue(all.contains(rep.getString(R.string.stLabRep10) + "</td><td width=\"10%\">6</td><td width=\"10%\">220.00</td>"));
        ((CheckBox) rep.findViewById(R.id.cBoxOneKl)).performClick();
        // Choosing Иванов drops Петров's unit, so tea is 3 × 40 = 120.00. With two column boxes
        // cleared, the row ends after that sum, and "ча" keeps only tea.
        pickClient(rep, R.id.butOneKl, 0);
        ((CheckBox) rep.findViewById(R.id.cBoxZSum)).setChecked(false);
        ((CheckBox) rep.findViewById(R.id.cBoxDelta)).setChecked(false);
        ((EditText) rep.findViewById(R.id.editSelName)).setText("ча");
        String one = run(rep, "salest.html");
        assertTrue(one.contains(rep.getString(R.string.stLab27) + ": Иванов"));
        assertFalse(one.contains(rep.getString(R.string.stLabRep24)));
        assertTrue(one.contains(">Чай</td><td width=\"10%\">3</td><td width=\"10%\">120.00</td></tr>"));
        assertEquals(1, rows(one));
    }

    @Test
    public void salesDynamicsGroupsByDayMonthOrWeek() throws Exception {
        // Finds the first Monday of the month by stepping from day 1, so it falls on day 1 to 7.
        // Monday and the next day then share a week whether weeks start on Sunday or Monday, and
        // day 22 lies in a later week.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        int monday = c.get(Calendar.DAY_OF_MONTH);
        invoice(Ui.day(0, monday), buyer, tea, 1, 40);
        invoice(Ui.day(0, monday + 1), other, tea, 2, 40);
        invoice(Ui.day(0, 22), buyer, coffee, 1, 100);
        invoice(Ui.day(-1, 22), buyer, coffee, 1, 100);
        RepSaleDynam rep = report(2, RepSaleDynam.class);
        Spinner detal = rep.findViewById(R.id.spinCodeDetal);
        // Daily detail counts three distinct current-month days. Month detail gives 1 row and week
        // detail gives 2; the previous month's invoice appears in none of them.
        assertEquals(3, rows(run(rep, "saledynam.html")));
        detal.setSelection(1);
        String month = run(rep, "saledynam.html");
        assertEquals(1, rows(month));
        assertTrue(month.contains(rep.getString(R.string.stLabRep20)));
        detal.setSelection(2);
        assertEquals(2, rows(run(rep, "saledynam.html")));
        ((CheckBox) rep.findViewById(R.id.cBoxOneKl)).performClick();
        // Row 1 is Петров, whose only invoice is the Tuesday one, so the weekly report keeps one
        // row.
        pickClient(rep, R.id.butOneKl, 1);
        assertEquals(1, rows(run(rep, "saledynam.html")));
    }

    @Test
    public void balancesSplitClientsIntoTwoColumnsAndSignOtherGroups() throws Exception {
        invoice(Ui.day(0, 1), buyer, tea, 5, 40);
        pay(Ui.day(0, 1), buyer, cost, 50);
        pay(Ui.day(0, 1), other, cost, 70);
        received(Ui.day(0, 1), supplier, 10, 30);
        pay(Ui.day(0, 1), cost, supplier, 100);
        RepDolg rep = report(3, RepDolg.class);
        String clients = run(rep, "dolg.html");
        // Иванов: 5 × 40 = 200 less his 50 payment gives 150 in the first column. Петров paid 70
        // against no invoice, so 70 goes in the second column. The totals line leads with 150 − 70
        // = 80.
        assertTrue(clients.contains(">Иванов</td><td width=\"10%\">150.00</td><td width=\"10%\"></td>"));
        assertTrue(clients.contains(">Петров</td><td width=\"10%\"></td><td width=\"10%\">70.00</td>"));
        assertTrue(clients.contains(rep.getString(R.string.stLabRep10) + "  80.00</td><td width=\"10%\">150.00</td><td width=\"10%\">70.00</td>"));
        ((Spinner) rep.findViewById(R.id.spinIndGroup)).setSelection(1);
        String suppliers = run(rep, "dolg.html");
        assertTrue(suppliers.contains(rep.getResources().getStringArray(R.array.arrayIndType)[1]));
        assertTrue(suppliers.contains(">Опт</td><td width=\"10%\">-200.00</td>"));
        assertEquals(1, rows(suppliers));
    }

    @Test
    public void accountMovementClosesAtTheBalancesReportFigure() throws Exception {
        invoice(Ui.day(-1, 10), buyer, tea, 2, 40);
        long inv = invoice(Ui.day(0, 1), buyer, tea, 3, 40);
        long money = pay(Ui.day(0, 2), buyer, cost, 50);
        received(Ui.day(0, 3), buyer, 1, 10);
        pay(Ui.day(0, 4), cost, buyer, 5);
        invoice(Ui.day(1, 1), buyer, tea, 9, 40);
        RepMoveKl rep = report(4, RepMoveKl.class);
        pickClient(rep, R.id.butSelKl, 0);
        String html = run(rep, "movekl.html");
        assertEquals(5, rows(html));
        // Opening balance: the previous month's 2 × 40 = 80. In the period, the 120 invoice and
        // the 5 paid to him make 125, while his 50 payment and the 1 × 10 received make 60.
        // Closing: 80 + 125 − 60 = 145. Rows: the opening line plus four documents gives 5.
        assertTrue(html.contains(rep.getString(R.string.stLabRep35_5) + "</td><td></td><td></td><td>80.00</td>"));
        assertTrue(html.contains("<a href=\"http://nkl/" + inv + "\">"));
        assertTrue(html.contains("<a href=\"http://money/" + money + "\">"));
        assertTrue(html.contains(rep.getString(R.string.stLabRep10) + "</td><td>125.00</td><td>60.00</td><td>145.00</td>"));
        RepDolg dolg = report(3, RepDolg.class);
        // The balances report is set to end on the day of the next-month invoice. The expected
        // 145.00 shows that invoice is not counted, so both reports agree.
        setDate(dolg, R.id.butEndDat, Ui.day(1, 1));
        assertTrue(run(dolg, "dolg.html").contains(">Иванов</td><td width=\"10%\">145.00</td>"));
    }

    @Test
    public void costsSumPaymentsToCostItemsInThePeriod() throws Exception {
        pay(Ui.day(0, 1), buyer, cost, 500);
        pay(Ui.day(0, 2), other, cost, 250);
        pay(Ui.day(-1, 2), other, cost, 1000);
        pay(Ui.day(0, 2), buyer, other, 30);
        RepCost rep = report(5, RepCost.class);
        String html = run(rep, "cost.html");
        // The two current payments to Аренда make 500 + 250 = 750. The previous month's 1000 and
        // the payment between two plain clients are left out, so Петров appears nowhere.
        assertTrue(html.contains(">Аренда</td><td width=\"10%\">750.00</td>"));
        assertFalse(html.contains("Петров"));
        assertEquals(1, rows(html));
    }
}
