/*
 * Runs fetch, add, update and remove requests as parameterized SQL against one table, reading
 * connection settings from the global config. executeSQL picks the connection: either the queue's
 * shared transactional one, kept as an RPCManager attribute per database and ended by the
 * onSuccess, onFailure or freeResources callbacks, or a fresh auto-commit one closed after the
 * call. It then runs prepareIncludes, which sets the fromClause and includedColumns fields.
 * column, selectList, query and fetchRow all read those two fields, so prepareIncludes must run
 * before any of them for each request. Criteria become a WHERE clause through whereClause,
 * criterionSQL and fieldCondition. Values pass through toJDBC on the way in and fromJDBC on the
 * way out.
 */
package com.belvenix.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.belvenix.base.Config;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;

/**
 * A DataSource over one table of a JDBC database (sql.&lt;dbName&gt;.driver|url|user|password).
 * Every value goes into the SQL as a parameter; table and column names come from the definition
 * and are quoted.
 * <p>
 * Requests of one queue that modify data, and the requests after them, share one connection per
 * database, kept on the RPCManager; it is committed in onSuccess and rolled back in onFailure.
 */
public class SQLDataSource extends BasicDataSource implements ISQLDataSource {

    private static Logger log = new Logger(SQLDataSource.class.getName());

    // RPCManager attribute holding the open transaction's connection, one per database
    private static final String TRANSACTION_ATTRIBUTE = "SQLDataSource.transaction.";

    // of the request being run (prepareIncludes): this table with its joins, and the joined column
    // of each includeFrom field
    private String fromClause;
    /**
     * Insertion order matters here: selectList emits these columns, and query reads them back by
     * position, in the same iteration order after the table's own columns.
     */
    private Map<String, String> includedColumns = new LinkedHashMap<String, String>();

    protected void init(Map dsConfig) throws Exception {
        // the pool factory (wwwProduction sandboxing) and the audit generator read the server type
        if (dsConfig.get("serverType") == null) dsConfig.put("serverType", "sql");
        // The default is put into the same map before super.init receives it, so a serverType
        // given in the definition is kept and only a missing one becomes "sql".
        super.init(dsConfig);
    }

    public String getDBName() {
        String dbName = (String) getConfig().get("dbName");
        // With neither a dbName nor sql.defaultDatabase set this returns null; getConnection then
        // builds its key prefix as "sql.null." and fails unless such keys exist.
        return dbName != null ? dbName : Config.getGlobal().getString("sql.defaultDatabase");
    }

    private String getTableName() {
        String tableName = (String) getConfig().get("tableName");
        // A definition without tableName uses the DataSource ID as the table name;
        // getQualifiedTableName quotes it.
        return tableName != null ? tableName : getID();
    }

    /** A new connection (auto-commit on) to the named database. */
    public static Connection getConnection(String dbName) throws Exception {
        // Reads every setting under one prefix. For dbName "main" the keys are sql.main.url,
        // sql.main.driver, sql.main.user and sql.main.password.
        Config config = Config.getGlobal();
        String prefix = "sql." + dbName + ".";
        String url = config.getString(prefix + "url");
        if (url == null) throw new Exception("No database '" + dbName + "' is configured (" + prefix + "url)");
        String driver = config.getString(prefix + "driver");
        // The driver class is loaded only when one is named and non-empty; loading it lets drivers
        // that register themselves in a static initializer be found by DriverManager.
        if (driver != null && driver.length() > 0) Class.forName(driver);
        // The caller owns the returned connection and must close it. executeSQL and createStorage
        // do so in finally blocks, and endTransaction does so for transactional ones.
        return DriverManager.getConnection(url, config.getString(prefix + "user"), config.getString(prefix + "password"));
    }

    // ---------------------------------------------------------------------------------------------
    // transactions

    public boolean shouldAutoJoinTransaction(DSRequest req) throws Exception {
        // A request outside a queue can never join a transaction, because the shared connection is
        // stored on the RPCManager.
        if (req == null || req.rpc == null) return false;
        Object setting = getConfig().get("autoJoinTransactions");
        // A per-DataSource setting overrides the global one and is compared as a string, so
        // Boolean.TRUE and "true" both enable joining while any other value, including "TRUE",
        // disables it. The global default is true.
        if (setting != null) return "true".equals(setting.toString());
        return Config.getGlobal().getBoolean("autoJoinTransactions", true);
    }

    /** True when the request modifies data (with ignoreExisting false: and the queue has no transaction yet). */
    public boolean shouldAutoStartTransaction(DSRequest req, boolean ignoreExisting) throws Exception {
        if (!shouldAutoJoinTransaction(req)) return false;
        // joinsTransaction passes ignoreExisting true, which reduces this to whether the request
        // modifies data.
        if (!ignoreExisting && getTransactionObject(req) != null) return false;
        return isModificationRequest(req);
    }

    /** The connection of the queue's open transaction on this DataSource's database, or null. */
    public Object getTransactionObject(DSRequest req) throws Exception {
        if (req == null || req.rpc == null) return null;
        // The key holds the database name and not the DataSource ID, so every SQLDataSource on the
        // same database within one queue shares a single connection.
        return req.rpc.getAttribute(TRANSACTION_ATTRIBUTE + getDBName());
    }

    public Connection getTransactionalConnection(DSRequest req) throws Exception {
        RPCManager rpc = req.rpc;
        if (rpc == null) throw new Exception("A transaction needs a request queue: the DSRequest has no RPCManager");
        String key = TRANSACTION_ATTRIBUTE + getDBName();
        Connection conn;
        // The lookup and the creation happen under the queue's lock, so two requests of one queue
        // racing here cannot open two transactional connections for the same database.
        synchronized (rpc) {
            conn = (Connection) rpc.getAttribute(key);
            if (conn == null) {
                conn = getConnection(getDBName());
                // With auto-commit off, every statement stays uncommitted until endTransaction
                // commits or rolls back this connection.
                conn.setAutoCommit(false);
                rpc.setAttribute(key, conn);
                log.debug("Started a transaction on database " + getDBName());
            }
        }
        // The callback is what later calls onSuccess or onFailure; the connection is never closed
        // by executeSQL, only by endTransaction.
        rpc.registerCallback(this);
        req.setPartOfTransaction(true);
        return conn;
    }

    public void onSuccess(RPCManager rpc) throws Exception {
        endTransaction(rpc, true);
    }

    /** A failure outside the transaction (transactionalFailure false) still commits it. */
    public void onFailure(RPCManager rpc, boolean transactionalFailure) throws Exception {
        // A transactional failure rolls back. Any other failure, like success, commits.
        endTransaction(rpc, !transactionalFailure);
    }

    /** A transaction still open when the queue's resources are freed (its completion never ran) is rolled back. */
    public void freeResources(DSRequest req) {
        if (req.rpc == null) return;
        try {
            // If onSuccess or onFailure already ended the transaction, the attribute is gone and
            // endTransaction returns at once, so this call only rolls back a transaction left
            // open.
            endTransaction(req.rpc, false);
        } catch (Exception e) {
            log.warn("Couldn't roll back the open transaction on database " + getDBName(), e);
        }
    }

    private void endTransaction(RPCManager rpc, boolean commit) throws Exception {
        String key = TRANSACTION_ATTRIBUTE + getDBName();
        Connection conn;
        // The attribute is removed while holding the lock, before commit or rollback runs.
        // Whichever caller removes it first ends the transaction, and any later call for the same
        // database finds null and does nothing, so the connection is closed only once.
        synchronized (rpc) {
            conn = (Connection) rpc.getAttribute(key);
            if (conn == null) return;
            rpc.removeAttribute(key);
        }
        try {
            if (commit) conn.commit();
            else conn.rollback();
            log.debug((commit ? "Committed" : "Rolled back") + " the transaction on database " + getDBName());
        } finally {
            // closing a connection whose commit failed discards its changes
            conn.close();
        }
    }

    private boolean joinsTransaction(DSRequest req) throws Exception {
        if (!shouldAutoJoinTransaction(req)) return false;
        // A request joins when the queue already holds a transaction, when it modifies data
        // itself, or when an earlier request of the queue was an update, so a later fetch sees the
        // uncommitted changes. req.rpc is non-null here because shouldAutoJoinTransaction returned
        // false otherwise.
        return getTransactionObject(req) != null || shouldAutoStartTransaction(req, true)
            || req.rpc.requestQueueIncludesPriorUpdate(req);
    }

    // ---------------------------------------------------------------------------------------------
    // operations

    protected DSResponse executeFetch(DSRequest req) throws Exception {
        // Each of the four operations runs through executeSQL, which chooses the connection and
        // dispatches by operation type.
        return executeSQL(req);
    }

    protected DSResponse executeAdd(DSRequest req) throws Exception {
        return executeSQL(req);
    }

    protected DSResponse executeUpdate(DSRequest req) throws Exception {
        return executeSQL(req);
    }

    protected DSResponse executeRemove(DSRequest req) throws Exception {
        return executeSQL(req);
    }

    /** Runs the request on the queue's transaction, or on a connection of its own. */
    private DSResponse executeSQL(DSRequest req) throws Exception {
        String operationType = req.getOperationType();
        boolean transactional = joinsTransaction(req);
        // The flag is set both ways, so a request that does not join is explicitly marked as
        // outside the transaction.
        req.setPartOfTransaction(transactional);
        Connection conn = transactional ? getTransactionalConnection(req) : getConnection(getDBName());
        try {
            // This must precede every operation: fetch, add, update and remove all reach fetchRow,
            // query or column, which read the join state built here.
            prepareIncludes(req);
            if (isFetch(operationType)) return fetch(req, conn);
            if (isAdd(operationType)) return add(req, conn);
            if (isUpdate(operationType)) return update(req, conn);
            // Any operation type that is not a fetch, add or update reaches remove.
            return remove(req, conn);
        } finally {
            // Only a private connection is closed here. Closing a transactional one would end the
            // transaction for the rest of the queue.
            if (!transactional) conn.close();
        }
    }

    private DSResponse fetch(DSRequest req, Connection conn) throws Exception {
        List params = new ArrayList();
        String where = whereClause(req, params);
        // The FROM and WHERE part is kept separately so the COUNT query below uses the same joins,
        // and the same params, as the page query.
        String from = " FROM " + fromClause + (where.length() > 0 ? " WHERE " + where : "");

        StringBuilder sql = new StringBuilder("SELECT ").append(selectList()).append(from);
        sql.append(orderByClause(req.getSortBy()));
        // A negative startRow is clamped to 0, and a negative endRow means no upper bound. For
        // startRow 20 and endRow 50 the SQL ends with OFFSET ? ROWS FETCH NEXT ? ROWS ONLY, with
        // parameters 20 and 30.
        long startRow = Math.max(0, req.getStartRow());
        long endRow = req.getEndRow();
        boolean paged = startRow > 0 || endRow >= 0;
        // The page values go into a copy, so params keeps only the WHERE values needed by the
        // COUNT query.
        List pageParams = new ArrayList(params);
        if (paged) {
            sql.append(" OFFSET ? ROWS");
            pageParams.add(startRow);
            if (endRow >= 0) {
                sql.append(" FETCH NEXT ? ROWS ONLY");
                pageParams.add(Math.max(0, endRow - startRow));
            }
        }
        List rows = query(conn, sql.toString(), pageParams);

        // Unpaged, startRow is 0 and the total is just the number of rows read. Paged, it is
        // replaced by a COUNT(*) over the same FROM and WHERE.
        long totalRows = startRow + rows.size();
        if (paged) {
            PreparedStatement ps = prepare(conn, "SELECT COUNT(*)" + from, params);
            try {
                ResultSet rs = ps.executeQuery();
                rs.next();
                totalRows = rs.getLong(1);
            } finally {
                ps.close();
            }
        }

        DSResponse response = new DSResponse(this);
        response.setData(rows);
        response.setStartRow(startRow);
        // endRow reports what was actually returned. For a request of rows 20 to 50 on a 42-row
        // result, 22 rows come back with endRow 42 and totalRows 42.
        response.setEndRow(startRow + rows.size());
        response.setTotalRows(totalRows);
        response.setSuccess();
        return response;
    }

    private DSResponse add(DSRequest req, Connection conn) throws Exception {
        // Values are copied so that fillCreatorModifierFields and the generated key do not change
        // the request's own map.
        Map values = new HashMap(req.getValues());
        fillCreatorModifierFields(req, values, true);

        List<String> columns = new ArrayList<String>();
        List params = new ArrayList();
        DSField sequence = null;
        for (DSField field : getColumnFields()) {
            // Only the first sequence field is tracked; its column name is later passed to the
            // driver as the generated key to return.
            if (DSField.Type.SEQUENCE.equals(field.getType()) && sequence == null) sequence = field;
            Object value = values.get(field.getName());
            // Null and absent values are left out of the INSERT, so those columns take their
            // database defaults.
            if (value == null) continue;
            columns.add(quote(getColumnName(field)));
            params.add(toJDBC(field, value));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(getQualifiedTableName());
        if (columns.isEmpty()) {
            // With no values at all, the row is inserted from column defaults alone.
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(join(columns, ", ")).append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) sql.append(i == 0 ? "?" : ", ?");
            sql.append(")");
        }

        Map primaryKey = new LinkedHashMap();
        log.debug("SQL: " + sql + " " + params);
        PreparedStatement ps = sequence == null ? conn.prepareStatement(sql.toString())
            : conn.prepareStatement(sql.toString(), new String[] { getColumnName(sequence) });
        try {
            setParameters(ps, params);
            ps.executeUpdate();
            // The generated key is read only when the client gave no value for the sequence field,
            // and it is read back as a long.
            if (sequence != null && values.get(sequence.getName()) == null) {
                ResultSet keys = ps.getGeneratedKeys();
                if (keys.next()) values.put(sequence.getName(), keys.getLong(1));
            }
        } finally {
            ps.close();
        }
        for (Iterator i = getPrimaryKeys().iterator(); i.hasNext();) {
            String name = (String) i.next();
            primaryKey.put(name, values.get(name));
        }

        // When the key is complete, the row is read back so database defaults and includeFrom
        // columns appear in the response. With no primary key or a missing key value, the
        // submitted values, including filled creator fields, are returned instead.
        Map stored = primaryKey.isEmpty() || primaryKey.containsValue(null) ? null : fetchRow(conn, primaryKey);
        DSResponse response = new DSResponse(this);
        response.setData(stored != null ? stored : values);
        response.setSuccess();
        return response;
    }

    private DSResponse update(DSRequest req, Connection conn) throws Exception {
        // This is taken before values are processed and throws when the DataSource has no primary
        // key or a key value is missing.
        Map primaryKey = getPrimaryKeyValues(req);
        Map values = new HashMap(req.getValues());
        fillCreatorModifierFields(req, values, false);

        List<String> assignments = new ArrayList<String>();
        List params = new ArrayList();
        for (DSField field : getColumnFields()) {
            String name = field.getName();
            // containsKey rather than a null check means a value explicitly given as null sets the
            // column to NULL, while absent fields stay untouched. Key fields are never assigned
            // because they identify the row.
            if (!values.containsKey(name) || primaryKey.containsKey(name)) continue;
            String type = field.getType();
            // Creator fields keep their values from the add; fillCreatorModifierFields does not
            // set them for updates either.
            if (DSField.Type.CREATOR.equals(type) || DSField.Type.CREATOR_TIMESTAMP.equals(type)) continue;
            assignments.add(quote(getColumnName(field)) + " = ?");
            params.add(toJDBC(field, values.get(name)));
        }
        if (!assignments.isEmpty()) {
            List whereParams = new ArrayList();
            String where = primaryKeyWhere(primaryKey, whereParams);
            // The WHERE values are appended after the SET values, which matches the order of the
            // placeholders in the statement.
            params.addAll(whereParams);
            String sql = "UPDATE " + getQualifiedTableName() + " SET " + join(assignments, ", ") + " WHERE " + where;
            PreparedStatement ps = prepare(conn, sql, params);
            try {
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
        // The row is read back even when nothing was assigned. If no row has the key, the response
        // data is an empty list.
        Map stored = fetchRow(conn, primaryKey);
        DSResponse response = new DSResponse(this);
        response.setData(stored != null ? stored : new ArrayList());
        response.setSuccess();
        return response;
    }

    private DSResponse remove(DSRequest req, Connection conn) throws Exception {
        Map primaryKey = getPrimaryKeyValues(req);
        // The row is read before it is deleted so the response can return the removed record. A
        // key matching no row still succeeds and returns just the key values.
        Map stored = fetchRow(conn, primaryKey);
        List params = new ArrayList();
        String sql = "DELETE FROM " + getQualifiedTableName() + " WHERE " + primaryKeyWhere(primaryKey, params);
        PreparedStatement ps = prepare(conn, sql, params);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        DSResponse response = new DSResponse(this);
        response.setData(stored != null ? stored : primaryKey);
        response.setSuccess();
        return response;
    }

    /**
     * Creates the table from the fields; an existing table is dropped first when dropExisting is
     * true, and otherwise kept.
     */
    public void createStorage(boolean dropExisting) throws Exception {
        List<String> columns = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        for (DSField field : getColumnFields()) {
            String column = quote(getColumnName(field));
            columns.add(column + " " + sqlType(field));
            // Each primary key field adds its column to one composite PRIMARY KEY clause; for
            // example, two key fields give PRIMARY KEY ("a", "b").
            if (field.isPrimaryKey()) keys.add(column);
        }
        if (!keys.isEmpty()) columns.add("PRIMARY KEY (" + join(keys, ", ") + ")");
        // A fresh auto-commit connection is used, never a queue transaction, so each DDL statement
        // takes effect on its own.
        Connection conn = getConnection(getDBName());
        try {
            Statement statement = conn.createStatement();
            try {
                if (dropExisting) statement.executeUpdate("DROP TABLE IF EXISTS " + getQualifiedTableName());
                // With dropExisting false, an existing table is kept as it is, even if its columns
                // differ from the fields.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getQualifiedTableName()
                    + " (" + join(columns, ", ") + ")");
            } finally {
                statement.close();
            }
        } finally {
            conn.close();
        }
        log.debug("Created storage " + getQualifiedTableName() + " for DataSource " + getID());
    }

    // ---------------------------------------------------------------------------------------------
    // SQL helpers

    /** The fields stored in this table, in definition order: every field but includeFrom ones. */
    private List<DSField> getColumnFields() throws Exception {
        List<DSField> fields = new ArrayList<DSField>();
        for (String name : getFieldNames()) {
            DSField field = getField(name);
            // includeFrom fields have no column of their own; their values come through the joins
            // built by prepareIncludes.
            if (field != null && field.getIncludeFrom() == null) fields.add(field);
        }
        return fields;
    }

    private DSField getColumnField(String name) {
        DSField field = name == null ? null : getField(name);
        // A null name, an unknown field and an includeFrom field all give null, and callers treat
        // that as "not a column".
        return field == null || field.getIncludeFrom() != null ? null : field;
    }

    private String getColumnName(DSField field) {
        String nativeName = field.getNativeName();
        return nativeName != null ? nativeName : field.getName();
    }

    private String getQualifiedTableName() {
        String schema = (String) getConfig().get("schema");
        // The schema is optional and both parts are quoted separately. For schema app and table
        // orders the result is "app"."orders".
        return (schema != null ? quote(schema) + "." : "") + quote(getTableName());
    }

    private static String quote(String identifier) {
        // Embedded double quotes are doubled, so my"t becomes "my""t". Names are therefore used
        // exactly as written, including their case.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** The column of a field in a statement: this table's column, or the joined column of an includeFrom field. */
    private String column(DSField field) {
        String included = includedColumns.get(field.getName());
        // Own columns are qualified with the table name, so they stay unambiguous when a joined
        // table has a column with the same name.
        return included != null ? included : getQualifiedTableName() + "." + quote(getColumnName(field));
    }

    /** A field that criteria and sortBy may name: a column field, or an includeFrom field joined in. */
    private DSField getQueryField(String name) {
        // An includeFrom field can be filtered or sorted on only after prepareIncludes has
        // recorded its joined column for this request.
        return name != null && includedColumns.containsKey(name) ? getField(name) : getColumnField(name);
    }

    /**
     * Joins the table of each includeFrom field's DataSource: LEFT OUTER JOINs, one a step of its
     * path, each over the field of the previous DataSource whose foreignKey names the next one.
     */
    private void prepareIncludes(DSRequest req) throws Exception {
        StringBuilder from = new StringBuilder(getQualifiedTableName());
        // Aliases are keyed by the path of DataSource IDs, so two includeFrom fields reached
        // through the same chain of DataSources share one join instead of adding a second one.
        Map<String, String> aliases = new HashMap<String, String>();
        includedColumns.clear();
        for (String name : getFieldNames()) {
            DSField field = getField(name);
            if (field == null || field.getIncludeFrom() == null) continue;
            IncludeFromDefinition definition = field.getIncludeFromDefinition(req);
            if (definition == null) {
                throw new Exception("Field '" + name + "' of DataSource " + getID() + " includes an unknown field: " + field.getIncludeFrom());
            }
            SQLDataSource source = this;
            // The ON clause of the first step refers to this table by its qualified name, and each
            // later step refers to the alias of the step before.
            String sourceAlias = getQualifiedTableName(), path = "";
            DataSource[] dataSources = definition.getDataSources();
            for (int i = 0; i < dataSources.length; i++) {
                if (!(dataSources[i] instanceof SQLDataSource)) {
                    throw new Exception("Field '" + name + "' of DataSource " + getID() + " includes from "
                        + definition.getDataSourceNames()[i] + ", which is not an SQL DataSource");
                }
                SQLDataSource target = (SQLDataSource) dataSources[i];
                path += "." + target.getID();
                String alias = aliases.get(path);
                if (alias == null) {
                    DSField key = null;
                    for (DSField candidate : source.getColumnFields()) {
                        String foreignKey = candidate.getForeignKey();
                        // The first column field of the source whose foreignKey starts with the
                        // target's ID and a dot is used. For target customer, the foreignKey
                        // customer.id is chosen, and substring(9) yields the target field id.
                        if (key == null && foreignKey != null && foreignKey.startsWith(target.getID() + ".")) key = candidate;
                    }
                    DSField targetKey = key == null ? null : target.getColumnField(key.getForeignKey().substring(target.getID().length() + 1));
                    if (targetKey == null) {
                        throw new Exception("Field '" + name + "' of DataSource " + getID() + " includes from " + target.getID()
                            + ", but " + source.getID() + " has no field whose foreignKey names a field of it");
                    }
                    // Aliases are numbered by how many joins already exist: the first is "join0",
                    // the next "join1".
                    alias = quote("join" + aliases.size());
                    aliases.put(path, alias);
                    // For orders including customer.name, this appends LEFT OUTER JOIN "customer"
                    // "join0" ON "orders"."customerId" = "join0"."id". The outer join keeps orders
                    // that have no matching customer, and their included value is then null.
                    from.append(" LEFT OUTER JOIN ").append(target.getQualifiedTableName()).append(" ").append(alias)
                        .append(" ON ").append(sourceAlias).append(".").append(quote(source.getColumnName(key)))
                        .append(" = ").append(alias).append(".").append(quote(target.getColumnName(targetKey)));
                }
                // The next step starts from this target, whether its join was just added or reused
                // from the aliases map.
                source = target;
                sourceAlias = alias;
            }
            // The included field must be a real column of the last DataSource in the path, not
            // itself an includeFrom field, or an exception is thrown.
            DSField included = source.getColumnField(definition.getIncludedFieldName());
            if (included == null) {
                throw new Exception("Field '" + name + "' of DataSource " + getID() + " includes " + field.getIncludeFrom()
                    + ", which is not a column");
            }
            includedColumns.put(name, sourceAlias + "." + quote(source.getColumnName(included)));
        }
        fromClause = from.toString();
    }

    private String selectList() throws Exception {
        List<String> columns = new ArrayList<String>();
        // Own columns come first, then included columns, each aliased with its field name. query
        // depends on exactly this order.
        for (DSField field : getColumnFields()) columns.add(column(field));
        for (Map.Entry<String, String> included : includedColumns.entrySet()) {
            columns.add(included.getValue() + " AS " + quote(included.getKey()));
        }
        return join(columns, ", ");
    }

    private String sqlType(DSField field) {
        String type = field.getType();
        // Sequence and intEnum are checked before the base-type tests, so they get their own
        // column types rather than the generic integer one.
        if (DSField.Type.SEQUENCE.equals(type)) return "BIGINT GENERATED BY DEFAULT AS IDENTITY";
        if (DSField.Type.INT_ENUM.equals(type)) return "INTEGER";
        // locale number types are stored as the number type they are built on
        if (DSField.Type.INTEGER.equals(getSimpleBaseType(type))) return "BIGINT";
        if (DSField.Type.FLOAT.equals(getSimpleBaseType(type))) return "DOUBLE PRECISION";
        if (DSField.Type.BOOLEAN.equals(type)) return "BOOLEAN";
        if (DSField.Type.DATE.equals(type)) return "DATE";
        if (DSField.Type.TIME.equals(type)) return "TIME";
        if (DSField.Type.DATETIME.equals(type) || DSField.Type.CREATOR_TIMESTAMP.equals(type)
            || DSField.Type.MODIFIER_TIMESTAMP.equals(type)) return "TIMESTAMP";
        Long length = field.getLength();
        // Every type not matched above, such as text or enum, becomes VARCHAR, with a length of
        // 255 when the field gives none.
        return "VARCHAR(" + (length != null ? length : 255) + ")";
    }

    private List query(Connection conn, String sql, List params) throws Exception {
        List<DSField> fields = getColumnFields();
        List rows = new ArrayList();
        PreparedStatement ps = prepare(conn, sql, params);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map row = new LinkedHashMap();
                // JDBC columns are 1-based, so field i is read from column i + 1. This holds only
                // for SQL whose select list comes from selectList.
                for (int i = 0; i < fields.size(); i++) row.put(fields.get(i).getName(), fromJDBC(rs.getObject(i + 1)));
                int column = fields.size();
                // Included values follow the own columns. With three column fields and one
                // included field, the included value is read from column 4.
                for (String included : includedColumns.keySet()) row.put(included, fromJDBC(rs.getObject(++column)));
                rows.add(row);
            }
        } finally {
            ps.close();
        }
        return rows;
    }

    private Map fetchRow(Connection conn, Map primaryKey) throws Exception {
        List params = new ArrayList();
        // This uses fromClause, so it depends on prepareIncludes having run for the current
        // request, and the returned row includes the joined values.
        String sql = "SELECT " + selectList() + " FROM " + fromClause + " WHERE " + primaryKeyWhere(primaryKey, params);
        List rows = query(conn, sql, params);
        // Only the first row is used; null means no row has the key.
        return rows.isEmpty() ? null : (Map) rows.get(0);
    }

    private PreparedStatement prepare(Connection conn, String sql, List params) throws Exception {
        log.debug("SQL: " + sql + " " + params);
        PreparedStatement ps = conn.prepareStatement(sql);
        setParameters(ps, params);
        // The caller must close the returned statement; every caller here does so in a finally
        // block.
        return ps;
    }

    private static void setParameters(PreparedStatement ps, List params) throws Exception {
        // Parameters bind by position from 1, in the same order the SQL builders appended them to
        // the list.
        for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
    }

    /** The primary key values of an update or remove: from the criteria, else from the values. */
    private Map getPrimaryKeyValues(DSRequest req) throws Exception {
        List keys = getPrimaryKeys();
        if (keys.isEmpty()) throw new Exception("DataSource " + getID() + " has no primary key: " + req.getOperationType() + " is not possible");
        Map criteria = req.getCriteria(), values = req.getValues();
        Map primaryKey = new LinkedHashMap();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String name = (String) i.next();
            // Criteria take precedence over values. For key id, criteria {id: 5} with values {id:
            // 6} yields 5.
            Object value = criteria != null ? criteria.get(name) : null;
            if (value == null && values != null) value = values.get(name);
            if (value == null) throw new Exception(req.getOperationType() + " on DataSource " + getID() + " needs a value for the primary key field '" + name + "'");
            primaryKey.put(name, value);
        }
        return primaryKey;
    }

    private String primaryKeyWhere(Map primaryKey, List params) throws Exception {
        List<String> clauses = new ArrayList<String>();
        for (Iterator i = primaryKey.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            DSField field = getColumnField((String) entry.getKey());
            if (field == null) throw new Exception("Unknown primary key field '" + entry.getKey() + "'");
            clauses.add(column(field) + " = ?");
            params.add(toJDBC(field, entry.getValue()));
        }
        // The conditions are joined with AND in key order, and params receives the values in the
        // same order as the placeholders.
        return join(clauses, " AND ");
    }

    private void fillCreatorModifierFields(DSRequest req, Map values, boolean add) throws Exception {
        // Without a queue the user is null, so creator and modifier fields are set to null.
        String user = req.rpc != null ? req.rpc.getUserId() : null;
        // One timestamp is shared by all timestamp fields of the call, so creator and modifier
        // timestamps set by an add are identical.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // an audit row keeps the audited record's own creator/modifier values
        boolean keepGiven = getAuditDSGenerator().hasMappingFor(getID());
        for (DSField field : getColumnFields()) {
            String type = field.getType();
            // Without an audit mapping, any value given by the client for these fields is
            // overwritten.
            if (keepGiven && values.get(field.getName()) != null) continue;
            // Modifier fields are set on every call; creator fields are set only when adding.
            if (DSField.Type.MODIFIER.equals(type) || (add && DSField.Type.CREATOR.equals(type))) {
                values.put(field.getName(), user);
            } else if (DSField.Type.MODIFIER_TIMESTAMP.equals(type) || (add && DSField.Type.CREATOR_TIMESTAMP.equals(type))) {
                values.put(field.getName(), now);
            }
        }
    }

    private String orderByClause(List sortBy) throws Exception {
        if (sortBy == null || sortBy.isEmpty()) return "";
        List<String> terms = new ArrayList<String>();
        for (Iterator i = sortBy.iterator(); i.hasNext();) {
            String name = String.valueOf(i.next()).trim();
            // A leading minus means descending. ["-date", "name"] gives ORDER BY date column DESC,
            // name column.
            boolean descending = name.startsWith("-");
            if (descending) name = name.substring(1);
            DSField field = getQueryField(name);
            if (field == null) throw new Exception("Cannot sort by unknown field '" + name + "'");
            terms.add(column(field) + (descending ? " DESC" : ""));
        }
        return " ORDER BY " + join(terms, ", ");
    }

    // ---------------------------------------------------------------------------------------------
    // criteria

    /** The WHERE condition of a fetch ("" for none), appending its values to params. */
    private String whereClause(DSRequest req, List params) throws Exception {
        Map criteria = req.getCriteria();
        if (criteria == null || criteria.isEmpty()) return "";
        // Only a map whose _constructor is AdvancedCriteria takes the operator tree path; any
        // other map is treated as simple field-to-value criteria.
        if ("AdvancedCriteria".equals(criteria.get("_constructor"))) return criterionSQL(criteria, params);

        // simple criteria: field = value (a list: one of the values); text fields match by the
        // request's textMatchStyle. Keys that are not fields are ignored.
        String textMatchStyle = req.getTextMatchStyle();
        List<String> clauses = new ArrayList<String>();
        for (Iterator i = criteria.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            DSField field = getQueryField(String.valueOf(entry.getKey()));
            // This also skips keys such as _constructor in simple criteria. If every key is
            // skipped, the result is "" and fetch emits no WHERE.
            if (field == null) {
                log.debug("Ignoring criterion on '" + entry.getKey() + "': not a field of " + getID());
                continue;
            }
            Object value = entry.getValue();
            String operator = "equals";
            if (value instanceof String && isText(field)) {
                // For text fields with a string value, substring maps to iContains and startsWith
                // maps to iStartsWith. Any other style, or a non-text field, uses exact equality.
                if ("substring".equals(textMatchStyle)) operator = "iContains";
                else if ("startsWith".equals(textMatchStyle)) operator = "iStartsWith";
            }
            clauses.add(fieldCondition(field, operator, value, null, null, params));
        }
        return join(clauses, " AND ");
    }

    private String criterionSQL(Map criterion, List params) throws Exception {
        String operator = (String) criterion.get("operator");
        if ("and".equals(operator) || "or".equals(operator) || "not".equals(operator)) {
            Object subCriteria = criterion.get("criteria");
            List<String> clauses = new ArrayList<String>();
            // Sub-criteria may be a single map or a collection of maps, and each one is translated
            // recursively with the same params list, so placeholders keep their order.
            if (subCriteria instanceof Map) clauses.add(criterionSQL((Map) subCriteria, params));
            else if (subCriteria instanceof Collection) {
                for (Iterator i = ((Collection) subCriteria).iterator(); i.hasNext();) {
                    clauses.add(criterionSQL((Map) i.next(), params));
                }
            }
            // Empty sub-criteria give 1=1 for all three operators, so even a "not" with nothing
            // under it matches every row.
            if (clauses.isEmpty()) return "1=1";
            String joined = "(" + join(clauses, "or".equals(operator) ? " OR " : " AND ") + ")";
            // "not" joins its children with AND and negates the whole group, giving NOT (a AND b).
            return "not".equals(operator) ? "NOT " + joined : joined;
        }
        String fieldName = (String) criterion.get("fieldName");
        DSField field = getQueryField(fieldName);
        if (field == null) throw new Exception("Criterion on unknown field '" + fieldName + "' of DataSource " + getID());
        // A field criterion with no operator is treated as equals. start and end are used only by
        // between.
        return fieldCondition(field, operator == null ? "equals" : operator, criterion.get("value"),
            criterion.get("start"), criterion.get("end"), params);
    }

    private String fieldCondition(DSField field, String operator, Object value, Object start, Object end, List params) throws Exception {
        String column = column(field);
        if ("isNull".equals(operator)) return column + " IS NULL";
        if ("notNull".equals(operator)) return column + " IS NOT NULL";
        if ("equals".equals(operator) || "inSet".equals(operator)) {
            // A null value compares with IS NULL, because = NULL would match no row in SQL.
            if (value == null) return column + " IS NULL";
            // A collection under equals, or any value under inSet, becomes an IN list; a single
            // value under inSet becomes a one-element list.
            if (value instanceof Collection || "inSet".equals(operator)) return inSet(field, column, value, params);
            params.add(toJDBC(field, value));
            return column + " = ?";
        }
        if ("notEqual".equals(operator)) {
            if (value == null) return column + " IS NOT NULL";
            if (value instanceof Collection) return "(NOT " + inSet(field, column, value, params) + " OR " + column + " IS NULL)";
            params.add(toJDBC(field, value));
            // IS NULL is added because in SQL a NULL column is neither equal nor unequal to a
            // value, so <> alone would leave out rows with NULL.
            return "(" + column + " <> ? OR " + column + " IS NULL)";
        }
        if ("contains".equals(operator) || "startsWith".equals(operator)
            || "iContains".equals(operator) || "iStartsWith".equals(operator)) {
            boolean caseless = operator.startsWith("i");
            String text = value == null ? "" : String.valueOf(value);
            // Lowercasing uses Locale.ROOT, so the result does not depend on the server's default
            // locale, and the column is wrapped in LOWER below to match.
            if (caseless) text = text.toLowerCase(Locale.ROOT);
            // The backslash is escaped first, then % and _, so the user's text matches literally
            // under ESCAPE '\'. iContains "5%_a" becomes the parameter "%5\%\_a%".
            text = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            // Only the contains and iContains operators get a leading %, since both end in
            // "ontains"; the startsWith forms match from the start of the column.
            params.add((operator.endsWith("ontains") ? "%" : "") + text + "%");
            // Non-text columns are cast to VARCHAR so that LIKE can be applied to numbers and
            // dates.
            String target = isText(field) ? column : "CAST(" + column + " AS VARCHAR)";
            return (caseless ? "LOWER(" + target + ")" : target) + " LIKE ? ESCAPE '\\'";
        }
        String comparison = "greaterThan".equals(operator) ? ">" : "lessThan".equals(operator) ? "<"
            : "greaterOrEqual".equals(operator) ? ">=" : "lessOrEqual".equals(operator) ? "<=" : null;
        if (comparison != null) {
            if (value == null) throw new Exception("Operator " + operator + " on field '" + field.getName() + "' needs a value");
            params.add(toJDBC(field, value));
            return column + " " + comparison + " ?";
        }
        if ("between".equals(operator)) {
            List<String> clauses = new ArrayList<String>();
            if (start != null) {
                clauses.add(column + " >= ?");
                params.add(toJDBC(field, start));
            }
            if (end != null) {
                clauses.add(column + " <= ?");
                params.add(toJDBC(field, end));
            }
            // Either bound of between may be missing and gives a one-sided range; with neither
            // bound every row matches.
            return clauses.isEmpty() ? "1=1" : "(" + join(clauses, " AND ") + ")";
        }
        throw new Exception("Unknown criteria operator '" + operator + "' on field '" + field.getName() + "'");
    }

    private String inSet(DSField field, String column, Object value, List params) throws Exception {
        Collection values = value instanceof Collection ? (Collection) value : java.util.Collections.singletonList(value);
        // An empty set gives 1=0, which matches nothing, since IN () is not valid SQL. Under
        // notEqual this becomes NOT 1=0, which matches every row.
        if (values.isEmpty()) return "1=0";
        List<String> marks = new ArrayList<String>();
        for (Iterator i = values.iterator(); i.hasNext();) {
            marks.add("?");
            params.add(toJDBC(field, i.next()));
        }
        // For [1, 2, 3] the result is column IN (?, ?, ?), and three parameters are appended.
        return column + " IN (" + join(marks, ", ") + ")";
    }

    // ---------------------------------------------------------------------------------------------
    // values

    private static boolean isText(DSField field) {
        String type = field.getType();
        // A field without a type counts as text.
        return type == null || DSField.Type.TEXT.equals(type) || DSField.Type.ENUM.equals(type)
            || DSField.Type.CREATOR.equals(type) || DSField.Type.MODIFIER.equals(type) || DSField.Type.LINK.equals(type);
    }

    /** The value as the JDBC type of the field's column; a value of the wrong type is an error. */
    private Object toJDBC(DSField field, Object value) throws Exception {
        if (value == null) return null;
        String type = field.getType();
        try {
            if (DSField.Type.INTEGER.equals(getSimpleBaseType(type))) {
                // Numbers are converted without rounding: an integer field given 3.7 stores 3.
                // Strings are trimmed first, so "42 " gives 42.
                if (value instanceof Number) return ((Number) value).longValue();
                return Long.valueOf(value.toString().trim());
            }
            if (DSField.Type.FLOAT.equals(getSimpleBaseType(type))) {
                if (value instanceof Number) return ((Number) value).doubleValue();
                return Double.valueOf(value.toString().trim());
            }
            if (DSField.Type.BOOLEAN.equals(type)) {
                if (value instanceof Boolean) return value;
                String text = value.toString().trim();
                // Booleans accept true and false in any case, or 1 and 0; anything else falls
                // through to the catch and raises the invalid-value error.
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(text) || "0".equals(text)) return Boolean.FALSE;
                throw new IllegalArgumentException();
            }
            if (DSField.Type.DATE.equals(type)) {
                if (value instanceof java.util.Date) return new java.sql.Date(((java.util.Date) value).getTime());
                String text = value.toString().trim();
                // A longer string keeps only its first ten characters, the yyyy-MM-dd part, so a
                // full datetime string can be stored in a date field.
                return java.sql.Date.valueOf(LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text));
            }
            if (DSField.Type.TIME.equals(type)) {
                if (value instanceof java.util.Date) return new Time(((java.util.Date) value).getTime());
                String text = value.toString().trim();
                // The text after a T is kept, and then only HH:mm:ss, so fractions and offsets of
                // a datetime string are dropped.
                if (text.indexOf('T') >= 0) text = text.substring(text.indexOf('T') + 1);
                return Time.valueOf(LocalTime.parse(text.length() > 8 ? text.substring(0, 8) : text));
            }
            if (DSField.Type.DATETIME.equals(type) || DSField.Type.CREATOR_TIMESTAMP.equals(type)
                || DSField.Type.MODIFIER_TIMESTAMP.equals(type)) {
                if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
                // A number is taken as epoch milliseconds.
                if (value instanceof Number) return new Timestamp(((Number) value).longValue());
                return parseTimestamp(value.toString().trim());
            }
        } catch (RuntimeException e) {
            // Each parse failure, whether NumberFormatException, DateTimeParseException or the
            // boolean IllegalArgumentException, becomes one message naming the value, the field
            // and its type.
            throw new Exception("Value '" + value + "' of field '" + field.getName() + "' is not a valid " + type);
        }
        // every other type is stored as text
        return value.toString();
    }

    // XML Schema datetimes; one without an offset is UTC, a date alone is its start
    private static Timestamp parseTimestamp(String text) {
        // A ten-character string is a date alone and becomes midnight UTC of that day.
        if (text.length() == 10) return Timestamp.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
        // Replacing the space lets both yyyy-MM-dd HH:mm:ss and the ISO T form parse.
        String iso = text.replace(' ', 'T');
        try {
            return Timestamp.from(OffsetDateTime.parse(iso).toInstant());
        } catch (RuntimeException e) {
            // Text without an offset fails the first parse and is taken as UTC here. If this parse
            // also fails, the exception reaches toJDBC, which reports the value as invalid.
            return Timestamp.from(LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC));
        }
    }

    /** JDBC values as the framework's types: DATE as ISCDate, TIME as ISCTime, TIMESTAMP as Date. */
    private static Object fromJDBC(Object value) throws Exception {
        if (value instanceof java.sql.Date) {
            ISCDate date = new ISCDate();
            // Only the millisecond value is carried over into the framework type; ISCDate and
            // ISCTime are filled through setTime.
            date.setTime(((java.sql.Date) value).getTime());
            return date;
        }
        if (value instanceof Time) {
            ISCTime time = new ISCTime();
            time.setTime(((Time) value).getTime());
            return time;
        }
        // A timestamp becomes a plain java.util.Date at the same millisecond.
        if (value instanceof Timestamp) return new java.util.Date(((Timestamp) value).getTime());
        if (value instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) value;
            // The whole CLOB is read as a string. Its length is cast to int, and substrings start
            // at 1 in JDBC.
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }

    private static String join(List<String> parts, String separator) {
        // An empty list gives "", which callers such as fetch and whereClause treat as "no
        // clause".
        return StringUtils.join(parts, separator);
    }
}
