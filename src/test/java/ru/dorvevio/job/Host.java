package ru.dorvevio.job;

import android.content.Context;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/** The host's part (README, host notes): ComMod's data/data/ru.dorvevio.job/databases leads to the app's database folder. */
final class Host {
    private Host() {
    }

    static Context link() {
        Context ctx = RuntimeEnvironment.getApplication();
        File dbDir = ctx.getDatabasePath(DBHelper.DB_NAME).getParentFile();
        dbDir.mkdirs();
        try {
            Path link = Paths.get(ComMod.localDirDB);
            Files.createDirectories(link.getParent());
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, dbDir.toPath());
            // FileProvider keeps each authority's roots in a static cache; every test has new folders
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ctx;
    }
}
