package com.ibm.jzos;

import com.ibm.jzos.fields.AssemblerDatatypeFactory;
import com.ibm.jzos.fields.BinaryAsIntField;
import com.ibm.jzos.fields.StringField;

/**
 * The catalog entry of a data set as returned by a LOCATE (ZFile.locateDSN): the data set name
 * as the catalog returns it and the volumes that hold it.
 * <p>
 * Layout of the buffer: number of volumes (2 bytes), MAX_VOLUMES entries of 12 bytes (device
 * type, 4 bytes; volume serial, 6 bytes; file sequence number, 2 bytes), the returned data set
 * name (44 bytes).
 */
public class DatasetVolumeList {

	public static final int MAX_VOLUMES = 20;

	private static final int VOLUME_ENTRY_LEN = 12;

	protected static AssemblerDatatypeFactory factory = new AssemblerDatatypeFactory();
	protected static BinaryAsIntField _NVOLS = factory.getBinaryAsIntField(2, false);
	private static final int VOLUMES_OFFSET = factory.getOffset();
	static {
		factory.getByteArrayField(MAX_VOLUMES * VOLUME_ENTRY_LEN);
	}
	protected static StringField _DSNAME = factory.getStringField(44, true);
	public static final int BUF_LEN = factory.getOffset();

	private byte[] bytes = new byte[BUF_LEN];

	/**
	 * @return the buffer that LOCATE fills in
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * @return the number of volumes that hold the data set
	 */
	public int getTotalVolumesCount() {
		return _NVOLS.getInt(bytes);
	}

	/**
	 * @return the volume serials that hold the data set
	 */
	public String[] getVolumes() {
		String[] volumes = new String[Math.min(getTotalVolumesCount(), MAX_VOLUMES)];
		StringField volser = new StringField(0, 6);
		for (int i = 0; i < volumes.length; i++) {
			volumes[i] = volser.getString(bytes, VOLUMES_OFFSET + i * VOLUME_ENTRY_LEN + 4);
		}
		return volumes;
	}

	/**
	 * @return the data set name as the catalog returned it
	 */
	public String getReturnedDSN() {
		return _DSNAME.getString(bytes);
	}
}
