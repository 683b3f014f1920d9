// Run once at start-up (init.script in server.properties): creates the sample tables and, when the
// sample table is empty, adds a few rows.
import com.belvenix.datasource.DataSourceManager
import com.belvenix.sql.SQLDataSource

def ds = DataSourceManager.get("testSimpleCriteria")
ds.createStorage(false)
// asking for the audit DataSource generates it and creates its table (autoCreateAuditTable)
def audit = DataSourceManager.get(ds.getAuditDataSourceID())
DataSourceManager.free(audit)
// the shape sample (point and integerList value types, its owner's strval included from testSimpleCriteria)
def shape = DataSourceManager.get("shape")
shape.createStorage(false)
DataSourceManager.free(shape)

def conn = SQLDataSource.getConnection(ds.getDBName())
try {
    def count = conn.createStatement().executeQuery('SELECT COUNT(*) FROM "testSimpleCriteria"')
    count.next()
    if (count.getLong(1) == 0) {
        def insert = conn.prepareStatement('INSERT INTO "testSimpleCriteria" ' +
            '("strval", "numval", "boolval", "dateval", "datetimeval", "timeval", "createdBy", "created") ' +
            'VALUES (?, ?, ?, ?, ?, ?, ?, ?)')
        def now = new java.sql.Timestamp(System.currentTimeMillis())
        [["abc", 10, true, "2024-01-15", "2024-01-15 10:30:00", "10:30:00"],
         ["Abcdef", 20, false, "2024-02-20", "2024-02-20 08:00:00", "08:00:00"],
         ["xyz", 30, null, "2024-03-25", "2024-03-25 17:45:00", "17:45:00"]].each { row ->
            insert.setString(1, row[0])
            insert.setObject(2, row[1])
            insert.setObject(3, row[2])
            insert.setDate(4, java.sql.Date.valueOf(row[3]))
            insert.setTimestamp(5, java.sql.Timestamp.valueOf(row[4]))
            insert.setTime(6, java.sql.Time.valueOf(row[5]))
            insert.setString(7, "init")
            insert.setTimestamp(8, now)
            insert.executeUpdate()
        }
        log.info("Added sample rows to testSimpleCriteria")
    }
} finally {
    conn.close()
    DataSourceManager.free(ds)
}
