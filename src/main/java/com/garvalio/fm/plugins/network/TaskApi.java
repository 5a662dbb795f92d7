/*
 * Runs resumable HTTP downloads as the plugin "fm.task" on a fixed pool of ten threads and keeps
 * each task's state in an SQLite table, so tasks survive restarts. download finds or creates a
 * DataTask row by URL and submits a Callable that writes the response into the task's file using a
 * Range request. Its Future is stored in the tasks map by task id, where pause and cancel find it
 * and rewrite the row's status column. DataTask defines the table columns, serializes to map and
 * JSON, and loads cursor values, all by reflection over its own declared fields. The database and
 * preferences are created in an ActivityEvent onCreate override, so operations that touch them
 * rely on that having run.
 */
package com.garvalio.fm.plugins.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskApi extends PluginBase {

    /**
     * Null until onCreate runs; closed in onDestroy.
     */
    private DatabaseHelper databaseHelper;
    private ExecutorService executor;
    /**
     * Running downloads keyed by task id; worker threads remove entries on finish or error while
     * plugin methods iterate and remove, hence a concurrent map.
     */
    private Map<String, Future<DataTask>> tasks;
    /**
     * Caps concurrent downloads at ten; further submissions wait in the pool's queue.
     */
    private static final int MAX_THREADS = 10;
    /**
     * Persisted under "autoResume" in the "FmDataTask" preferences, defaulting to true.
     */
    private boolean autoResume;
    private SharedPreferences sharedPreferences;


    public TaskApi(){
        tasks = new ConcurrentHashMap<>();
        executor = Executors.newFixedThreadPool(MAX_THREADS);
        new ActivityEvent(){
            @Override
            public void onCreate() {
                super.onCreate();
                // The database sits in the same base directory as the downloaded files, and its
                // columns come from DataTask's field names.
                File databaseName = new File(getBaseFile(),"FmDataTask.db");
                databaseHelper = new DatabaseHelper(databaseName.getAbsolutePath(),"FmDataTask");
                databaseHelper.createTable(DataTask.keys());

                sharedPreferences = context.getSharedPreferences("FmDataTask",Context.MODE_PRIVATE);
                autoResume = sharedPreferences.getBoolean("autoResume",true);
                // At startup, resume() restarts every row whose status is 0 or 2.
                if (autoResume) resume();

            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // shutdownNow interrupts running workers, which leave through their interrupt
                // checks without writing a final status.
                executor.shutdownNow();
                databaseHelper.close();
            }
        };
    }

    @Override
    public String name() {
        return "fm.task";
    }

    /**
     * 是否自动恢复任务
     * @param request
     */
    private void setAutoResume(PluginRequest request){
        // A missing flag counts as true; apply writes the preference asynchronously.
        autoResume = request.getBoolean("autoResume",true);
        sharedPreferences.edit().putBoolean("autoResume",autoResume).apply();
    }

    /**
     * 任务暂停
     * @param request
     */
    private void pause(PluginRequest request){
        // Acts only on a task with a live Future here and a stored status of 2; a task still
        // waiting for its first chunk has status 0, so this returns without cancelling it.
        String taskId = request.getString("task","");
        if (tasks.containsKey(taskId)){
            DataTask dataTask = cursor2DataTask(databaseHelper.query("taskId",taskId));
            if (dataTask.getStatus() != 2) return;
            // cancel(true) interrupts the worker, whose loop returns without writing, so the
            // status 0 written below is the final stored value.
            tasks.get(taskId).cancel(true);
            tasks.remove(taskId);
            databaseHelper.update(new HashMap<String,Object>(){{put("status",0);}},"taskId=?", new String[]{taskId});
        }
    }

    /**
     * 任务暂停，所有任务
     */
    private void pause(){
        // Cancels every future first, then marks paused only the rows in status 2; rows in other
        // states keep theirs, and the map is emptied at the end.
        for (String taskId:tasks.keySet()) {
            tasks.get(taskId).cancel(true);
            final DataTask dataTask = cursor2DataTask(databaseHelper.query("taskId",taskId));
            if(dataTask.getStatus() != 2) continue;

            databaseHelper.update(new HashMap<String,Object>(){{put("status",0);}},"taskId=?", new String[]{dataTask.getTaskId()});
        }
        tasks.clear();
    }

    /**
     * 恢复任务
     */
    private void resume(PluginRequest request){
        // The task id doubles as the response callback, so progress goes to the same id; the
        // stored url is copied into the request because download looks the row up by URL.
        String taskId = request.getString("task","");
        DataTask dataTask = cursor2DataTask(databaseHelper.query("taskId",taskId));
        // Status 2 is accepted because an interrupted worker leaves its row in 2.
        if (dataTask.getStatus() == 0 || dataTask.getStatus() == 2){
            request.put("url",dataTask.getUrl());
            download(request,new PluginResponse(this,taskId));
        }
    }

    /**
     * Builds each request from the row's JSON, so it carries the url, and reuses the row's task
     * id.
     */
    private void resume(){
        Cursor cursor = databaseHelper.query();
        while (cursor.moveToNext()){
            DataTask dataTask = cursor2DataTask(cursor);
            if (dataTask.getStatus() == 0 || dataTask.getStatus() == 2){
                download(new PluginRequest(dataTask.toObject()),new PluginResponse(this,dataTask.getTaskId()));
            }

        }
    }


    /**
     * 取消任务
     * @param request
     */
    private void cancel(PluginRequest request){
        // Works like pause(request) but writes -1 and skips tasks already at -1; the partial file
        // stays on disk.
        String taskId = request.getString("task","");
        if (tasks.containsKey(taskId)){
            DataTask dataTask =cursor2DataTask(databaseHelper.query("taskId",taskId));
            if (dataTask.getStatus() == -1)return;
            tasks.get(taskId).cancel(true);
            tasks.remove(taskId);
            databaseHelper.update(new HashMap<String,Object>(){{put("status",-1);}},"taskId=?", new String[]{taskId});
        }
    }

    /**
     * Cancels every running future, marks each row not already at -1, then empties the map.
     */
    private void cancel(){
        for (String taskId:tasks.keySet()) {
            tasks.get(taskId).cancel(true);
            final DataTask dataTask = cursor2DataTask(databaseHelper.query("taskId",taskId));
            if(dataTask.getStatus() == -1) continue;

            databaseHelper.update(new HashMap<String,Object>(){{put("status",-1);}},"taskId=?", new String[]{dataTask.getTaskId()});
        }
        tasks.clear();
    }

    /**
     * Returns an empty JSON object when no row has this id.
     */
    private void  getStatus(PluginRequest request,PluginResponse response){
        String taskId = request.getString("task","");
        Cursor cursor = databaseHelper.query("taskId",taskId);
        if (cursor != null && cursor.getCount() >= 1){
            DataTask dataTask = cursor2DataTask(cursor);
            response.onSuccess(dataTask.toObject());
        }else {
            response.onSuccess(new JSONObject());
        }
    }

    /**
     * Returns every row, in any status, as a JSON array.
     */
    private void getStatus(PluginResponse response){
        Cursor cursor = databaseHelper.query();
        List<JSONObject> tasks = new ArrayList<>();
        while (cursor.moveToNext()){
            tasks.add(cursor2DataTask(cursor).toObject());
        }
        response.onSuccess(new JSONArray(tasks));
    }


    /**
     * 下载
     * @param request
     * @param response
     * @return
     */
    private String download(PluginRequest request, final PluginResponse response){
        // The caller's callback id becomes the task key used by the map and the row.
        final String url = request.getString("url","");
        final String taskId = response.getCallback();
        // The row is looked up by URL, not by id, so a second download of the same URL reuses its
        // row and file and overwrites the stored task id.
        final Cursor cursor = databaseHelper.query("url",url);
        final DataTask dataTask =cursor2DataTask(cursor);

        //更新任务
        dataTask.setUrl(url);
        // An existing row keeps its file path; a new task gets a fresh random file from
        // cursor2DataTask.
        dataTask.setTaskId(taskId);

        Callable<DataTask> callableTask =new Callable<DataTask>() {
            @Override
            public DataTask call() throws Exception {
                try {
                    HttpURLConnection connection= (HttpURLConnection) new URL(url).openConnection();
                    // The resume offset is the file's size on disk, not the stored current; a
                    // 5000-byte file yields "Range: bytes=5000-".
                    long current = new File(dataTask.getPath()).length();

                    dataTask.setCurrent(current);
                    dataTask.setStatus(0);
                    connection.addRequestProperty("Range","bytes=" + current + "-");
                    // Asks for the body uncompressed, so the content length and byte offsets match
                    // the bytes written to the file.
                    connection.addRequestProperty("Accept-Encoding","identity");
                    connection.setDoInput(true);
                    connection.connect();
                    int code = connection.getResponseCode();


                    // Only 200 and 206 are accepted; any other code is reported through onError
                    // without touching the row.
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL){//判断是否请求成功
                        response.onError(connection.getResponseMessage());
                        return dataTask;
                    }

                    if (code == HttpURLConnection.HTTP_OK) current = 0;//服务器忽略 Range，返回整个文件：从头写
                    //更新任务
                    long total = current + connection.getContentLength();
                    dataTask.setTotal(total);

                    //读流
                    InputStream inputStream = connection.getInputStream();
                    int length;
                    byte[] buff = new byte[8192];
                    // Each chunk is written at the current offset, marks the task as downloading,
                    // updates the row and reports a percentage, e.g. current 10000 of total 20000
                    // gives 50 by integer division.
                    while ((length = inputStream.read(buff)) > 0){
                        if (Thread.currentThread().isInterrupted()){//暂停或取消状态（cancel(true) 中断本线程）
                            inputStream.close();
                            return dataTask;
                        }
                        // writeFile opens and closes the file for every chunk.
                        writeFile(dataTask.getPath(),current,buff,length);//写文件
                        //更新状态
                        dataTask.setStatus(2);
                        current +=length;
                        dataTask.setCurrent(current);
                        //更新数据库
                        databaseHelper.update(dataTask.toMap(),"url=?", new String[]{url});
                        //进度
                        response.onProgress(dataTask.current *100/dataTask.getTotal());
                    }
                    inputStream.close();
                    // On completion, status 1 is stored and the map entry removed before onSuccess
                    // runs.
                    dataTask.setStatus(1);
                    //更新数据库
                    databaseHelper.update(dataTask.toMap(),"url=?", new String[]{url});
                    tasks.remove(taskId);
                    response.onSuccess(dataTask.toObject());
                    return dataTask;
                } catch (IOException e) {//网络或写文件出错：暂停任务并报错（暂停或取消时除外）
                    // Returning before touching the row keeps the status that pause or cancel
                    // already wrote.
                    if (Thread.currentThread().isInterrupted()) return dataTask;
                    tasks.remove(taskId);
                    dataTask.setStatus(0);
                    databaseHelper.update(dataTask.toMap(),"url=?", new String[]{url});
                    response.onError(e.toString());
                    return dataTask;
                }

            }
        };

        // The Future is stored under taskId so pause and cancel can interrupt it.
        Future<DataTask> task = executor.submit(callableTask);
        tasks.put(taskId,task);

        // This reuses the URL lookup from above: a match means the row is updated, otherwise a new
        // row is inserted.
        if (cursor != null && cursor.getCount() > 0){
            //更新数据库
            databaseHelper.update(dataTask.toMap(),"url=?", new String[]{url});
        }else {
            //插入
            databaseHelper.insert(dataTask.toMap());
        }

        return taskId;
    }

    //获取基础目录
    private File getBaseFile(){
        File file ;
        // With emulated external storage files go to the app-specific external directory,
        // otherwise to a "FmDataTask" folder under internal storage, created if absent.
        if (Environment.isExternalStorageEmulated()){
            file = context.getExternalFilesDir("FmDataTask");
        }else {
            file = new File(context.getFilesDir(),"FmDataTask");
            if (!file.exists()) file.mkdirs();
        }
        return file;
    }

    //随机生成文件
    private File getRandomFile(){
        // A UUID name gives each new task its own file, created empty so the first request asks
        // for bytes=0-.
        String fileName = UUID.randomUUID().toString();
        File file = new File(getBaseFile(),fileName);
        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }



    //写文件
    private void writeFile(String path,long index,byte[] bytes,int len) throws IOException {
        // Writes len bytes at position index, creating the file if needed; errors are printed and
        // rethrown so the worker's IOException handler marks the task paused.
        try {
            File file = new File(path);
            if (!file.exists()) file.createNewFile();

            RandomAccessFile randomAccessFile = new RandomAccessFile(path,"rw");
            randomAccessFile.seek(index);
            randomAccessFile.write(bytes,0,len);
            randomAccessFile.close();
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    //游标转任务对象，无记录时新建任务并分配随机文件
    private DataTask cursor2DataTask(Cursor cursor){
        // With no row, this builds a new status-0 task and creates a random file on disk as a side
        // effect.
        DataTask dataTask = new DataTask();
        if (cursor ==null || cursor.getCount() < 1){
            dataTask.setStatus(0);
            dataTask.setPath(getRandomFile().getAbsolutePath());

        }else {
            // A cursor not yet positioned is moved to its first row; one already advanced by
            // moveToNext, as in the resume loop, is read at its current row.
            if (cursor.isBeforeFirst()) cursor.moveToFirst();
            for (String key : DataTask.keys()) {
                // Every column is read as a string, and set converts it to the field's type.
                String value = cursor.getString(cursor.getColumnIndex(key));
                dataTask.set(key,value);
            }
        }
        return dataTask;
    }

    /**
     * Wraps one SQLite table whose name is fixed at construction.
     */
    public class DatabaseHelper {

        private SQLiteDatabase db;
        private String table;

        public DatabaseHelper(String path,String table){
            this.db = SQLiteDatabase.openOrCreateDatabase(path,null);
            this.table = table;
        }

        public void createTable(List<String> fields){
            // Each field other than "id" becomes a text column defaulting to empty, and the
            // trailing comma is cut below: fields taskId and url give "...autoincrement,taskId
            // text default '',url text default '')".
            String sql = "create table if not exists '" + table + "'(id integer primary key autoincrement,";

            for (String field:fields){
                if (!"id".equals(field)){
                    sql +=field + " text default '',";
                }
            }

            sql = sql.substring(0,sql.length()-1) + ")";
            db.execSQL(sql);
        }

        @SuppressWarnings("unused")
        public long insert(Map<String,Object> map){
            return db.insert(table,"",getContentValues(map));
        }

        @SuppressWarnings("unused")
        public long replace(Map<String,Object> map){
            return db.replace(table,"",getContentValues(map));
        }

        @SuppressWarnings("unused")
        public int delete(String whereClause, String[] whereArgs){
            return db.delete(table,whereClause,whereArgs);
        }

        public int update(Map<String,Object> map,String whereClause,String[] whereArgs ){
            return db.update(table,getContentValues(map),whereClause,whereArgs );
        }

        @SuppressWarnings("unused")
        public Cursor query(){
            return db.rawQuery("select * from " + table,null);
        }

        @SuppressWarnings("unused")
        public Cursor query(String column, String value){
            // The column name is concatenated into the SQL while the value is bound as a
            // parameter.
            return db.rawQuery("select * from " + table + " where " + column+ " = ?",new String[]{value});
        }

        @SuppressWarnings("unused")
        public Cursor query(String sql, String[] args){
            return db.rawQuery(sql,args);
        }

        @SuppressWarnings("unused")
        public Cursor query(Map<String,Object> where){
            // "where 1=1" lets every condition start with "and"; an empty map returns all rows.
            String sql = "select * from " + table + " where 1=1 ";
            List<String> args = new ArrayList<>();

            for (String column:where.keySet()){
                sql +="and " + column + " = ? ";
                args.add(String.valueOf(where.get(column)));
            }

            return db.rawQuery(sql,args.toArray(new String[0]));
        }

        @SuppressWarnings("unused")
        public void close(){
            db.close();
        }

        /**
         * Every value is stored as its toString form, matching the all-text columns.
         */
        private ContentValues getContentValues(Map<String,Object> map){
            ContentValues contentValues =new ContentValues();
            for (String key:map.keySet()){
                contentValues.put(key,map.get(key).toString());
            }
            return contentValues;
        }
    }

    /**
     * Its declared fields define both the table schema and the JSON sent to callers.
     */
    public static class  DataTask{

        /**
         * Field names in reflection order, used as the column list and as the keys read from a
         * cursor.
         */
        public static List<String> keys(){
            List<String> list =new ArrayList<>();
            for (Field field:DataTask.class.getDeclaredFields()) {
                list.add(field.getName());
            }
            return list;
        }

        private String taskId;
        private String url;
        private String path;
        private long current;
        private long total;
        private int status;//0:暂停 1完成 2下载中 -1:取消

        public DataTask() {
        }

        @SuppressWarnings("unused")
        public DataTask(JSONObject jsonObject){
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                try {
                    set(key,jsonObject.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @SuppressWarnings("unused")
        public DataTask(Map<String,Object> map){
            for (String key:map.keySet()){
                set(key,map.get(key));
            }
        }

        /**
         * Returns null for a name that matches no field.
         */
        @SuppressWarnings("all")
        public Object get(String params){
            Class<?> clzz = getClass();
            try {
                Field fid = clzz.getDeclaredField(params);
                fid.setAccessible(true);//私有属性打开
                return fid.get(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        public void set(String params,Object value){
            Class clzz = getClass();
            try {
                Field fid = clzz.getDeclaredField(params);
                fid.setAccessible(true);//私有属性打开
                Class type = fid.getType();
                if (type == int.class){
                    fid.set(this,Integer.valueOf(value.toString()));
                }else if (type == long.class){
                    fid.set(this,Long.valueOf(value.toString()));
                }else {
                    fid.set(this,type.cast(value));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public JSONObject toObject(){
            return new JSONObject(toMap());
        }

        /**
         * Values are stored as strings, so JSON sent to callers carries "current":"5000" rather
         * than a number; a null field throws inside the try and its key is left out.
         */
        public Map<String,Object> toMap(){
            Map<String,Object> map =new HashMap<>();
            for (Field field : getClass().getDeclaredFields()) {
                try {
                    field.setAccessible(true);//私有属性打开
                    map.put(field.getName(),field.get(this).toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return map;
        }

        @Override
        public String toString() {
            return toObject().toString();
        }

        //以下为get and set
        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getCurrent() {
            return current;
        }

        public void setCurrent(long current) {
            this.current = current;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
