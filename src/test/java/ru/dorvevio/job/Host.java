package ru.dorvevio.job;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ctx;
    }
}
