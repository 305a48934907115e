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
	int VSAM_TYPE_RRDS = 3;

	/* getDsorg() bits */
	int DSORG_CONCAT = 0x01;
	int DSORG_MEM = 0x02;
	int DSORG_HIPER = 0x04;
	int DSORG_TEMP = 0x08;
	int DSORG_VSAM = 0x10;
	int DSORG_HFS = 0x20;
	int DSORG_PO = 0x40;
	int DSORG_DA = 0x80;
	int DSORG_IS = 0x100;
	int DSORG_PS = 0x200;

	/* getDevice() values */
	int DEVICE_DISK = 0;
	int DEVICE_TERMINAL = 1;
	int DEVICE_PRINTER = 2;
	int DEVICE_TAPE = 3;
	int DEVICE_TDQ = 4;
	int DEVICE_DUMMY = 5;
	int DEVICE_MEMORY = 6;
	int DEVICE_HFS = 9;
	int DEVICE_HIPERSPACE = 10;
	int DEVICE_MSGFILE = 11;
}
