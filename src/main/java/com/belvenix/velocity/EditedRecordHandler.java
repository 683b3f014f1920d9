/*
 * Map view that overlays the validation context's current record on a stored record loaded by a
 * StoredRecordHandler. It builds two caches lazily: editedRecord copies the current record, and
 * combinedRecord copies every stored entry and then applies the edits, so edits win on shared
 * keys. Most calls use combinedRecord only, while reset drops both caches so the next call
 * rebuilds them.
 */
package com.belvenix.velocity;

import com.belvenix.log.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EditedRecordHandler implements Map {
	private static final String CLASS_NAME = EditedRecordHandler.class.getName();
	private static final Logger log = new Logger(CLASS_NAME);

	private StoredRecordHandler storedRecord;
	private Map editedRecord;
	private Map combinedRecord;

	public EditedRecordHandler(StoredRecordHandler storedRecordHandler) {

		this.storedRecord = storedRecordHandler;
		this.editedRecord = null;
		this.combinedRecord = null;

	}


	public void reset() {
		this.editedRecord = null;
		this.combinedRecord = null;
	}




	private void prepareEditedRecord() {
		if (this.storedRecord.validationContext != null) {
			this.editedRecord = new HashMap(
					this.storedRecord.validationContext.getCurrentRecord());
		} else {
			this.editedRecord = new HashMap();
		}

	}

	private void prepareCombinedRecord() {
		if (this.editedRecord == null) prepareEditedRecord();
		// Copying the handler triggers its lazy fetch, and clearing the flag first stops a missing
		// database row from being logged as a warning.
		storedRecord.warnOnNoRecord = false;
		this.combinedRecord = new HashMap(this.storedRecord);
		this.combinedRecord.putAll(this.editedRecord);
	}


	public int size() {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return combinedRecord.size();
	}

	public boolean isEmpty() {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return combinedRecord.isEmpty();
	}


	public boolean containsKey(Object key) {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return combinedRecord.containsKey(key);
	}

	public boolean containsValue(Object value) {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return combinedRecord.containsValue(value);
	}


	public Object get(Object key) {
		if (this.editedRecord == null) prepareEditedRecord();
		// An edited key is answered from editedRecord without building combinedRecord or fetching
		// the stored record.
		if (this.editedRecord.containsKey(key)) {
			return this.editedRecord.get(key);
		}
		if (this.combinedRecord == null) prepareCombinedRecord();
		return this.combinedRecord.get(key);

	}


	public Object put(Object key, Object value) {
		if (this.editedRecord == null) prepareEditedRecord();
		// A key already in the edits is written to editedRecord, and to combinedRecord if that
		// exists, keeping both copies in step. Other keys go only into combinedRecord.
		if (this.editedRecord.containsKey(key)) {
			if (this.combinedRecord == null) {
				return this.editedRecord.put(key, value);
			} else {
				this.combinedRecord.put(key, value);
				return this.editedRecord.put(key, value);
			}
		}
		if (this.combinedRecord == null) prepareCombinedRecord();
		return this.combinedRecord.put(key, value);
	}


	/**
	 * This touches only the combined copy, so get still returns the edited value of a removed
	 * edited key.
	 */
	public Object remove(Object key) {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return this.combinedRecord.remove(key);
	}

	public void putAll(Map m) {
		if (this.combinedRecord == null) prepareCombinedRecord();
		this.combinedRecord.putAll(m);
	}

	public void clear() {
		if (this.combinedRecord == null) prepareCombinedRecord();
		this.combinedRecord.clear();
	}

	public Set keySet() {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return this.combinedRecord.keySet();
	}


	public Collection values() {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return this.combinedRecord.values();
	}


	public Set entrySet() {
		if (this.combinedRecord == null) prepareCombinedRecord();
		return this.combinedRecord.entrySet();
	}



}
