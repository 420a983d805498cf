/*
 * Holds app-wide static state: fixed folder paths under the app's files area, cursors and selected
 * list positions shared across the process, number formats, and small parse and format helpers.
 * Each public folder getter first calls testDir, which requests every working and backup folder,
 * so callers get a path whose folders have been created where possible. The backup getters pick
 * one of five folders by the database index indDB. testYandexAd combines orgID with the day count
 * from getDeltaDemo.
 */
package ru.dorvevio.job;

import android.database.Cursor;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ComMod {
    private static final String localDir = "data/data/ru.dorvevio.job/files";
    private static final String localDirIn = "data/data/ru.dorvevio.job/files/in";
    private static final String localDirInPrc = "data/data/ru.dorvevio.job/files/inprc";
    private static final String localDirInList = "data/data/ru.dorvevio.job/files/list";
    private static final String localDirOut = "data/data/ru.dorvevio.job/files/out";
    private static final String localDirLog = "data/data/ru.dorvevio.job/files/log";
    /**
     * Same path as localBackUpDB_1, so index 1 and the default branch both resolve here;
     * cloudBackUpDB and cloudBackUpDB_1 match in the same way.
     */
    private static final String localBackUpDB = "data/data/ru.dorvevio.job/files/backupdb";
    private static final String localBackUpDB_1 = "data/data/ru.dorvevio.job/files/backupdb";
    private static final String localBackUpDB_2 = "data/data/ru.dorvevio.job/files/backupdb-2";
    private static final String localBackUpDB_3 = "data/data/ru.dorvevio.job/files/backupdb-3";
    private static final String localBackUpDB_4 = "data/data/ru.dorvevio.job/files/backupdb-4";
    private static final String localBackUpDB_5 = "data/data/ru.dorvevio.job/files/backupdb-5";

    private static final String cloudBackUpDB = "data/data/ru.dorvevio.job/files/clouddb";
    private static final String cloudBackUpDB_1 = "data/data/ru.dorvevio.job/files/clouddb";
    private static final String cloudBackUpDB_2 = "data/data/ru.dorvevio.job/files/clouddb-2";
    private static final String cloudBackUpDB_3 = "data/data/ru.dorvevio.job/files/clouddb-3";
    private static final String cloudBackUpDB_4 = "data/data/ru.dorvevio.job/files/clouddb-4";
    private static final String cloudBackUpDB_5 = "data/data/ru.dorvevio.job/files/clouddb-5";

    /**
     * Static, so the whole process shares one cursor and one selected position per list; the
     * positions start at -1.
     */
    public static Cursor curKl;
    public static Cursor curStatus;
    public static Cursor curDolg;
    public static int selPosKl = -1;
    public static int selPosStatus = -1;
    public static int selPosDolg = -1;
    public static String codeKlPath = "";
    public static Cursor curPrice;
    public static int selPosPrice = -1;
    private static final String localDirInOptions = "data/data/ru.dorvevio.job/files/inopt";
    public static final String options = "options";
    /**
     * Taken when the class is initialised unless reassigned. getDeltaDemo counts whole days from
     * it, and testYandexAd compares that count with demoDayCount.
     */
    public static Calendar initDat = Calendar.getInstance();
    public static Integer demoDayCount = 28;
    private static final String localDirReports = "data/data/ru.dorvevio.job/files/reports";
    /**
     * These static values back the instance accessors below, so a value set through one ComMod
     * instance is visible through every other.
     */
    private static int verDB = 8;
    private static String orgID = "";
    private static Integer indDB = 1;
    public static final String YANDEX_BLOCK_ID_1= "YOUR_YANDEX_BLOCK_ID_1";
    public static final String YANDEX_BLOCK_ID_4= "YOUR_YANDEX_BLOCK_ID_4";
    public static final String YANDEX_BLOCK_ID_7= "YOUR_YANDEX_BLOCK_ID_7";
    public static String localDirDB = "data/data/ru.dorvevio.job/databases";

    public int getVerDB() {
        return verDB;
    }

    public String getOrgID() {
        return orgID;
    }

    public void setOrgID(String orgID) {
        ComMod.orgID = orgID;
    }

    public Integer getIndDB() {
        return indDB;
    }

    public String getStrIndDB() {
        return indDB.toString();
    }

    public void setIndDB(Integer indDB) {
        ComMod.indDB = indDB;
    }

    /**
     * Integer division truncates: 47 hours gives 1, and anything under 24 hours gives 0. The
     * result is negative when initDat lies in the future.
     */
    public static Long getDeltaDemo() {
        Calendar now = Calendar.getInstance();
        return (now.getTimeInMillis()- ComMod.initDat.getTimeInMillis())/(1000 * 60 * 60 * 24);
    }

    /**
     * Creates each missing folder together with its parents. The mkdirs result is not checked, so
     * the getters return their path either way. Because every folder getter calls this, a folder
     * removed at runtime is recreated on the next access.
     */
    private static void testDir() {
        File file1 = new File(localDir);
        if(!file1.exists()) {
            file1.mkdirs();
        }
        File file2 = new File(localDirIn);
        if(!file2.exists()) {
            file2.mkdirs();
        }
        File file3 = new File(localDirInPrc);
        if(!file3.exists()) {
            file3.mkdirs();
        }
        File file4 = new File(localDirInList);
        if(!file4.exists()) {
            file4.mkdirs();
        }
        File file5 = new File(localDirOut);
        if(!file5.exists()) {
            file5.mkdirs();
        }
        File file6 = new File(localDirLog);
        if(!file6.exists()) {
            file6.mkdirs();
        }
        File file7 = new File(localDirInOptions);
        if(!file7.exists()) {
            file7.mkdirs();
        }
        File file8 = new File(localDirReports);
        if(!file8.exists()) {
            file8.mkdirs();
        }
        File file9 = new File(localBackUpDB_1);
        if(!file9.exists()) {
            file9.mkdirs();
        }
        File file10 = new File(localBackUpDB_2);
        if(!file10.exists()) {
            file10.mkdirs();
        }
        File file11 = new File(localBackUpDB_3);
        if(!file11.exists()) {
            file11.mkdirs();
        }
        File file12 = new File(localBackUpDB_4);
        if(!file12.exists()) {
            file12.mkdirs();
        }
        File file13 = new File(localBackUpDB_5);
        if(!file13.exists()) {
            file13.mkdirs();
        }
        File file14 = new File(cloudBackUpDB_1);
        if(!file14.exists()) {
            file14.mkdirs();
        }
        File file15 = new File(cloudBackUpDB_2);
        if(!file15.exists()) {
            file15.mkdirs();
        }
        File file16 = new File(cloudBackUpDB_3);
        if(!file16.exists()) {
            file16.mkdirs();
        }
        File file17 = new File(cloudBackUpDB_4);
        if(!file17.exists()) {
            file17.mkdirs();
        }
        File file18 = new File(cloudBackUpDB_5);
        if(!file18.exists()) {
            file18.mkdirs();
        }

    }

    public static String getDirIn() {
        testDir();
        return localDirIn;
    }

    public static String getDirInPrc() {
        testDir();
        return localDirInPrc;
    }

    public static String getDirInList() {
        testDir();
        return localDirInList;
    }

    public static String getDirOut() {
        testDir();
        return localDirOut;
    }

    public static String getDirLog() {
        testDir();
        return localDirLog;
    }

    public static String getDirInOpt() {
        testDir();
        return localDirInOptions;
    }

    /**
     * indDB 1 to 5 selects a folder, and any other index falls back to the first. A null indDB
     * fails on unboxing.
     */
    public static String getDirBackUpDB() {
        testDir();
        switch (indDB) {
            case 1:
                return localBackUpDB_1;
            case 2:
                return localBackUpDB_2;
            case 3:
                return localBackUpDB_3;
            case 4:
                return localBackUpDB_4;
            case 5:
                return localBackUpDB_5;
            default:
                return localBackUpDB_1;
        }
    }

    public static String getDirBackUpCloudDB() {
        testDir();
        switch (indDB) {
            case 1:
                return cloudBackUpDB_1;
            case 2:
                return cloudBackUpDB_2;
            case 3:
                return cloudBackUpDB_3;
            case 4:
                return cloudBackUpDB_4;
            case 5:
                return cloudBackUpDB_5;
            default:
                return cloudBackUpDB_1;
        }
    }

    public static String getDirReports() {
        testDir();
        return localDirReports;
    }

    /**
     * Peels units off by remainder: 3723456 ms leaves 456 ms, then 3723 s gives 3 s, 62 min gives
     * 2 min, and 1 h. Hours are taken modulo 24, so whole days are not shown.
     */
    public String timeInt(long ms) {
        long msAbs = ms;
        long mls = msAbs % 1000;
        msAbs /= 1000;
        long sec = msAbs % 60;
        msAbs /= 60;
        long mnt = msAbs % 60;
        msAbs /= 60;
        long h = msAbs % 24;
        msAbs /= 24;
        return String.format("%2d ч. %2d мин. %2d.%03d сек.",h,mnt,sec,mls);
    }

    /**
     * Uses the default locale's number format, so the decimal separator follows the device locale.
     * Any exception, including null or unparseable text, returns def. Parsing stops at the first
     * unusable character, so "12abc" gives 12.0.
     */
    public static Double parseD (String s, Double def){
        Double res = def;
        try {
            res = DecimalFormat.getNumberInstance().parse(s).doubleValue();
        } catch ( Exception ignored) {}
        return res;
    }

    /**
     * Splits a quantity into whole units of size edism plus a remainder. For 25 with edism 12: 25
     * % 12 = 1 and (25 - 1) / 12 = 2, giving "2 / 1"; 24 gives "2". A zero edism is treated as 1.
     * A negative quantity never has a positive remainder, so it takes the plain division.
     */
    public static String strMip(Double aDouble, Double edism) {
        if (edism == 0) {edism = 1.0;}
        if ((aDouble % edism) > 0) {
            return fCount.format((aDouble - (aDouble % edism)) / edism) + " / " + fCount.format(aDouble % edism);
        }
        return fCount.format(aDouble / edism);
    }

    /**
     * Yields midnight of the given year-month-day in the default time zone. Unparseable text
     * leaves the current date and time in place.
     */
    public static Calendar parseDat (String datIn) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar res = Calendar.getInstance();
        try {
            res.setTime(df.parse(datIn));
        } catch (ParseException ignored) {}
        return res;
    }

    /**
     * fCount shows up to three decimals with grouping, fCen and fSum exactly two (fSum grouped),
     * and fInput up to two without grouping. These are initialised with the class, so strMip above
     * can use fCount.
     */
    public static DecimalFormat fCount = new DecimalFormat("##,##0.###");
    public static DecimalFormat fCen = new DecimalFormat("####0.00");
    public static DecimalFormat fSum = new DecimalFormat("##,##0.00");
    public static DecimalFormat fInput = new DecimalFormat("####0.##");
    public static boolean flagCountControl = false;
    public static boolean flagVAN = false;
    public static Integer maxSaleProc = 100;

    /**
     * Math.abs makes an initDat in the future count the same as one in the past.
     */
    public Boolean testYandexAd(){
        return ((getOrgID().equalsIgnoreCase("")) && (Math.abs(getDeltaDemo()) >= demoDayCount));
    }
}
