/*
 * Keeps a history of saved frame images in an SQLite table named history inside history.db. Each
 * row holds a saved image path with its source video path, frame number, video date string and
 * save time. insertHistory and deleteHistory change the table through private helpers that open,
 * use and close the database in their own transaction. Both then rewrite an XML copy of the
 * surviving history on external storage, and insertHistory also trims the table to the newest 110
 * rows. getHistory reads rows newest first, keeping only those whose image file still exists, and
 * getDateProperty looks up the stored video date for one image.
 */
package sony.sdna.caracal.History;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.SavedFileInfo;

public class HistoryDatabaseHelper extends SQLiteOpenHelper {

    private final String LOG_TAG = "History";

    /**
     * The table itself is named "history".
     */
    private static final String DATABASE_FILE_NAME = "history.db";
    /**
     * Column definitions keep their trailing commas so onCreate can append them in sequence. The
     * resulting column order _id, path, vpath, frame, vdate, date is the order that the six
     * placeholders in insert follow.
     */
    private static final String ID = "_id integer primary key autoincrement not null,";
    private static final String PATH = "path = '";
    private static final String ORDER_BY_DATE = "date ASC";
    private static final String DATABASE_NAME = "historyAmount";
    private static final int DATABASE_VERSION = 1;

    /**
     * Upper bound on rows kept after each insertHistory; refleshDB removes the oldest rows beyond
     * it.
     */
    private static final int MAX_RECORDS = 110;
    private static final String OIGINAL_VIDEO_PATH = "vpath text,";
    private static final String OIGINAL_VIDEO_DATE = "vdate text,";
    private static final String OIGINAL_VIDEO_FRAMENO = "frame integer,";

    // コンストラクタ
    public HistoryDatabaseHelper(Context context) {
        // getWritableDatabase or getReadableDatabase opens history.db on first use and calls
        // onCreate when the database is first created.
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
    }

    //　データベース生成
    @Override
    public void onCreate(SQLiteDatabase db) {
        CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::onCreate");
        // If the create statement fails, the error is logged and endTransaction rolls back,
        // because setTransactionSuccessful is never reached.
        db.beginTransaction();
        try {
            StringBuilder sb = new StringBuilder();     // create文
            sb.append("create table history(");
            sb.append(ID);
            // path is unique, so a second row for the same image path is rejected; insertHistory
            // removes any old row first.
            sb.append("path text unique not null,");
            sb.append(OIGINAL_VIDEO_PATH);
            sb.append(OIGINAL_VIDEO_FRAMENO);
            sb.append(OIGINAL_VIDEO_DATE);
            sb.append("date integer");
            sb.append(");");

            db.execSQL(sb.toString());

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            CaracalLog.v(LOG_TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    //　データベース更新
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; the table is not changed between versions.
        CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::onUpgrade");
    }

    // デリートテーブル
    public void deleteTable() {
        CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::deleteTable");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            // After the drop, onCreate runs its own transaction on the same connection, leaving an
            // empty table with the same schema before db is closed.
            db.execSQL("drop table if exists history");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            CaracalLog.v(LOG_TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }

        // 新しくテーブルを作成するために
        onCreate(db);

        db.close();
    }

    //　インサート
    private void insert(String path, String vpath, long frame, String vdate, long date) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            // Parameter 1 (_id) is left unbound, so it is null and SQLite assigns the next
            // autoincrement id. Parameters 2 to 6 follow the create order path, vpath, frame,
            // vdate, date.
            SQLiteStatement stmt = db.compileStatement("insert into history values (?, ?, ?, ?, ?, ?);");
            stmt.bindString(2, path);
            stmt.bindString(3, vpath);
            stmt.bindLong(4, frame);
            stmt.bindString(5, vdate);
            stmt.bindLong(6, date);

            // A unique-constraint clash on path throws an SQLException subclass, which is logged,
            // and the insert is rolled back.
            stmt.executeInsert();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            CaracalLog.v(LOG_TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    //　デリート
    private void delete(String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Removes at most one row, since path is unique; a path with no row changes nothing.
            SQLiteStatement stmt = db.compileStatement("delete from history where (path = ?);");
            stmt.bindString(1, path);

            stmt.execute();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            CaracalLog.v(LOG_TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Keeps the MAX_RECORDS newest rows by date. Rows are read oldest first and the first count
     * minus 110 paths are collected; for example, 113 rows give 3 deletions of the three oldest.
     * With 110 or fewer rows the loop does not run.
     */
    private void refleshDB() {
        ArrayList<String> deleteList = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();

        String[] projection = {"path"};

        Cursor cur = db.query("history", projection, null, null, null, null, ORDER_BY_DATE);
        if (cur != null) {
            int nDataNum = cur.getCount();
            int id;
            String path;

            cur.moveToFirst();
            for (int i = 0; i < nDataNum - MAX_RECORDS; i++) {
                id = cur.getColumnIndex("path");
                if (id >= 0) {
                    path = cur.getString(id);
                    deleteList.add(path);
                }
                cur.moveToNext();
            }

            // The read connection is closed before deleting because each delete call opens and
            // closes the database itself.
            cur.close();
            db.close();

            //ほんとに削除
            if(deleteList.size() > 0) {
                for(int i=0; i < deleteList.size(); i++) {
                    CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::refleshDB delete: " + deleteList.get(i));
                    delete(deleteList.get(i));
                }
            }
        }
    }

    /**
     * Rewrites <external storage>/framegrabber/db.xml from scratch, with one history element per
     * entry that getHistory returns, newest first; entries whose image file is gone are left out.
     * Attribute values are escaped with TextUtils.htmlEncode. Any error, including a storage
     * permission refusal, is only logged.
     */
    private void writeDatabase() {

        // 履歴を読み込む
        ArrayList<SavedFileInfo> fileInfoList = new ArrayList<SavedFileInfo>();
        getHistory(fileInfoList);


        final String dirPath = Environment.getExternalStorageDirectory().getPath() + "/framegrabber/";
        final String fileName = "db.xml";
        final String newline = "\n";

        try {
            // フォルダを作る
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // ファイルを作る
            File file = new File(dirPath + fileName);
            if (file.exists()) {
                // The old file is removed so createNewFile can succeed; if creation still fails,
                // nothing is written.
                file.delete();
            }

            if (file.createNewFile()) {
                // ファイルに書き込む
                try (OutputStream out = new FileOutputStream(file)) {
                    String text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + newline;
                    out.write(text.getBytes());
                    text = "<framegrabber>" + newline;
                    out.write(text.getBytes());
                    for(int i=0; i < fileInfoList.size(); i++ ){
                        SavedFileInfo fileInfo = fileInfoList.get(i);
                        text = String.format("\t<history file=\"%s\" original_file=\"%s\" original_frameno=\"%d\"/>" + newline,
                                TextUtils.htmlEncode(fileInfo.savedFilePath), TextUtils.htmlEncode(fileInfo.originalVideoPath),
                                fileInfo.originalFrameNumber);
                        out.write(text.getBytes());
                    }
                    text = "</framegrabber>" + newline;
                    out.write(text.getBytes());
                }
            }
        } catch (IOException e) {
            CaracalLog.printStackTrace(e);
        } catch (SecurityException e) {
            CaracalLog.printStackTrace(e);
        } catch (Throwable e) {
            CaracalLog.printStackTrace(e);
        }
    }

    // 履歴を追加する
    // @param path 保存した画像のパス
    // @param vpath 保存ビデオのパス
    // @param frame 保存ビデオのフレーム番号
    // @param vdate 保存ビデオの日付
    // @param date  保存されたフレームの日付
    public void insertHistory(String path, String vpath, long frame, String vdate, long date) {
        CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::insertHistory: " + path);
        // Deleting first lets a re-saved path get a fresh row with the new date instead of failing
        // on the unique path column. Trimming and the XML rewrite then see the final table.
        delete(path);
        insert(path, vpath, frame, vdate, date);
        refleshDB();
        writeDatabase();
    }

    // 履歴を削除する
    public void deleteHistory(String path) {
        CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::deleteHistory: " + path);
        delete(path);
        // The XML copy is rewritten even if no row matched the path.
        writeDatabase();
    }

    // 存在している履歴のパスを取得する
    public int getHistory(ArrayList<SavedFileInfo> fileInfoList) {
        // Appends to the caller's list rather than clearing it, and returns the list's size
        // afterwards, or -1 if the query gives no cursor. Rows come newest date first; a row whose
        // image file no longer exists is skipped but stays in the table.
        CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::getHistory");

        SQLiteDatabase db = getReadableDatabase();

        String sort = "date DESC";
        String[] projection = {
                "path",
                "vpath",
                "frame"
        };

        Cursor cur = db.query("history", projection, null, null, null, null, sort);
        if (cur == null) {
            return -1;
        }
        int nDataNum = cur.getCount();
        int id;
        String path = "";
        String video_path = "";
        long frameNo = -1;

        CaracalLog.d(LOG_TAG, "History num = " + nDataNum);

        cur.moveToFirst();
        for (int i = 0; i < nDataNum; i++) {
            // Per-row defaults: an empty path, which fails the exists check below, and frame -1.
            path = "";
            video_path = "";
            frameNo = -1;
            id = cur.getColumnIndex("path");
            if (id >= 0) {
                path = cur.getString(id);
            }
            File file = new File(path);
            if (!file.exists()) {
                cur.moveToNext();
                continue;
            }
            id = cur.getColumnIndex("vpath");
            if (id >= 0) {
                video_path = cur.getString(id);
            }
            id = cur.getColumnIndex("frame");
            if (id >= 0) {
                frameNo = cur.getLong(id);
            }
            CaracalLog.d(LOG_TAG, path + "(" + video_path + ", " + frameNo + ")");
            SavedFileInfo fileInfo = new SavedFileInfo();
            fileInfo.savedFilePath = path;
            fileInfo.originalVideoPath = video_path;
            fileInfo.originalFrameNumber = frameNo;

            fileInfoList.add(fileInfo);
            cur.moveToNext();
        }

        cur.close();
        db.close();

        return fileInfoList.size();
    }

    /**
     * Returns the vdate string stored for an exact path match, or an empty string when there is no
     * row or no cursor. With the unique path column, at most one row matches.
     */
    public String getDateProperty(String path) {
        String date = "";
        CaracalLog.v(LOG_TAG, "HistoryDatabaseHelper::getDateProperty");

        SQLiteDatabase db = getReadableDatabase();

        String[] projection = {
                "vdate"
        };
        String selection = "path = ?";
        String[] selectionArgs = { String.valueOf(path) };

        Cursor cur = db.query("history", projection, selection, selectionArgs, null, null, null);
        if (cur == null) {
            return date;
        }
        cur.moveToFirst();
        for (int i = 0; i < cur.getCount(); i++) {
            int id = cur.getColumnIndex("vdate");
            if (id >= 0) {
                date = cur.getString(id);
                break;
            }
            cur.moveToNext();
        }

        cur.close();
        db.close();

        return date;
    }
}
