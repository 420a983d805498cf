/*
 * Robolectric tests for the accounts (Klients, EditKl) and goods (Goods, EditGood) directory
 * screens. Each test first calls Host.link, which symlinks ComMod's database path to the app's
 * database folder and clears FileProvider's root cache, and then builds a fresh SBJob. Screens are
 * reached either from SBJob's buttons or by building Klients and Goods directly with intent extras
 * such as accountType, defAction and flagAll. Outcomes are checked through SQL counts on the
 * klients and goods tables, list row counts, list cell texts and result intents.
 */
package ru.dorvevio.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoriesTest {
    /**
     * Main menu activity rebuilt before every test and used as the launching context.
     */
    private SBJob main;

    @Before
    public void start() {
        // Must run before SBJob is built so the activity opens the database under the linked path.
        Host.link();
        main = Robolectric.buildActivity(SBJob.class).setup().get();
    }

    /**
     * Adds an account from the list, reopens it by clicking row 0 to check the saved name, then
     * renames it.
     */
    @Test
    public void clientsAddEditAndListFromMainMenu() {
        main.findViewById(R.id.butListKl).performClick();
        Klients kl = Ui.next(main, Klients.class);
        kl.findViewById(R.id.butAdd).performClick();
        Ui.through(kl, EditKl.class, e -> {
            ((EditText) e.findViewById(R.id.editNameKl)).setText("Иванов");
            ((EditText) e.findViewById(R.id.editPrimKl)).setText("тел. 1");
            e.findViewById(R.id.butSave).performClick();
        });
        ListView list = kl.findViewById(R.id.listKlients);
        // Saving in EditKl must refresh the Klients list to exactly one row.
        assertEquals(1, Ui.rows(list));
        list.performItemClick(null, 0, 0);
        Ui.through(kl, EditKl.class, e -> {
            assertEquals("Иванов", ((EditText) e.findViewById(R.id.editNameKl)).getText().toString());
            ((EditText) e.findViewById(R.id.editNameKl)).setText("Иванов И.");
            e.findViewById(R.id.butSave).performClick();
        });
        // The added account is expected to be stored with type_kl 1 and flag_del 0.
        assertEquals(1, Ui.count("SELECT COUNT(*) FROM klients WHERE name = 'Иванов И.' AND type_kl = 1 AND flag_del = 0"));
    }

    /**
     * Builds the row view through the adapter and returns the text of its textDolg field.
     */
    private static String balance(Klients kl, int row) {
        ListView list = kl.findViewById(R.id.listKlients);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textDolg)).getText().toString();
    }

    /**
     * Starts Klients directly, made visible, with the given extras instead of going through the
     * menu.
     */
    private Klients clients(Intent extras) {
        return Robolectric.buildActivity(Klients.class, new Intent(main, Klients.class).putExtras(extras)).setup().visible().get();
    }

    /**
     * Four accounts of types 1, 1, 2 and 3. Opening with accountType 2 shows only the supplier.
     */
    @Test
    public void clientsFilterByAccountTypeAndSearchByName() {
        Ui.client("Бета", 1);
        Ui.client("Альфа", 1);
        Ui.client("Поставщик", 2);
        Ui.client("Аренда", 3);
        Klients kl = clients(new Intent().putExtra("accountType", 2).putExtra("defAction", 2));
        ListView list = kl.findViewById(R.id.listKlients);
        assertEquals(1, Ui.rows(list));
        ((Spinner) kl.findViewById(R.id.spinType)).setSelection(0);
        // Lets the spinner's selection callback run so the list reloads for position 0.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        list = kl.findViewById(R.id.listKlients);
        assertEquals(2, Ui.rows(list));
        // Альфа comes first although it was inserted after Бета, so the list is ordered by name.
        assertEquals("Альфа", ((android.database.Cursor) list.getAdapter().getItem(0)).getString(
                ((android.database.Cursor) list.getAdapter().getItem(0)).getColumnIndexOrThrow("name")));
        android.database.Cursor before = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
        ((EditText) kl.findViewById(R.id.edFind)).setText("бет");
        assertEquals(1, Ui.rows(kl.findViewById(R.id.listKlients)));
        assertTrue(before.isClosed()); // a reload closes the list's old cursor
    }

    /**
     * Sign rule worked through: buyer invoice 3 × 50 = 150, receipt from the seller 10 × 30 = 300,
     * then a payment of 200 with the buyer as id_klient_i and the seller as id_klient_p.
     */
    @Test
    public void balanceSignForClientsAndSuppliers() {
        long buyer = Ui.client("Покупатель", 1);
        long seller = Ui.client("Поставщик", 2);
        android.database.sqlite.SQLiteDatabase db = Ui.db();
        db.execSQL("INSERT INTO nkl_z (id, docdate, id_klients, id_stores, prim) VALUES (1, '2026-12-01', ?, 1, '')", new Object[] {buyer});
        db.execSQL("INSERT INTO nkl_tl (id_z, id_goods, kol, zcen, rcen) VALUES (1, 1, 3, 0, 50)");
        db.execSQL("INSERT INTO prh_z (id, docdate, id_klients, id_stores) VALUES (1, '2026-12-01', ?, 1)", new Object[] {seller});
        db.execSQL("INSERT INTO prh_tl (id_z, id_goods, kol, zcen) VALUES (1, 1, 10, 30)");
        Klients kl = clients(new Intent().putExtra("accountType", 1));
        assertEquals(kl.getString(R.string.stLabRep38) + " 150.00", balance(kl, 0));
        db.execSQL("INSERT INTO money (docdate, id_klient_i, id_klient_p, sum_m) VALUES ('2026-12-02', ?, ?, 200)", new Object[] {buyer, seller});
        kl = clients(new Intent().putExtra("accountType", 1));
        // Buyer 150 − 200 = −50 is shown as 50.00 under the stLabRep39 label, so that label
        // carries the sign.
        assertEquals(kl.getString(R.string.stLabRep39) + " 50.00", balance(kl, 0));
        kl = clients(new Intent().putExtra("accountType", 2));
        // Seller −300 + 200 = −100 keeps its minus sign under stLabRep40.
        assertEquals(kl.getString(R.string.stLabRep40) + " -100.00", balance(kl, 0));
    }

    /**
     * Deletion needs confirmation: flag_del stays 0 until Yes is pressed.
     */
    @Test
    public void deletingAClientAsksThenHidesIt() {
        long id = Ui.client("Удаляемый", 1);
        Klients kl = clients(new Intent().putExtra("accountType", 1).putExtra("defAction", 2));
        Ui.contextItem(kl.findViewById(R.id.listKlients), 0, R.id.kl_del);
        assertEquals(0, Ui.count("SELECT flag_del FROM klients WHERE id = ?", "" + id));
        Ui.dialogButton(Ui.YES);
        assertEquals(1, Ui.count("SELECT flag_del FROM klients WHERE id = ?", "" + id));
        // A flagged account disappears from the list, while its row stays in klients.
        assertEquals(0, Ui.rows(kl.findViewById(R.id.listKlients)));
    }

    /**
     * With flagAll false the type spinner is disabled. A row click returns the account's code,
     * name and group 1 in the result intent.
     */
    @Test
    public void pickModeReturnsTheClickedClientAndLocksTheType() {
        long id = Ui.client("Выбранный", 1);
        Klients kl = clients(new Intent().putExtra("accountType", 1).putExtra("flagAll", false));
        assertFalse(kl.findViewById(R.id.spinType).isEnabled());
        ((ListView) kl.findViewById(R.id.listKlients)).performItemClick(null, 0, 0);
        Intent result = shadowOf(kl).getResultIntent();
        assertEquals(id, result.getLongExtra("selKlCode", 0));
        assertEquals("Выбранный", result.getStringExtra("selKlName"));
        assertEquals(1, result.getIntExtra("selKlGroup", 0));
        kl = clients(new Intent().putExtra("accountType", 1));
        // Without flagAll, the kl_select context item returns the same selection.
        Ui.contextItem(kl.findViewById(R.id.listKlients), 0, R.id.kl_select);
        assertEquals(id, shadowOf(kl).getResultIntent().getLongExtra("selKlCode", 0));
    }

    /**
     * Saves the organisation twice from the main menu. The query expects one row with id -100 and
     * type_kl 10 carrying the second name, so the second save updates the row.
     */
    @Test
    public void myOrganisationRowIsInsertedOnceThenUpdated() {
        for (String name : new String[] {"ООО Ромашка", "ООО Ромашка-2"}) {
            main.findViewById(R.id.butMyOrg).performClick();
            EditKl e = Ui.next(main, EditKl.class);
            ((EditText) e.findViewById(R.id.editNameKl)).setText(name);
            e.findViewById(R.id.butSave).performClick();
            assertTrue(e.isFinishing());
        }
        assertEquals(1, Ui.count("SELECT COUNT(*) FROM klients WHERE id = -100 AND type_kl = 10 AND name = 'ООО Ромашка-2'"));
    }

    /**
     * Writes a goods row directly, with upname upper-cased and pcen 10, and returns the id from
     * SQLiteDatabase.insert.
     */
    private static long good(String name, String barcode) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("name", name);
        cv.put("upname", name.toUpperCase());
        cv.put("barcode", barcode);
        cv.put("pcen", 10);
        return Ui.db().insert("goods", null, cv);
    }

    /**
     * With Арбуз present, adding Банан gives two groups; the new good is the first child of group
     * 1.
     */
    @Test
    public void goodsAddEditAndGroupFromMainMenu() {
        good("Арбуз", "");
        main.findViewById(R.id.butListTov).performClick();
        Goods g = Ui.next(main, Goods.class);
        g.findViewById(R.id.butAdd).performClick();
        Ui.through(g, EditGood.class, e -> {
            ((EditText) e.findViewById(R.id.editNameTov)).setText("Банан");
            ((EditText) e.findViewById(R.id.editPCen)).setText("12.5");
            ((EditText) e.findViewById(R.id.editNormZCen)).setText("9");
            e.findViewById(R.id.butSave).performClick();
        });
        android.widget.ExpandableListView list = g.findViewById(R.id.listGoods);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(1);
        long id = list.getExpandableListAdapter().getChildId(1, 0);
        assertEquals(1, Ui.count("SELECT COUNT(*) FROM goods WHERE id = ? AND pcen = 12.5 AND norm_zcen = 9 AND flag_del = 0", "" + id));
        Ui.db().execSQL("UPDATE goods SET barcode = ?, pack = ? WHERE id = ?", new Object[] {"4600003", "ящ", id});
        // Flat position 2 is the child under the expanded group 1.
        list.performItemClick(null, 2, id);
        Ui.through(g, EditGood.class, e -> {
            assertEquals("Банан", ((EditText) e.findViewById(R.id.editNameTov)).getText().toString());
            ((EditText) e.findViewById(R.id.editPCen)).setText("13");
            e.findViewById(R.id.butSave).performClick();
        });
        // The second edit sets pcen to 13 and must leave the directly written barcode and pack
        // untouched.
        assertEquals(13, Ui.count("SELECT pcen FROM goods WHERE id = ? AND barcode = ? AND pack = ?", "" + id, "4600003", "ящ"));
    }

    /**
     * Three goods fall into two groups. A name fragment leaves one group, expanded, and a whole
     * barcode finds one child. The prefix 460000 finds nothing, so barcodes match only in full.
     */
    @Test
    public void goodsSearchByNamePartOrWholeBarcodeExpandsGroups() {
        good("Апельсин", "4600001");
        good("Морковь", "4600002");
        good("Мандарин", "");
        Goods g = Robolectric.buildActivity(Goods.class, new Intent(main, Goods.class)).setup().visible().get();
        android.widget.ExpandableListView list = g.findViewById(R.id.listGoods);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        ((EditText) g.findViewById(R.id.edFind)).setText("ндар");
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        ((EditText) g.findViewById(R.id.edFind)).setText("4600002");
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        ((EditText) g.findViewById(R.id.edFind)).setText("460000");
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    /**
     * Both goods share group 0. Flat position 1 is its first child, Квас, which is deleted; after
     * that, position 1 picks Кефир.
     */
    @Test
    public void goodsDeleteAsksThenHidesAndPickReturnsTheChild() {
        long keep = good("Кефир", "");
        long gone = good("Квас", "");
        Goods g = Robolectric.buildActivity(Goods.class, new Intent(main, Goods.class)).setup().visible().get();
        android.widget.ExpandableListView list = g.findViewById(R.id.listGoods);
        list.expandGroup(0);
        Ui.contextItem(list, 1, R.id.kl_del);
        Ui.dialogButton(Ui.YES);
        assertEquals(1, Ui.count("SELECT flag_del FROM goods WHERE id = ?", "" + gone));
        list.expandGroup(0);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        list.performItemClick(null, 1, keep);
        // A child click returns the good's id as selTovCode.
        assertEquals(keep, shadowOf(g).getResultIntent().getLongExtra("selTovCode", 0));
    }
}
