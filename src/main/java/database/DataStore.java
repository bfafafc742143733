/*
 * Keeps orders, articles, chat channels, chat messages and extras in one SQLite file, one table
 * each, reached through five inner classes that share this helper's connection. Reads pass through
 * query, which parses column 0 of each row as JSON and maps it to a record, and through first,
 * which takes the head of that list. Most writes pass through store, an update on the key column
 * followed by an insert when no row matched, so saving a record again keeps one row and its rowid.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import status.OrderStatus;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/** The service's SQLite store: each row keeps its looked-up columns and the record's JSON. */
public class DataStore extends SQLiteOpenHelper {
    public final Orders orders = new Orders();
    public final Articles articles = new Articles();
    public final ChatChannels chatChannels = new ChatChannels();
    public final ChatMessages chatMessages = new ChatMessages();
    public final Extras extras = new Extras();

    public DataStore(Context context) {
        // SQLiteOpenHelper runs onCreate only when the file does not exist yet, and the version
        // number decides when onUpgrade is called.
        super(context, "skat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares a key or index; ids and channel names stay single only because writes
        // go through store, while extras are replaced wholesale and chat messages keep every
        // insert.
        db.execSQL("CREATE TABLE orders (id INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE articles (id INTEGER, key TEXT, json TEXT)");
        db.execSQL("CREATE TABLE chat_channels (name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE chat_messages (channel TEXT, json TEXT)");
        db.execSQL("CREATE TABLE extras (id INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Column 0 of every row the query gives, in row order. */
    private <T> List<T> query(Function<JSONObject, T> f, String sql, Object... args) {
        // Every argument is bound as text, e.g. id 5 becomes "5"; SQLite's INTEGER affinity on the
        // id column still lets it equal the stored 5.
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = String.valueOf(args[i]);
        }
        List<T> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, a)) {
            while (c.moveToNext()) {
                // Column 0 must hold JSON object text; one bad row ends the whole read with
                // IllegalStateException.
                result.add(f.apply(parse(c.getString(0))));
            }
        }
        return result;
    }

    private <T> T first(List<T> rows) {
        // Null when nothing matched; with several matching rows, the first one the query returned
        // wins.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        // Arguments alternate name and value, so the array length must be even; e.g. values("id",
        // 5, "json", s) stores id as "5", and a null value stays SQL NULL.
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], kv[i + 1] == null ? null : String.valueOf(kv[i + 1]));
        }
        return v;
    }

    /** Updates the row whose first column matches, or inserts one (keeping the rows' order). */
    private synchronized void store(String table, Object... kv) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = values(kv);
        // kv[0] and kv[1] are the key column and its value, e.g. store("orders", "id", 7, ...)
        // updates where id = '7'; all pairs, the key included, are written either way.
        if (db.update(table, v, kv[0] + " = ?", new String[] {String.valueOf(kv[1])}) == 0) {
            db.insert(table, null, v);
        }
    }

    public class Orders {
        public Order getById(int id) {
            OrderRecord r = find(id);
            return r == null ? null : new Order(r);
        }

        public OrderRecord find(int id) {
            return first(query(o -> new Order(o).data, "SELECT json FROM orders WHERE id = ?", id));
        }

        public List<OrderRecord> getAll() {
            // store updates in place and leaves the rowid alone, so a saved order keeps its
            // position in this list.
            return query(o -> new Order(o).data, "SELECT json FROM orders ORDER BY rowid");
        }

        public List<OrderRecord> getCompleted() {
            List<OrderRecord> result = new ArrayList<>();
            // Filters in Java over every stored order; a null status never counts as ended.
            for (OrderRecord r : getAll()) {
                if (OrderStatus.isFinal(r.status)) {
                    result.add(r);
                }
            }
            return result;
        }

        public List<OrderRecord> getReserved() {
            List<OrderRecord> result = new ArrayList<>();
            for (OrderRecord r : getAll()) {
                if (r.reserved && !OrderStatus.isFinal(r.status)) {
                    result.add(r);
                }
            }
            return result;
        }

        /** The earliest stored order of this driver (not one offered to all) that has not ended. */
        public Order getFirstUnfinished() {
            for (OrderRecord r : getAll()) {
                if (!r.free && !OrderStatus.isFinal(r.status)) {
                    return new Order(r);
                }
            }
            return null;
        }

        public void save(Order order) {
            update(order.data);
        }

        public void update(OrderRecord r) {
            // The JSON column comes from wrapping the record in an Order and calling toJson.
            store("orders", "id", r.id, "json", new Order(r).toJson());
        }

        public void delete(int id) {
            getWritableDatabase().delete("orders", "id = ?", new String[] {String.valueOf(id)});
        }

        /** Deletes the ended orders, except direct ones kept for sync. */
        public void cleanup() {
            // Only the needsSync flag decides which ended orders stay.
            for (OrderRecord r : getCompleted()) {
                if (!r.needsSync) {
                    delete(r.id);
                }
            }
        }
    }

    public class Articles {
        public List<ArticleRecord> getAll() {
            return query(ArticleRecord::new, "SELECT json FROM articles ORDER BY id");
        }

        public ArticleRecord find(int id) {
            return first(query(ArticleRecord::new, "SELECT json FROM articles WHERE id = ?", id));
        }

        public ArticleRecord findByKey(String key) {
            // A null key binds as the text "null" through String.valueOf, which does not equal a
            // SQL NULL key column.
            return first(query(ArticleRecord::new, "SELECT json FROM articles WHERE key = ?", key));
        }

        public void delete(int id) {
            getWritableDatabase().delete("articles", "id = ?", new String[] {String.valueOf(id)});
        }

        public void clear() {
            getWritableDatabase().delete("articles", null, null);
        }

        public void markRead(int id) {
            // Read, change and write back; an unknown id does nothing.
            ArticleRecord r = find(id);
            if (r != null) {
                r.read = true;
                save(r);
            }
        }

        public void save(ArticleRecord r) {
            // key gets its own column for findByKey, while store matches rows by id.
            store("articles", "id", r.id, "key", r.key, "json", r.toJson());
        }
    }

    public class ChatChannels {
        public ChatChannelRecord find(String name) {
            // Reads the type column directly because this table keeps no JSON for query to parse;
            // an unknown name gives null.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT type FROM chat_channels WHERE name = ?", new String[] {name})) {
                return c.moveToNext() ? new ChatChannelRecord(name, c.getString(0)) : null;
            }
        }

        public void save(ChatChannelRecord r) {
            store("chat_channels", "name", r.name, "type", r.type);
        }
    }

    public class ChatMessages {
        /** Messages of every channel of type "global". */
        public List<ChatMessage> getGlobal(ChatChannel channel) {
            // The inner join drops messages whose channel was never saved through ChatChannels.
            return query(ChatMessage::new, "SELECT m.json FROM chat_messages m JOIN chat_channels c"
                + " ON m.channel = c.name WHERE c.type = ? ORDER BY m.rowid", "global");
        }

        public List<ChatMessage> getForChannel(ChatChannel channel) {
            return query(ChatMessage::new, "SELECT json FROM chat_messages WHERE channel = ? ORDER BY rowid",
                channel.getName());
        }

        public void add(ChatMessage m) {
            // Inserts without store, so each call adds a row, even for a message already stored.
            getWritableDatabase().insert("chat_messages", null, values("channel", m.channel, "json", m.toJson()));
        }
    }

    public class Extras {
        public ExtraRecord find(int id) {
            return first(query(ExtraRecord::new, "SELECT json FROM extras WHERE id = ?", id));
        }

        public List<ExtraRecord> getAll() {
            return query(ExtraRecord::new, "SELECT json FROM extras ORDER BY rowid");
        }

        /** Replaces the stored extras with these. */
        public void saveAll(List<ExtraRecord> records) {
            SQLiteDatabase db = getWritableDatabase();
            // The delete and the inserts share one transaction: setTransactionSuccessful is
            // reached only if no insert threw, so an exception rolls back to the old rows; an
            // empty list leaves the table empty.
            db.beginTransaction();
            try {
                db.delete("extras", null, null);
                for (ExtraRecord r : records) {
                    db.insert("extras", null, values("id", r.id, "json", r.json));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
