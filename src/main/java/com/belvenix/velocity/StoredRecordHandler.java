package com.belvenix.velocity;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.OperationNotSupportedException;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lazily loaded Map over the stored copy of the current record, found by data source name and
 * primary key values. Records fetched once are cached in this handler and reused.
 */
public class StoredRecordHandler implements Map {
	private static final String CLASS_NAME = StoredRecordHandler.class.getName();
	private static final Logger log = new Logger(CLASS_NAME);

	private Map cache;
	ValidationContext validationContext;
	private Map storedRecord;
	private DataSource ds;

	private Map pk;

	boolean warnOnNoRecord;

	// public constructor
	public StoredRecordHandler(ValidationContext validationContext) {
		this.cache = new HashMap();
		this.validationContext = validationContext;
		setCurrentRecord();
	}

	public StoredRecordHandler(DataSource ds, Map record) {
		this.cache = new HashMap();
		this.validationContext = null;
		setCurrentRecord(ds, record);
	}


	// use setCurrentRecord when validation context changes
	public void setCurrentRecord() {
		if (this.validationContext != null) {
			setCurrentRecord(
					this.validationContext.getCurrentDataSource(),
					this.validationContext.getCurrentRecord());
		} else {
			setCurrentRecord(null, null);
		}
	}

	/**
	 * Every path with no data source, no primary keys, no record or a missing PK value ends with
	 * an empty record and warnings off; only a full PK leaves storedRecord null so it is fetched
	 * later.
	 */
	public void setCurrentRecord(DataSource ds, Map record) {
		// clear out the current stored record
		this.storedRecord = null;
		this.ds = null;
		this.pk = null;
		this.warnOnNoRecord = true;
		if (ds == null) {
			// handle null ds as no record scenario
			this.storedRecord = new HashMap();
			this.pk = new HashMap();
			// we have already determined that the record does not exist - no point in warning
			this.warnOnNoRecord = false;
		} else {
			this.ds = ds;
			if (ds.getPrimaryKeys().size() < 1) {
				// handle no PK scenario
				this.storedRecord = new HashMap();
				this.pk = new HashMap();
				// we have already determined that the record does not exist - no point in warning
				this.warnOnNoRecord = false;
			} else if (record == null) {
				// handle null record scenario
				this.storedRecord = new HashMap();
				this.pk = new HashMap();
				// we have already determined that the record does not exist - no point in warning
				this.warnOnNoRecord = false;
			} else {
				// else handle valid PK scenario - that is PK is defined and we have a non null record
				this.pk = new HashMap();
				List missingPKs = new ArrayList();
				for (Iterator iterator = ds.getPrimaryKeys().iterator(); iterator.hasNext();) {
					Object pkName = iterator.next();
					// select the current record items associated with the primary keys
					if (record.containsKey(pkName)) {
						// set the PK Map to contain the keys that exist within the current record.
						this.pk.put(pkName, record.get(pkName));
					} else {
						missingPKs.add(pkName);
					}
				}
				// if any PK key is missing from the record, treat it as no record
				if (!missingPKs.isEmpty()) {
					this.storedRecord = new HashMap();
					this.pk = new HashMap();
					// we have already determined that the record does not exist - no point in warning
					this.warnOnNoRecord = false;
				}
			}
		}
	}

	/**
	 * A data source with cached records but none for this pk leaves storedRecord unchanged.
	 */
	private void findRecordInCache() {
		Map recordsForDS = (Map) cache.get(ds.getName());

		if (recordsForDS != null) {
			// The PK map is used as the key, so lookups match on equal PK field values.
			Map recordForPK = (Map) recordsForDS.get(pk);
			if (recordForPK != null) {
				this.storedRecord = recordForPK;
			}
		} else {
			this.storedRecord = null;
		}
	}

	private void fetchStoredRecord() {
		findRecordInCache();
		if (this.storedRecord == null) {
			// if we cannot find it then grab the record from the DS
			// This should happen only upon the first time the storedRecord is accessed.
			try {
				// An empty map is cached when no row is found, so the fetch is not repeated for
				// the same PK.
				this.storedRecord = this.ds.fetchById(this.pk);
				if (this.storedRecord == null) {
					this.storedRecord = new HashMap();
					if (warnOnNoRecord){
						log.warn("There is no record in data base with PK="+this.pk+".");
					}
				}
				Map recordsForDS = (Map) cache.get(this.ds.getName());

				if (recordsForDS == null) {
					recordsForDS = new HashMap();
					cache.put(this.ds.getName(),recordsForDS);
				}
				recordsForDS.put(this.pk, this.storedRecord);
			} catch (OperationNotSupportedException ex) {
				this.storedRecord = new HashMap();
			} catch (Exception ex) {
				this.storedRecord = new HashMap();
				log.error(
						"Failed to fetch stored record with primary key " + this.pk +								   " from data base. Treating as no reocrd.", ex);
			}
		}
	}


	public boolean recordExists() {
		// recordExists never warns when it triggers the fetch.
		if (this.storedRecord == null) {
			this.warnOnNoRecord = false;
			fetchStoredRecord();
		}
		return !this.storedRecord.isEmpty();
	}


	public int size() {
		if (this.storedRecord == null) fetchStoredRecord();

		return this.storedRecord.size();
	}

	public boolean isEmpty() {
		if (this.storedRecord == null) fetchStoredRecord();

		return this.storedRecord.isEmpty();
	}

	public boolean containsKey(Object key) {
		if (this.storedRecord == null) fetchStoredRecord();

		return this.storedRecord.containsKey(key);
	}

	public boolean containsValue(Object value) {
		if (this.storedRecord == null) fetchStoredRecord();

		return this.storedRecord.containsValue(value);
	}

	public Object get(Object key) {
		if (this.storedRecord == null) fetchStoredRecord();

		return this.storedRecord.get(key);
	}

	/**
	 * Changes go into the map that is cached, so later lookups of the same PK in this handler see
	 * them.
	 */
	public Object put(Object key, Object value) {
		if (this.storedRecord == null) fetchStoredRecord();

		return this.storedRecord.put(key, value);
	}

	public Object remove(Object key) {
		if (this.storedRecord == null) fetchStoredRecord();

		return this.storedRecord.remove(key);
	}

	public void putAll(Map m) {
		if (this.storedRecord == null) fetchStoredRecord();
		this.storedRecord.putAll(m);
	}

	public void clear() {
		if (this.storedRecord == null) fetchStoredRecord();
		this.storedRecord.clear();
	}

	public Set keySet() {
		if (this.storedRecord == null) fetchStoredRecord();
		return this.storedRecord.keySet();
	}

	public Collection values() {
		if (this.storedRecord == null) fetchStoredRecord();
		return this.storedRecord.values();
	}

	public Set entrySet() {
		if (this.storedRecord == null) fetchStoredRecord();
		return this.storedRecord.entrySet();
	}

}
