/*
 * Robolectric tests of the service menu's backup and restore paths, the database upgrade, and the
 * help, about, activation, permission and photo screens. Service items are picked by position in
 * the dialog the services button opens: 0 writes a backup to the backup directory, 1 saves to a
 * document, 2 restores from the backup list, 3 loads a document. Document requests are answered
 * with receiveResult on the intent that started finds. Each restore is judged by the count of
 * undeleted clients. Docs serves a content URI whose document id has no extension.
 */
package ru.dorvevio.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private SBJob main;

    @Before
    public void start() {
        Host.link();
        main = Robolectric.buildActivity(SBJob.class).setup().get();
    }

    private void service(int item) {
        main.findViewById(R.id.butServ).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** The next activity SBJob started for a result with that action (a permission request may come first). */
    private Intent started(String action) {
        Intent intent;
        // Skips started intents until one carries the action, so a permission request started
        // first doesn't break the match.
        do {
            intent = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    private static long clients() {
        // Clients marked deleted are not counted.
        return Ui.count("SELECT COUNT(*) FROM klients WHERE flag_del = 0");
    }

    private static String today() {
        // Day-month-year, the pattern of the backup file names the tests check.
        return new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
    }

    @Test
    public void backupThenRestoreBringsTheOldDataBack() {
        Ui.client("Первый", 1);
        service(0);
        assertEquals(main.getString(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(ComMod.getDirBackUpDB(), today() + ".db").exists());
        // The second client exists only after the backup, so restoring must remove it.
        Ui.client("Второй", 1);
        assertEquals(2, clients());
        service(2);
        Ui.through(main, ListBackUp.class, b -> {
            ListView files = b.findViewById(R.id.listFiles);
            assertEquals(1, Ui.rows(files));
            files.performItemClick(null, 0, 0);
        });
        // Restoring needs the confirmation. Afterwards the main activity finishes and one client
        // is left.
        Ui.dialogButton(Ui.YES);
        assertEquals(main.getString(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(1, clients());
    }

    @Test
    public void databaseSavedToADocumentLoadsBackOnlyAsUtdb() throws Exception {
        Ui.client("Первый", 1);
        service(1);
        Intent create = started(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("Backup-UT-" + today() + ".utdb", create.getStringExtra(Intent.EXTRA_TITLE));
        File copy = new File(main.getCacheDir(), "copy.utdb");
        // Answers the create request with a plain file URI in the cache directory, where the app
        // writes the database.
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        assertEquals(main.getString(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        Ui.client("Второй", 1);

        // The same bytes under a .db name are refused with stLab51_1 and the count stays 2. So
        // acceptance depends on the name, not the contents.
        File other = new File(main.getCacheDir(), "copy.db");
        Files.copy(copy.toPath(), other.toPath());
        service(3);
        shadowOf(main).receiveResult(started(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(main.getString(R.string.stLab51_1), ShadowToast.getTextOfLatestToast());
        assertEquals(2, clients());

        service(3);
        shadowOf(main).receiveResult(started(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        assertEquals(main.getString(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertEquals(1, clients());

        // a provider whose document ids carry no extension: its display name tells
        Ui.client("Третий", 1);
        // openFile reads this static field, so it must be set before the load below.
        Docs.file = copy;
        Robolectric.setupContentProvider(Docs.class, "docs");
        service(3);
        shadowOf(main).receiveResult(started(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/document/42")));
        assertEquals(main.getString(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertEquals(1, clients());

        // a document that can't be read leaves the database as it was
        Ui.client("Четвертый", 1);
        service(3);
        shadowOf(main).receiveResult(started(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.utdb"))));
        // The missing file gives stMes20 and leaves the database as it was: Первый plus Четвертый
        // make 2.
        assertEquals(main.getString(R.string.stMes20), ShadowToast.getTextOfLatestToast());
        assertEquals(2, clients());
    }

    /** A document provider that names its one document Backup.utdb. */
    public static class Docs extends ContentProvider {
        /**
         * Shared by every instance of the provider and set by the test.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row holding only the display name, whatever projection
            // was asked for.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{"Backup.utdb"});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the shared file read-only for any URI. ParcelFileDescriptor.open throws
            // FileNotFoundException if the file is missing.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aVersionOneDatabaseUpgradesToTheCurrentOne() {
        SQLiteDatabase db = Ui.db();
        // Removes the view, the money and photo tables and two columns, then marks the database as
        // version 1 and closes it. The assertions expect the next use through Ui to find them
        // back.
        db.execSQL("DROP VIEW klients_plus");
        db.execSQL("DROP TABLE money");
        db.execSQL("DROP TABLE photo");
        db.execSQL("ALTER TABLE klients DROP COLUMN type_kl");
        db.execSQL("ALTER TABLE goods DROP COLUMN norm_zcen");
        db.setVersion(1);
        db.close();
        long id = Ui.client("Клиент", 2);
        // Type 2 is read back through the view, and money must exist and be empty.
        assertEquals(2, Ui.count("SELECT type_kl FROM klients_plus WHERE id = ?", String.valueOf(id)));
        assertEquals(0, Ui.count("SELECT COUNT(*) FROM money"));
    }

    @Test
    public void helpShowsThePageOfItsCodeOrTheFallback() {
        ListNkl list = Robolectric.buildActivity(ListNkl.class).setup().get();
        list.findViewById(R.id.butHelp).performClick();
        HelpInfo help = Ui.next(list, HelpInfo.class);
        // ListNkl's help page begins with "Накладные". Code 150 has no page and gets the fallback
        // text.
        assertTrue(((TextView) help.findViewById(R.id.textHelp)).getText().toString().startsWith("Накладные"));
        help.findViewById(R.id.butClose).performClick();
        assertTrue(help.isFinishing());
        HelpInfo unknown = Robolectric.buildActivity(HelpInfo.class, new Intent().putExtra("codeHelp", 150)).setup().get();
        assertTrue(((TextView) unknown.findViewById(R.id.textHelp)).getText().toString().startsWith("Справка для этого экрана"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheMarket() {
        main.findViewById(R.id.butAbout).performClick();
        About about = Robolectric.buildActivity(About.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String text = ((TextView) about.findViewById(R.id.textAbout)).getText().toString();
        assertTrue(text.startsWith(about.getString(R.string.app_label) + " " + about.getString(R.string.ver_string) + "\n"
                + about.getString(R.string.stVer) + " 5.12.10\n"));
        // The button is expected to start an ACTION_VIEW of the market details page for this
        // package and then finish About.
        about.findViewById(R.id.butNewVer).performClick();
        Intent market = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ru.dorvevio.job", market.getDataString());
        assertTrue(about.isFinishing());
    }

    /**
     * Depth-first search for the first EditText in the tree. Returns null if there is none.
     */
    private static EditText editIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void activationRefusesAWrongCodeAndOffersTheShop() {
        main.findViewById(R.id.butActivProg).performClick();
        Billing billing = Robolectric.buildActivity(Billing.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(billing.getString(R.string.stLab28) + "\n", ((TextView) billing.findViewById(R.id.textLInfo)).getText().toString());
        billing.findViewById(R.id.butCode).performClick();
        // The code dialog's input field is found by searching its decor view.
        editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("123456789");
        Ui.dialogButton(Ui.YES);
        assertEquals(billing.getString(R.string.stMes21), ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the orgid preference empty and the info label unchanged.
        assertEquals("", billing.getSharedPreferences("options", 0).getString("orgid", ""));
        assertEquals(billing.getString(R.string.stLab28) + "\n", ((TextView) billing.findViewById(R.id.textLInfo)).getText().toString());
        billing.findViewById(R.id.butAllSoft).performClick();
        Intent shop = shadowOf(billing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://allsoft.ru/basket_add.php?price_group_id=4660672", shop.getDataString());
    }

    @Test
    public void permissionButtonRequestsStorageAndHidesOnceGranted() {
        View button = main.findViewById(R.id.butRequestPermission);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Two storage permissions are requested, write first and then read.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[1]);
        shadowOf(main.getApplication()).grantPermissions(asked);
        Robolectric.buildActivity(SBJob.class).setup();
        // After the grant, a newly built main activity is expected to hide the button.
        SBJob again = Robolectric.buildActivity(SBJob.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.butRequestPermission).getVisibility());
    }

    @Test
    public void photoShowsTheImageAtItsUri() throws Exception {
        File png = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A small 4 × 3 PNG is enough for the decoder to produce a drawable.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Photo photo = Robolectric.buildActivity(Photo.class, new Intent().putExtra("photo_uri", Uri.fromFile(png).toString())).setup().get();
        ImageView view = photo.findViewById(R.id.photoView);
        for (int i = 0; i < 50 && view.getDrawable() == null; i++) { // the image is decoded on a background thread
            // Up to 50 rounds of 100 ms, about five seconds. Idling the main looper applies
            // whatever the background work posted back.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getDrawable());
        assertFalse(photo.isFinishing());
    }
}
