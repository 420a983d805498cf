/*
 * Opens the app's SQLite database through SQLiteOpenHelper. On first creation it builds the schema
 * from a bundled SQL script, and onUpgrade migrates older schemas. The string constants name
 * tables, views and columns, and the SQL here is assembled from them. onUpgrade adds columns and
 * tables gated on oldVersion and, on every upgrade, rebuilds the stock-balance views over prh_itog
 * and nkl_itog. ostKol computes incoming minus outgoing quantity for one goods item and price, and
 * nameGood looks up a goods name by id.
 */
package ru.dorvevio.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DBHelper extends SQLiteOpenHelper {

    /**
     * Read when a DBHelper is constructed, so assigning another name before construction opens a
     * different file. DB_NAME_1 holds the same name.
     */
    public static String DB_NAME = "sb-sklad.sdb";
    public static String DB_NAME_1 = "sb-sklad.sdb";
    private Context localContext;
    public final String OPTIONS_TABLE = "options";
    public final String COL_PNAME = "pname";
    public final String COL_PVAL = "pval";
    public final String DOC_TAB = "doc";
    public final String KLIENTS_TAB = "klients";
    public final String GOODS_TAB = "goods";
    public final String PRH_Z_TAB = "prh_z";
    public final String PRH_TL_TAB = "prh_tl";
    public final String NKL_Z_TAB = "nkl_z";
    public final String NKL_TL_TAB = "nkl_tl";
    public final String MONEY_TAB = "money";
    public final String PHOTO_TAB = "photo";
    public final String OST_VIEW = "ost";
    public final String REST_VIEW = "rest";
    public final String REST_WITH_ZERO_VIEW = "rest_with_zero";
    public final String KLIENTS_VIEW = "klients_plus";
    public final String COL_ID = "id";
    public final String COL_DOCDATE = "docdate";
    public final String COL_ID_KLIENTS = "id_klients";
    public final String COL_NAME_KLIENTS = "name_klients";
    public final String COL_ID_STORES = "id_stores";
    public final String COL_ID_GOODS = "id_goods";
    public final String COL_ID_Z = "id_z";
    public final String COL_KOL = "kol";
    public final String COL_PACK = "pack";
    public final String COL_CODE = "code";
    public final String COL_BARCODE = "barcode";
    public final String COL_PCEN = "pcen";
    public final String COL_PSUM = "psum";
    public final String COL_ZCEN = "zcen";
    public final String COL_ZSUM = "zsum";
    public final String COL_RCEN = "rcen";
    public final String COL_RSUM = "rsum";
    public final String COL_FLAGDEL = "flag_del";
    public final String COL_NAME = "name";
    public final String COL_UPNAME = "upname";
    public final String COL_PRIM = "prim";
    public final String COL_OST_KOL = "ost_kol";
    public final String COL_FC = "first_char";
    public final String COL_TYPE_KL = "type_kl";
    public final String COL_ID_KLIENT_I = "id_klient_i";
    public final String COL_ID_KLIENT_P = "id_klient_p";
    public final String COL_SUM_M = "sum_m";
    public final String COL_URI = "uri_photo";
    public final String COL_NORM_ZCEN = "norm_zcen";
    public final String COL_SUM_Z = "sum_z";
    public final String COL_SUM_R = "sum_r";
    public final String COL_TYPE = "type_account";

    /**
     * The caller supplies the schema version. When it exceeds the version stored in the file,
     * SQLiteOpenHelper calls onUpgrade on first database access. The context is kept so onCreate
     * can read the raw script.
     */
    public DBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
        localContext = context;
    }

    /**
     * Runs once, when the database file is first created. The whole script is read into one string
     * and every control character, newlines and tabs included, becomes a space. The text is then
     * split on ';' and each statement goes to execSQL separately, because execSQL runs one
     * statement at a time. The script must therefore use ';' only as a statement end. Blank
     * pieces, such as the one after the final ';', are skipped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String str;
        InputStream inSQL = localContext.getResources().openRawResource(R.raw.new_db);
        try {
            str = convertStreamToString(inSQL);
            str = str.replaceAll("[\\x00-\\x1F]", " ");
            inSQL.close();
            Log.i("SQL", str);
        } catch (IOException e) {
            // If the script cannot be read, the empty string splits into one blank piece, so no
            // statement runs and the database has no tables.
            str = "";
        }
        String[] arrStr = str.split(";");
        for (String s : arrStr) {
            Log.i("SQL", s);
            if (!s.trim().equalsIgnoreCase("")) {
                db.execSQL(s);
            }
        }
    }

    /**
     * Each migration step checks oldVersion on its own rather than using a switch, so one upgrade
     * from an old file applies every later step. The ALTER TABLE steps must stay gated, because
     * SQLite rejects adding a column that already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a file at version 1 gets the type_kl column and the money table; this CREATE TABLE
        // has no IF NOT EXISTS.
        if (oldVersion == 1) {
            db.execSQL(
                    "ALTER TABLE [" + KLIENTS_TAB + "] "
                            + "ADD [" + COL_TYPE_KL + "] NUMERIC DEFAULT 1 ;"
            );
            db.execSQL(
                    "CREATE TABLE [" + MONEY_TAB + "] ("
                            + " [_id] INTEGER,"
                            + " [" + COL_ID + "] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                            + " [doc_link] INTEGER DEFAULT 0,"
                            + " [" + COL_DOCDATE + "] TEXT,"
                            + " [" + COL_ID_KLIENT_I + "] INTEGER CONSTRAINT [fk_001] REFERENCES"
                            + " [" + KLIENTS_TAB + "]([" + COL_ID + "]) ON UPDATE CASCADE,"
                            + " [" + COL_ID_KLIENT_P + "] INTEGER CONSTRAINT [fk_002] REFERENCES"
                            + " [" + KLIENTS_TAB + "]([" + COL_ID + "]) ON UPDATE CASCADE,"
                            + " [" + COL_SUM_M + "] NUMERIC,"
                            + " [" + COL_PRIM + "] TEXT) ;"
            );
        }
        // Per-client totals: money sums where the client is on the i side and on the p side, kol
        // times rcen over nkl documents, and kol times zcen over prh documents. SUM over no rows
        // yields NULL. IF NOT EXISTS leaves an existing view unchanged, unlike the two rest views,
        // which are dropped first.
        db.execSQL(
                "CREATE VIEW IF NOT EXISTS " + KLIENTS_VIEW + " AS "
                        + "SELECT [k].*, "
                        + "(SELECT SUM ([m1].[" + COL_SUM_M + "]) "
                        + "FROM [" + MONEY_TAB + "] [m1] "
                        + "WHERE [m1].[" + COL_ID_KLIENT_I + "] = [k].[" + COL_ID + "]) AS [m1_sum], "
                        + "(SELECT SUM ([m2].[" + COL_SUM_M + "]) "
                        + "FROM [" + MONEY_TAB + "] [m2] "
                        + "WHERE [m2].[" + COL_ID_KLIENT_P + "] = [k].[" + COL_ID + "]) AS [m2_sum], "
                        + "(SELECT SUM ([t1].[" + COL_KOL + "] * [t1].[" + COL_RCEN + "]) "
                        + "FROM [" + NKL_Z_TAB + "] [z1], [" + NKL_TL_TAB + "] [t1] "
                        + "WHERE ([z1].[" + COL_ID_KLIENTS + "] = [k].[" + COL_ID + "]) "
                        + "AND ([z1].[" + COL_ID + "] = [t1].[" + COL_ID_Z + "])) AS [nkl_sum], "
                        + "(SELECT SUM ([t2].[" + COL_KOL + "] * [t2].[" + COL_ZCEN + "]) "
                        + "FROM [" + PRH_Z_TAB + "] [z2], [" + PRH_TL_TAB + "] [t2] "
                        + "WHERE ([z2].[" + COL_ID_KLIENTS + "] = [k].[" + COL_ID + "]) "
                        + "AND ([z2].[" + COL_ID + "] = [t2].[" + COL_ID_Z + "])) AS [prh_sum] "
                        + "FROM [" + KLIENTS_TAB + "] [k] ;"
        );
        // Dropped and recreated so each upgrade installs the current definition.
        db.execSQL(
                "DROP VIEW IF EXISTS [" + REST_VIEW + "] ;"
        );
        // Balance per goods item, store and purchase price: incoming quantity minus outgoing, with
        // coalesce turning a missing outgoing row into 0. Rows within 0.0005 of zero are dropped,
        // which are those that round to 0 at three decimals. _id packs the goods rowid and the
        // price into one number per row; rowid 5 with zcen 12.5 gives 5000012500.
        db.execSQL(
                "CREATE VIEW IF NOT EXISTS [" + REST_VIEW + "] AS "
                        + "SELECT prh_itog.[" + COL_ID_GOODS + "], prh_itog.[" + COL_ID_STORES + "], "
                        + "prh_itog.[" + COL_ZCEN + "], "
                        + "(prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS " + COL_OST_KOL + ", "
                        + "goods.[" + COL_NAME + "], goods.[" + COL_UPNAME + "], "
                        + "goods.[" + COL_PACK + "], goods.[" + COL_BARCODE + "], "
                        + "goods.[" + COL_CODE + "], goods.[" + COL_PCEN + "], "
                        + "goods.[" + COL_PRIM + "], "
                        + "(1000000000 * goods.[_rowid_] + prh_itog.[" + COL_ZCEN + "] * 1000) as _id "
                        + "FROM prh_itog, goods "
                        + "LEFT OUTER JOIN nkl_itog ON (prh_itog.[" + COL_ID_GOODS + "] = nkl_itog.[" + COL_ID_GOODS + "])"
                        + "AND(prh_itog.[" + COL_ID_STORES + "] = nkl_itog.[" + COL_ID_STORES + "])"
                        + "AND(prh_itog.[" + COL_ZCEN + "] = nkl_itog.[" + COL_ZCEN + "]) "
                        + "WHERE (ABS([" + COL_OST_KOL + "]) > 0.0005)"
                        + "AND(prh_itog.[" + COL_ID_GOODS + "] = goods.[" + COL_ID + "]) ;"
        );
        db.execSQL(
                "DROP VIEW IF EXISTS [" + REST_WITH_ZERO_VIEW + "] ;"
        );
        // Same columns and joins as the rest view but without the near-zero filter, so goods and
        // price pairs whose stock is used up still appear with ost_kol at or near 0.
        db.execSQL(
                "CREATE VIEW IF NOT EXISTS [" + REST_WITH_ZERO_VIEW + "] AS "
                        + "SELECT prh_itog.[" + COL_ID_GOODS + "], prh_itog.[" + COL_ID_STORES + "], "
                        + "prh_itog.[" + COL_ZCEN + "], "
                        + "(prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS " + COL_OST_KOL + ", "
                        + "goods.[" + COL_NAME + "], goods.[" + COL_UPNAME + "], "
                        + "goods.[" + COL_PACK + "], goods.[" + COL_BARCODE + "], "
                        + "goods.[" + COL_CODE + "], goods.[" + COL_PCEN + "], "
                        + "goods.[" + COL_PRIM + "], "
                        + "(1000000000 * goods.[_rowid_] + prh_itog.[" + COL_ZCEN + "] * 1000) as _id "
                        + "FROM prh_itog, goods "
                        + "LEFT OUTER JOIN nkl_itog ON (prh_itog.[" + COL_ID_GOODS + "] = nkl_itog.[" + COL_ID_GOODS + "])"
                        + "AND(prh_itog.[" + COL_ID_STORES + "] = nkl_itog.[" + COL_ID_STORES + "])"
                        + "AND(prh_itog.[" + COL_ZCEN + "] = nkl_itog.[" + COL_ZCEN + "]) "
                        + "WHERE (prh_itog.[" + COL_ID_GOODS + "] = goods.[" + COL_ID + "]) ;"
        );
        // IF NOT EXISTS keeps this step from failing when the photo table is already present.
        if (oldVersion < 7){
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS [" + PHOTO_TAB + "] ("
                            + " [_id] INTEGER,"
                            + " [" + COL_ID + "] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                            + " [" + COL_ID_GOODS + "] INTEGER DEFAULT 0,"
                            + " [" + COL_URI + "] TEXT ) ; "
            );
        }
        if (oldVersion < 8) {
            db.execSQL(
                    "ALTER TABLE [" + GOODS_TAB + "] "
                            + "ADD [" + COL_NORM_ZCEN + "] NUMERIC DEFAULT 0 ;"
            );
        }
    }

    /**
     * Reads byte by byte until end of stream, then decodes the collected bytes with the platform
     * default charset.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            baos.write(i);
            i = is.read();
        }
        return baos.toString();
    }

    /**
     * Stock on hand for one goods id at one purchase price: the summed kol of matching prh_tl
     * lines minus the summed kol of matching nkl_tl lines. Both queries bind the same two
     * parameters as text. Incoming lines of 10 and 5.5 with outgoing lines totalling 3.2 leave
     * 12.3. Each cursor is closed before the next query runs.
     */
    public Double ostKol(Long id_goods, Double zcen) {
        Double ret = 0.0;
        String[] param01 = new String[2];

        Log.i("Ost ID ",id_goods.toString());
        Log.i("Ost zCen ",zcen.toString());

        param01[0] = id_goods.toString();
        param01[1] = zcen.toString();
        Cursor cursorPrh = getReadableDatabase().query(
                PRH_TL_TAB + " t",
                new String[]{"SUM(t.[" + COL_KOL + "]) AS kol"},
                "(t.[" + COL_ID_GOODS + "] = ?)AND(t.[" + COL_ZCEN + "] = ?)",
                param01,
                null,
                null,
                null
        );
        // An aggregate without GROUP BY returns one row even when nothing matches, so moveToFirst
        // succeeds; in that case the column holds NULL.
        if (cursorPrh.moveToFirst()) {
            ret = cursorPrh.getDouble(cursorPrh.getColumnIndexOrThrow("kol"));
        }
        cursorPrh.close();
        Log.i("Control 1 ",ret.toString());

        Cursor cursorNkl = getReadableDatabase().query(
                NKL_TL_TAB + " t",
                new String[]{"SUM(t.[" + COL_KOL + "]) AS kol"},
                "(t.[" + COL_ID_GOODS + "] = ?)AND(t.[" + COL_ZCEN + "] = ?)",
                param01,
                null,
                null,
                null
        );
        if (cursorNkl.moveToFirst()) {
            Double kol = cursorNkl.getDouble(cursorNkl.getColumnIndexOrThrow("kol"));
            Log.i("Control 2 ",kol.toString());
            ret = ret - kol;
        }
        cursorNkl.close();
        Log.i("Control 3 ",ret.toString());
        // Бьем копейку до 3-го и возвращаем результат
        BigDecimal bd = new BigDecimal(ret);
        bd = bd.setScale(3, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Returns the name from the first goods row with this id, or an empty string when no row
     * matches.
     */
    public String nameGood(Long id_goods) {
        String ret = "";
        String[] param01 = new String[1];

        param01[0] = id_goods.toString();
        Cursor cursorTovar = getReadableDatabase().query(
                GOODS_TAB,
                new String[]{COL_NAME},
                COL_ID + " = ?",
                param01,
                null,
                null,
                null
        );
        if (cursorTovar.moveToFirst()) {
            ret = cursorTovar.getString(
                    cursorTovar.getColumnIndexOrThrow(COL_NAME)
            );
        }
        cursorTovar.close();
        return ret;
    }
}
