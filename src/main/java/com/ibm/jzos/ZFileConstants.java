package com.ibm.jzos;

/**
 * Constants of the z/OS C runtime used with ZFile.
 */
public interface ZFileConstants {

	/* seek() origins */
	int SEEK_SET = 0;
	int SEEK_CUR = 1;
	int SEEK_END = 2;

	/* locate() options */
	int LOCATE_RBA_EQ = 0;
	int LOCATE_KEY_FIRST = 1;
	int LOCATE_KEY_LAST = 2;
	int LOCATE_KEY_EQ = 3;
	int LOCATE_KEY_GE = 5;

	/* getVsamType() values */
	int VSAM_TYPE_NOTVSAM = 0;
	int VSAM_TYPE_ESDS = 1;
	int VSAM_TYPE_KSDS = 2;

	/* getDsorg() bits */
	int DSORG_MEM = 0x02;
	int DSORG_VSAM = 0x10;
	int DSORG_HFS = 0x20;
	int DSORG_PO = 0x40;
	int DSORG_PS = 0x200;

	/* getDevice() values */
	int DEVICE_DISK = 0;
	int DEVICE_TERMINAL = 1;
	int DEVICE_DUMMY = 5;
	int DEVICE_HFS = 9;
}
