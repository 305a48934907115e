/*
 * Sets Format1DSCB fields and checks the bytes at their offsets, the printOn dump, the overlaid
 * fields that share bytes, and the flag mask constants.
 */
package com.ibm.jzos;

import static com.ibm.jzos.Format1DSCB.*;
import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.Arrays;
import org.junit.Test;

public class Format1DSCBTest {

    private static String hex(byte[] b, int from, int to) {
        return ByteUtil.toHexString(Arrays.copyOfRange(b, from, to));
    }

    @Test
    public void fieldsSitAtTheirOffsets() throws Exception {
        byte[] b = new byte[BUF_LEN];
        Format1DSCB d = new Format1DSCB(b);
        d.setDS1DSNAM("HLQ.DATA");
        d.setDS1FMTID("1");
        // The dump must show 0x010005 as 1901.005: year byte 1 read as 1901, then day 005.
        d.setDS1CREDT(0x010005);
        d.setDS1DSORG(DS1DSGPS);
        d.setDS1RECFM(DS1RECFF | DS1RECFB);
        // 27920 is 0x6D10, so bytes 86 and 87 must hold 6D 10; LRECL 80 likewise gives 00 50.
        d.setDS1BLKL(27920);
        d.setDS1LRECL(80);
        d.setDS1TTTHI(7);
        d.setDS1PTRDS(new byte[] {1, 2, 3, 4, 5});
        assertEquals(140, DS1END);
        assertEquals("C8D3D84BC4C1E3C140", hex(b, 0, 9));
        assertEquals("F1", hex(b, 44, 45));
        assertEquals("4000", hex(b, 82, 84));
        assertEquals("90", hex(b, 84, 85));
        assertEquals("6D10", hex(b, 86, 88));
        assertEquals("0050", hex(b, 88, 90));
        assertEquals("0007", hex(b, 103, 105));
        assertEquals("0102030405", hex(b, 135, 140));

        StringWriter w = new StringWriter();
        d.printOn(w);
        String dump = w.toString();
        assertTrue(dump, dump.startsWith("Format1DSCB\n  DS1DSNAM=HLQ.DATA\n"));
        for (String s : new String[] {"DS1CREDT=1901.005", "DS1DSORG=0x4000", "DS1RECFM=0x90",
                "DS1BLKL=27920", "DS1LRECL=80", "DS1TTTHI=7", "DS1PTRDS=0x0102030405\n"})
            assertTrue(s, dump.contains(s));
        // A buffer one byte short of BUF_LEN must be refused.
        assertThrows(IllegalArgumentException.class, () -> new Format1DSCB(new byte[BUF_LEN - 1]));
    }

    @Test
    public void overlaysShareBytes() {
        Format1DSCB d = new Format1DSCB();
        d.setDS1SCEXT(new byte[] {(byte) 0x80, 0x01, 0x02});
        // The first byte of DS1SCEXT is read back as the flag and the next two as the value
        // 0x0102.
        assertEquals(DS1SCAVB, d.getDS1SCXTF());
        assertEquals(0x0102, d.getDS1SCXTV());
        assertEquals("800102", hex(d.getBytes(), 79, 82));
        // DS1SCAL1 and DS1SCAL3 overlay DS1SCALO: the flag byte comes first and the three bytes
        // after it hold 16, giving C8000010.
        d.setDS1SCAL1(DS1CYL | DS1CONTG);
        d.setDS1SCAL3(16);
        assertEquals("C8000010", ByteUtil.toHexString(d.getDS1SCALO()));
        assertEquals(DS1CYL, d.getDS1SCAL1() & DS1DSPAC);
        // Writing the whole of DS1SCALO changes the overlaid fields: 0x88 masked with DS1DSPAC
        // gives DS1TRK, and the last three bytes give 1.
        d.setDS1SCALO(new byte[] {(byte) 0x88, 0, 0, 1});
        assertEquals(DS1TRK, d.getDS1SCAL1() & DS1DSPAC);
        assertEquals(1, d.getDS1SCAL3());
    }

    @Test
    public void flagMasksTestTheirBits() {
        int[] ind = {DS1IND80, DS1IND40, DS1IND20, DS1IND10, DS1IND08, DS1IND04, DS1IND02, DS1IND01};
        for (int i = 0; i < ind.length; i++)
            assertEquals(0x80 >> i, ind[i]);
        Format1DSCB d = new Format1DSCB();
        // DS1RACDF must set the 0x40 bit and leave the 0x80 bit clear.
        d.setDS1DSIND(DS1RACDF);
        assertEquals(0, d.getDS1DSIND() & DS1IND80);
        assertEquals(DS1IND40, d.getDS1DSIND() & DS1IND40);
        d.setDS1RECFM(DS1RECFF | DS1RECFB);
        // FF plus FB must not contain every bit of DS1RECFU, while DS1RECFU alone must.
        assertNotEquals(DS1RECFU, d.getDS1RECFM() & DS1RECFU);
        d.setDS1RECFM(DS1RECFU);
        assertEquals(DS1RECFU, d.getDS1RECFM() & DS1RECFU);
    }
}
