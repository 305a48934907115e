import com.ibm.jzos.ZFile;

/**
 * Writes three fixed 80-byte records (EBCDIC, blank padded) to the data set EXAMPLE.RECORDS
 * under your prefix, then reads them back one record at a time.
 */
public class RecordsExample {

	public static void main(String[] args) throws Exception {
		String dsn = "//EXAMPLE.RECORDS";   // unquoted: the user id or TSO prefix comes first

		ZFile out = new ZFile(dsn, "wb,type=record,recfm=fb,lrecl=80");
		try {
			for (String text : new String[] { "first record", "second record", "third record" }) {
				out.write(String.format("%-80s", text).getBytes("IBM-1047"));
			}
		} finally {
			out.close();
		}

		ZFile in = new ZFile(dsn, "rb,type=record");
		try {
			System.out.println(in.getActualFilename() + " RECFM=" + in.getRecfm()
					+ " LRECL=" + in.getLrecl() + " BLKSIZE=" + in.getBlksize());
			byte[] record = new byte[in.getLrecl()];
			int n;
			while ((n = in.read(record)) >= 0) {
				System.out.println(new String(record, 0, n, "IBM-1047").trim());
			}
			System.out.println(in.getRecordCount() + " records read");
		} finally {
			in.close();
		}
	}
}
