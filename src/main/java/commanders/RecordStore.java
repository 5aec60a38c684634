package commanders;

// The game's wrapper over the phone's record store.
class RecordStore {
	javax.microedition.rms.RecordStore store;

	// Throws if the store doesn't exist and createIfNecessary is false.
	public RecordStore(String name, boolean createIfNecessary) throws Exception {
		store = javax.microedition.rms.RecordStore.openRecordStore(name, createIfNecessary);
	}
	public void addRecord(byte[] data) throws Exception {
		store.addRecord(data, 0, data.length);
	}
	public void setRecord(int id, byte[] data) throws Exception {
		store.setRecord(id, data, 0, data.length);
	}
	public byte[] getRecord(int id) throws Exception {
		return store.getRecord(id);
	}
	public void close() throws Exception {
		store.closeRecordStore();
	}
}
