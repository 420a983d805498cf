package ru.dorvevio.job;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AbsListView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Test helpers: follow the screens as a user does, and read or seed the app's database. */
final class Ui {
    private Ui() {
    }

    /** The activity that {@code from} started last, built with its intent and shown. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started.intent).setup().visible().get();
    }

    /** Starts the next activity of {@code from}, runs {@code act} on it and returns its result to {@code from}. */
    static <T extends Activity> T through(Activity from, Class<T> expected, java.util.function.Consumer<T> act) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(expected, started.intent).setup().visible().get();
        act.accept(child);
        shadowOf(from).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return child;
    }

    /** Long-presses row {@code pos} of the list and picks the context menu item with that title. */
    static void contextItem(AbsListView list, int pos, int itemId) {
        ShadowLooper.idleMainLooper();
        list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick();
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = ((android.app.AlertDialog) menu).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                ((android.app.AlertDialog) menu).getListView().performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no context item " + itemId);
    }

    /** Presses a button of the dialog shown last. */
    static void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    static SQLiteDatabase db() {
        return new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB()).getWritableDatabase();
    }

    static long count(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    static int rows(ListView list) {
        return list.getAdapter().getCount();
    }

    /** A client row of that type (1 buyer, 2 supplier, 3 cost). */
    static long client(String name, int type) {
        return db().insert("klients", null, values("name", name, "upname", name.toUpperCase(), "prim", "", "type_kl", type));
    }

    static ContentValues values(Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return cv;
    }

    /** yyyy-MM-dd of that day of the month monthShift months from now (0 or less counts back from the 1st). */
    static String day(int monthShift, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthShift);
        c.add(Calendar.DAY_OF_MONTH, dayOfMonth - 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
}
