/*
 * Maps a fixed 140-byte record onto named fields and gives typed get and set access to each one. A
 * shared factory builds the static field descriptors once, in declaration order, and hands out
 * consecutive offsets, so each field's position depends on every declaration above it. An instance
 * owns only a byte array. Every getter and setter passes that array to a static descriptor, which
 * reads or writes its own slice in place. The int constants are bit masks for the one- and
 * two-byte flag fields declared just before them. printOn renders most fields as a readable
 * multi-line dump.
 */
package com.ibm.jzos;

import com.ibm.jzos.fields.AssemblerDatatypeFactory;
import com.ibm.jzos.fields.BinaryAsIntField;
import com.ibm.jzos.fields.ByteArrayField;
import com.ibm.jzos.fields.StringField;

import java.io.IOException;
import java.io.Writer;

/**
 * Holds no parsed copy of the data. All reads and writes go straight to the bytes array, so two
 * instances built on the same array see each other's changes.
 */
public class Format1DSCB implements DSCB
{
    /**
     * Equals the sum of the field lengths below: the 44-byte name plus 96 bytes for the rest.
     * DS1END, taken from the factory's final offset, also comes to 140 when the two overlay fields
     * are counted as taking no space.
     */
    public final static int BUF_LEN = 44 + 96; 
    /**
     * Backing store for every field. Both constructors make sure it is at least BUF_LEN long.
     */
    protected byte[] bytes;
    
    // Format1DSCB definition
    protected static AssemblerDatatypeFactory factory = new AssemblerDatatypeFactory();
    /**
     * Static initializers and static blocks run in textual order, so each descriptor takes the
     * offset left by the one before it. Inserting, removing or reordering a declaration shifts
     * every field after it. This 44-byte field opens the layout, so DS1FMTID begins at offset 44.
     */
    protected static StringField _DS1DSNAM = factory.getStringField(44, true);
    protected static StringField _DS1FMTID = factory.getStringField(1, false);
    protected static StringField _DS1DSSN = factory.getStringField(6, true);
    protected static BinaryAsIntField _DS1VOLSQ = factory.getBinaryAsIntField(2, false);
    /**
     * Three bytes read as one int. The code treats the top byte as a year count added to 1900 and
     * the low two bytes as a day number; the _YY and _DDDD getters and toDateString split them
     * apart.
     */
    protected static BinaryAsIntField _DS1CREDT = factory.getBinaryAsIntField(3, false);
    protected static BinaryAsIntField _DS1EXPDT = factory.getBinaryAsIntField(3, false);
    protected static BinaryAsIntField _DS1NOEPV = factory.getBinaryAsIntField(1, false);
    protected static BinaryAsIntField _DS1NOBDB = factory.getBinaryAsIntField(1, false);
    protected static BinaryAsIntField _DS1FLAG1 = factory.getBinaryAsIntField(1, false);
    /**
     * Masks for DS1FLAG1, tested with getDS1FLAG1() & mask. For example, a value of 0x88 has both
     * DS1COMPR and DS1LARGE set.
     */
    public static final int  DS1COMPR = 0x80; /* Compressed format            */
    public static final int  DS1CPOIT = 0x40; /* Compressed data pointer      */
    public static final int  DS1EXPBY = 0x20; /* Expired                      */
    public static final int  DS1RECAL = 0x10; /* Recalled                     */
    public static final int  DS1LARGE = 0x08; /* Large Format DSCB            */
    protected static StringField _DS1SYSCD = factory.getStringField(13, false);
    protected static BinaryAsIntField _DS1REFD = factory.getBinaryAsIntField(3, false);
    protected static BinaryAsIntField _DS1SMSFG = factory.getBinaryAsIntField(1, false);
    /**
     * Masks for DS1SMSFG, applied the same way to getDS1SMSFG().
     */
    public static final int  DS1SMSDS = 0x80; /* SMS data set                 */
    public static final int  DS1SMSUC = 0x40; /* Use Count from IGDCT field   */
    public static final int  DS1REBLK = 0x20; /* Return block count via       */
                                      /* DS1DSRSV                     */
    public static final int  DS1CRSDB = 0x10; /* Cross memory SMAS indicator. */
                                      /* on = dataset is in a         */
                                      /* cross memory SMAS            */
    public static final int  DS1PDSE  = 0x08; /* PDSE/HFS indicator.          */
                                      /* on = PDSE/HFS                */
    public static final int  DS1STRP  = 0x04; /* Cartridge striping indicator */
    public static final int  DS1PDSEX = 0x02; /* PDSE extended indicator.     */
                                          /* on = Extended PDSE, off      */
                                          /* = NOT extended PDSE          */
    public static final int  DS1DSAE  = 0x01; /* PDSE/HFS ACL indicator.      */
                                          /* on = Takes all actions       */
                                          /* except Remove ACL            */
    protected static ByteArrayField _DS1SCEXT;
    static {
        // Saves the running offset, claims 3 bytes for the whole DS1SCEXT group, then restores the
        // offset. DS1SCEXT therefore overlays the same 3 bytes that DS1SCXTF (1 byte) and DS1SCXTV
        // (2 bytes) then claim one by one. Writing through either view changes the other.
        factory.pushOffset();
        _DS1SCEXT = factory.getByteArrayField(3);
        factory.popOffset();
    }
    protected static BinaryAsIntField _DS1SCXTF = factory.getBinaryAsIntField(1, false);
    /**
     * Masks for the one-byte DS1SCXTF field.
     */
    public static final int  DS1SCAVB = 0x80; /* Data set contains at least one AVBLOC */
                                      /* extent                       */
    public static final int  DS1SCMB  = 0x40; /* Data set contains at least one multi- */
                                      /* block pool                   */
    public static final int  DS1SCKB  = 0x20; /* Data set contains at least one track  */
                                          /* embedded key extent          */
    public static final int  DS1SCUB  = 0x10; /* Data set contains at least one 32760- */
                                          /* block track pool             */
    public static final int  DS1SCCP1 = 0x08; /* ADSP Copy 1 is allocated     */
    public static final int  DS1SCCP2 = 0x04; /* ADSP Copy 2 is allocated     */
    protected static BinaryAsIntField _DS1SCXTV = factory.getBinaryAsIntField(2, false);
    /**
     * Two-byte field, so its masks below are 16-bit and printOn pads it to four hex digits rather
     * than two.
     */
    protected static BinaryAsIntField _DS1DSORG = factory.getBinaryAsIntField(2, false);
    /**
     * Masks for DS1DSORG. DS1ACBM and DS1ORGAM share the value 0x0008, so either name tests the
     * same bit.
     */
    public static final int  DS1DSGIS = 0x8000; /* ISAM                    */
    public static final int  DS1DSGPS = 0x4000; /* Physical sequential     */
    public static final int  DS1DSGDA = 0x2000; /* Direct access           */
    public static final int  DS1DSGCX = 0x1000;
    public static final int  DS1DSGPO = 0x0200; /* Partitioned             */
    public static final int  DS1DSGU  = 0x0100; /* Unmovable               */
    public static final int  DS1DSGGS = 0x0080;
    public static final int  DS1DSGTX = 0x0040;
    public static final int  DS1ACBM  = 0x0008; /* VSAM data set type      */
    public static final int  DS1ORGAM = 0x0008; /* VSAM                    */
    public static final int  DS1DSGTR = 0x0004;
    protected static BinaryAsIntField _DS1RECFM = factory.getBinaryAsIntField(1, false);
    /**
     * Masks for DS1RECFM. DS1RECFU is DS1RECFF and DS1RECFV together, so test it by equality after
     * masking: (recfm & DS1RECFU) == DS1RECFU. For recfm 0x90, masking gives 0x80, which is the
     * fixed value, not the undefined one.
     */
    public static final int  DS1RECFF = 0x80; /* fixed length        */
    public static final int  DS1RECFV = 0x40; /* variable length     */
    public static final int  DS1RECFU = 0xC0; /* undefined length    */
    public static final int  DS1RECFT = 0x20; /* track overflow bit  */
    public static final int  DS1RECFB = 0x10; /* blocked             */
    public static final int  DS1RECFS = 0x08; /* standard blocks     */
    public static final int  DS1RECFA = 0x04; /* ANSI fmt control    */
    public static final int  DS1RECMC = 0x02; /* machine code ctrl   */
    
    protected static BinaryAsIntField _DS1OPTCD = factory.getBinaryAsIntField(1, false);
    /**
     * Masks for the one-byte DS1OPTCD field.
     */
    public static final int  DS1OPTIC = 0x80; /* ISAM                 */
    public static final int  DS1OPTBC = 0x40; /* UCB TTR is invalid   */
    protected static BinaryAsIntField _DS1BLKL = factory.getBinaryAsIntField(2, false);
    protected static BinaryAsIntField _DS1LRECL = factory.getBinaryAsIntField(2, false);
    protected static BinaryAsIntField _DS1KEYL = factory.getBinaryAsIntField(1, false);
    protected static BinaryAsIntField _DS1RKP = factory.getBinaryAsIntField(2, false);
    protected static BinaryAsIntField _DS1DSIND = factory.getBinaryAsIntField(1, false);
    /**
     * Masks for DS1DSIND. Several names share one value, so they test the same bit.
     */
    public static final int  DS1IND80   = 0x80; /* Last volume or unmovable     */
    public static final int DS1IND40   = 0x40; /*  Password protected          */
    public static final int DS1RACDF   = 0x40; /*  RACF                        */
    public static final int DS1IND20   = 0x20; /*  Block containing directory  */
    public static final int DS1IND10   = 0x10;
    public static final int DS1SECTY   = 0x10; /*  Security                    */
    public static final int DS1IND08   = 0x08; /*  Ready for Processing        */
    public static final int DS1IND04   = 0x04; /*  Uncertified VOLTABs Exist   */
    public static final int DS1WRSEC   = 0x04; /*  Redefine shared data set    */
    public static final int DS1IND02   = 0x02; /*  Tracks to be Erased, or     */
                                       /*  Used with MVS/BDT           */
    public static final int DS1DSCHA   = 0x02; /*  Data Set Changed            */
    public static final int DS1IND01   = 0x01; /*  Data Set Warn               */
    public static final int DS1CHKPT   = 0x01; /*  Checkpointed Data Set       */
    protected static ByteArrayField _DS1SCALO;
    static {
        // Same overlay pattern as DS1SCEXT. The 4-byte DS1SCALO spans exactly DS1SCAL1 (1 byte)
        // plus DS1SCAL3 (3 bytes), and popping restores the offset so those two still start at
        // DS1SCALO's first byte.
        factory.pushOffset();
        _DS1SCALO = factory.getByteArrayField(4);
        factory.popOffset();
    }
    protected static BinaryAsIntField _DS1SCAL1 = factory.getBinaryAsIntField(1, false);
    /**
     * DS1DSPAC is the two-bit mask for the allocation type, and DS1CYL, DS1TRK and DS1AVR are
     * values inside it, so compare after masking. A DS1SCAL1 of 0xC8 masks to 0xC0, the cylinder
     * value, while 0x88 masks to 0x80, the track value.
     */
    public static final int  DS1DSPAC = 0xC0;  /* Dataset Allocation Type.       */
    public static final int  DS1CYL   = 0xC0;  /* Value indicating CYLinder      */
                                       /* Allocation.                    */
    public static final int  DS1TRK   = 0x80;  /* Value indicating TRacK         */
                                       /* Allocation.                    */
    public static final int  DS1AVR   = 0x40;  /* Dataset Allocation type is     */
                                       /* AVEREC.                        */
    public static final int  DS1AVRND = 0x41;  /* Scratch value                  */
    /**
     * DS1MSGP through DS1ALX are single bits outside the DS1DSPAC mask, tested with a plain &.
     */
    public static final int  DS1MSGP  = 0x20;  /* Dataset is multi-subpool       */
    public static final int  DS1EXT   = 0x10;  /* SMS Secondary allocation via   */
                                       /* space constraint relief.       */
    public static final int  DS1CONTG = 0x08;  /* CONTIG                         */
    public static final int  DS1MXIG  = 0x04;  /* MXIG                           */
    public static final int  DS1ALX   = 0x02;  /* ALX                            */
    public static final int  DS1DSABS = 0x00;  /* Scratch value                  */
    protected static BinaryAsIntField _DS1SCAL3 = factory.getBinaryAsIntField(3, false);
    protected static BinaryAsIntField _DS1STAR = factory.getBinaryAsIntField(3, false);
    protected static BinaryAsIntField _DS1TRBAL = factory.getBinaryAsIntField(2, false);
    static {
        // skip one unnamed byte
        factory.getBinaryAsIntField(1, false);
    }
    /**
     * The static block above claims one byte and discards it. This field therefore sits one byte
     * after DS1TRBAL ends, not directly after it.
     */
    protected static BinaryAsIntField _DS1TTTHI = factory.getBinaryAsIntField(1, false);
    /**
     * Raw 10-byte slots read and written as byte arrays. printOn shows them in hex.
     */
    protected static ByteArrayField _DS1EXT1 = factory.getByteArrayField(10);
    protected static ByteArrayField _DS1EXT2 = factory.getByteArrayField(10);
    protected static ByteArrayField _DS1EXT3 = factory.getByteArrayField(10);
    protected static ByteArrayField _DS1PTRDS = factory.getByteArrayField(5);
    /**
     * Offset just past the last field. With the layout above it comes to 140, the same as BUF_LEN.
     */
    public static int DS1END = factory.getOffset();

    /**
     * Create a Format1DSCB with an empty BUF_LEN buffer
     */
    public Format1DSCB()
    {        
        // The new array is zero-filled, so every numeric field reads 0 until it is set.
        bytes = new byte[BUF_LEN];
    }

    /**
     * Create a Format1DSCB with a given buffer.
     * @param buffer
     */
    public Format1DSCB(byte[] buffer) 
    {
        // Rejects arrays shorter than BUF_LEN so that every field's slice is in range. Longer
        // arrays are accepted, and bytes past BUF_LEN are never touched by these fields. A null
        // buffer fails here with NullPointerException.
        if (buffer.length < BUF_LEN)
            throw new IllegalArgumentException("buffer length");
        // Keeps the caller's array itself, not a copy. Setters write through to it, and later
        // changes made by the caller show up in the getters.
        bytes = buffer;
    }

    /* (non-Javadoc)
     * @see com.ibm.jzos.DSCB#getBytes()
     */
    public byte[] getBytes()
    {
        // Returns the live backing array, not a copy.
        return bytes;
    }

    public String getDS1DSNAM()
    {
        // Each getter decodes its slice of bytes on every call. This object stores nothing besides
        // bytes.
        return _DS1DSNAM.getString(bytes);
    }

    public void setDS1DSNAM(String string)
    {
        // Setters encode into the shared array in place. How a string longer or shorter than the
        // field is fitted is up to the StringField descriptor.
        _DS1DSNAM.putString(string, bytes);
    }

    public String getDS1FMTID()
    {
        return _DS1FMTID.getString(bytes);
    }

    public void setDS1FMTID(String string)
    {
        _DS1FMTID.putString(string, bytes);
    }

    public String getDS1DSSN()
    {
        return _DS1DSSN.getString(bytes);
    }

    public void setDS1DSSN(String string)
    {
        _DS1DSSN.putString(string, bytes);
    }

    public int getDS1VOLSQ()
    {
        return _DS1VOLSQ.getInt(bytes);
    }

    public void setDS1VOLSQ(int anInt)
    {
        _DS1VOLSQ.putInt(anInt, bytes);
    }

    public int getDS1CREDT()
    {
        return _DS1CREDT.getInt(bytes);
    }
    
    public int getDS1CREDT_YY() 
    {
        // The field holds 24 bits, so shifting right by 16 leaves just the top byte. For 0x010005
        // this gives 1.
        return getDS1CREDT() >> 16;
    }
    
    public int getDS1CREDT_DDDD() 
    {
        // Keeps the low two bytes. For 0x010005 this gives 5.
        return getDS1CREDT() & 0x0FFFF;
    }

    public void setDS1CREDT(int value)
    {
        _DS1CREDT.putInt(value, bytes);
    }

    public int getDS1EXPDT()
    {
        return _DS1EXPDT.getInt(bytes);
    }
    
    /**
     * Same split as the creation date, applied to DS1EXPDT.
     */
    public int getDS1EXPDT_YY() 
    {
        return getDS1EXPDT() >> 16;
    }
    
    public int getDS1EXPDT_DDDD() 
    {
        return getDS1EXPDT() & 0x0FFFF;
    }

    public void setDS1EXPDT(int value)
    {
        _DS1EXPDT.putInt(value, bytes);
    }

    public int getDS1NOEPV()
    {
        return _DS1NOEPV.getInt(bytes);
    }

    public void setDS1NOEPV(int value)
    {
        _DS1NOEPV.putInt(value, bytes);
    }

    public int getDS1NOBDB()
    {
        return _DS1NOBDB.getInt(bytes);
    }

    public void setDS1NOBDB(int value)
    {
        _DS1NOBDB.putInt(value, bytes);
    }

    public int getDS1FLAG1()
    {
        return _DS1FLAG1.getInt(bytes);
    }

    public void setDS1FLAG1(int value)
    {
        _DS1FLAG1.putInt(value, bytes);
    }

    public String getDS1SYSCD()
    {
        return _DS1SYSCD.getString(bytes);
    }

    public void setDS1SYSCD(String value)
    {
        _DS1SYSCD.putString(value, bytes);
    }

    public int getDS1REFD()
    {
        return _DS1REFD.getInt(bytes);
    }
    
    /**
     * Same split again, applied to DS1REFD.
     */
    public int getDS1REFD_YY() 
    {
        return getDS1REFD() >> 16;
    }
    
    public int getDS1REFD_DDDD() 
    {
        return getDS1REFD() & 0x0FFFF;
    }

    public void setDS1REFD(int value)
    {
        _DS1REFD.putInt(value, bytes);
    }

    public int getDS1SMSFG()
    {
        return _DS1SMSFG.getInt(bytes);
    }

    public void setDS1SMSFG(int value)
    {
        _DS1SMSFG.putInt(value, bytes);
    }

    public byte[] getDS1SCEXT()
    {
        // Reads the 3 bytes shared with DS1SCXTF and DS1SCXTV, so it reflects whatever those
        // setters last wrote.
        return _DS1SCEXT.getByteArray(bytes);
    }

    public void setDS1SCEXT(byte[] value)
    {
        // Overwrites the same bytes that setDS1SCXTF and setDS1SCXTV write.
        _DS1SCEXT.putByteArray(value, bytes);
    }

    public int getDS1SCXTF()
    {
        return _DS1SCXTF.getInt(bytes);
    }

    public void setDS1SCXTF(int value)
    {
        _DS1SCXTF.putInt(value, bytes);
    }

    public int getDS1SCXTV()
    {
        return _DS1SCXTV.getInt(bytes);
    }

    public void setDS1SCXTV(int value)
    {
        _DS1SCXTV.putInt(value, bytes);
    }

    public int getDS1DSORG()
    {
        return _DS1DSORG.getInt(bytes);
    }

    public void setDS1DSORG(int value)
    {
        _DS1DSORG.putInt(value, bytes);
    }

    public int getDS1RECFM()
    {
        return _DS1RECFM.getInt(bytes);
    }

    public void setDS1RECFM(int value)
    {
        _DS1RECFM.putInt(value, bytes);
    }

    public int getDS1OPTCD()
    {
        return _DS1OPTCD.getInt(bytes);
    }

    public void setDS1OPTCD(int value)
    {
        _DS1OPTCD.putInt(value, bytes);
    }

    public int getDS1BLKL()
    {
        return _DS1BLKL.getInt(bytes);
    }

    public void setDS1BLKL(int value)
    {
        _DS1BLKL.putInt(value, bytes);
    }

    public int getDS1LRECL()
    {
        return _DS1LRECL.getInt(bytes);
    }

    public void setDS1LRECL(int value)
    {
        _DS1LRECL.putInt(value, bytes);
    }

    public int getDS1KEYL()
    {
        return _DS1KEYL.getInt(bytes);
    }

    public void setDS1KEYL(int value)
    {
        _DS1KEYL.putInt(value, bytes);
    }

    public int getDS1RKP()
    {
        return _DS1RKP.getInt(bytes);
    }

    public void setDS1RKP(int value)
    {
        _DS1RKP.putInt(value, bytes);
    }

    public int getDS1DSIND()
    {
        return _DS1DSIND.getInt(bytes);
    }

    public void setDS1DSIND(int value)
    {
        _DS1DSIND.putInt(value, bytes);
    }

    public byte[] getDS1SCALO()
    {
        // Reads the 4 bytes shared with DS1SCAL1 and DS1SCAL3.
        return _DS1SCALO.getByteArray(bytes);
    }

    public void setDS1SCALO(byte[] value)
    {
        // Overwrites both DS1SCAL1 and DS1SCAL3 at once.
        _DS1SCALO.putByteArray(value, bytes);
    }

    public int getDS1SCAL1()
    {
        return _DS1SCAL1.getInt(bytes);
    }

    public void setDS1SCAL1(int value)
    {
        _DS1SCAL1.putInt(value, bytes);
    }

    public int getDS1SCAL3()
    {
        return _DS1SCAL3.getInt(bytes);
    }

    public void setDS1SCAL3(int value)
    {
        _DS1SCAL3.putInt(value, bytes);
    }

    public int getDS1STAR()
    {
        return _DS1STAR.getInt(bytes);
    }

    public void setDS1STAR(int value)
    {
        _DS1STAR.putInt(value, bytes);
    }

    public int getDS1TRBAL()
    {
        return _DS1TRBAL.getInt(bytes);
    }

    public void setDS1TRBAL(int value)
    {
        _DS1TRBAL.putInt(value, bytes);
    }

    public int getDS1TTTHI()
    {
        return _DS1TTTHI.getInt(bytes);
    }

    public void setDS1TTTHI(int value)
    {
        _DS1TTTHI.putInt(value, bytes);
    }

    public byte[] getDS1EXT1()
    {
        return _DS1EXT1.getByteArray(bytes);
    }

    public void setDS1EXT1(byte[] value)
    {
        _DS1EXT1.putByteArray(value, bytes);
    }

    public byte[] getDS1EXT2()
    {
        return _DS1EXT2.getByteArray(bytes);
    }

    public void setDS1EXT2(byte[] value)
    {
        _DS1EXT2.putByteArray(value, bytes);
    }

    public byte[] getDS1EXT3()
    {
        return _DS1EXT3.getByteArray(bytes);
    }

    public void setDS1EXT3(byte[] value)
    {
        _DS1EXT3.putByteArray(value, bytes);
    }

    public byte[] getDS1PTRDS()
    {
        return _DS1PTRDS.getByteArray(bytes);
    }

    public void setDS1PTRDS(byte[] value)
    {
        _DS1PTRDS.putByteArray(value, bytes);
    }

    /**
     * Writes labelled fields in a fixed order, one or two per line, and ends with a newline. Flag
     * fields go out as zero-padded hex, counts as plain decimal, dates through toDateString, and
     * byte-array slots through ByteUtil.toHexString. Nothing is flushed or closed, so the caller
     * keeps ownership of the writer.
     */
    public void printOn(Writer writer) throws IOException
    {
        writer.write("Format1DSCB");
        writer.write("\n  DS1DSNAM=");
        writer.write(getDS1DSNAM());
        writer.write("\n  DS1DSSN=");
        writer.write(getDS1DSSN());
        writer.write("  DS1VOLSQ=");
        writer.write(Integer.toString(getDS1VOLSQ()));
        writer.write("\n  DS1CREDT=");
        // Dates print as year.day. For example, 0x010005 becomes 1901.005.
        writer.write(toDateString(getDS1CREDT()));
        writer.write("   DS1EXPDT=");
        writer.write(toDateString(getDS1EXPDT()));
        writer.write("\n  DS1NOEPV=");
        writer.write(Integer.toString(getDS1NOEPV()));
        writer.write("   DS1NOBDB=");
        writer.write(Integer.toString(getDS1NOBDB()));
        writer.write("\n  DS1FLAG1=0x");
        // One-byte flag fields get two hex digits, so a value of 8 prints as 0x08.
        writer.write(toString(getDS1FLAG1(), 16, 2));
        writer.write("   DS1SYSCD=");
        writer.write(getDS1SYSCD());
        writer.write("\n  DS1REFD=");
        writer.write(toDateString(getDS1REFD()));
        writer.write("   DS1SMSFG=0x");
        writer.write(toString(getDS1SMSFG(), 16, 2));
        writer.write("\n  DS1SCXTF=0x");
        writer.write(toString(getDS1SCXTF(), 16, 2));
        writer.write("   DS1SCXTV=");
        writer.write(Integer.toString(getDS1SCXTV()));
        writer.write("\n  DS1DSORG=0x");
        // Four hex digits because DS1DSORG is two bytes: 0x4000 prints in full and 0x200 prints as
        // 0x0200.
        writer.write(toString(getDS1DSORG(), 16, 4));
        writer.write("   DS1RECFM=0x");
        writer.write(toString(getDS1RECFM(), 16, 2));
        writer.write("\n  DS1OPTCD=0x");
        writer.write(toString(getDS1OPTCD(), 16, 2));
        writer.write("   DS1BLKL=");
        writer.write(Integer.toString(getDS1BLKL()));
        writer.write("\n  DS1LRECL=");
        writer.write(Integer.toString(getDS1LRECL()));
        writer.write("   DS1KEYL=");
        writer.write(Integer.toString(getDS1KEYL()));
        writer.write("\n  DS1RKP=");
        writer.write(Integer.toString(getDS1RKP()));
        writer.write("   DS1DSIND=0x");
        writer.write(toString(getDS1DSIND(), 16, 2));
        writer.write("\n  DS1CAL1=0x");
        writer.write(toString(getDS1SCAL1(), 16, 2));
        writer.write("   DS1CAL3=");
        writer.write(Integer.toString(getDS1SCAL3()));
        writer.write("\n  DS1STAR=");
        writer.write(Integer.toString(getDS1STAR()));
        writer.write("   DS1TRBAL=");
        writer.write(Integer.toString(getDS1TRBAL()));
        writer.write("\n  DS1TTTHI=");
        writer.write(Integer.toString(getDS1TTTHI()));

        writer.write("\n  DS1EXT1=0x");
        writer.write(ByteUtil.toHexString(getDS1EXT1()));

        writer.write("\n  DS1EXT2=0x");
        writer.write(ByteUtil.toHexString(getDS1EXT2()));

        writer.write("\n  DS1EXT3=0x");
        writer.write(ByteUtil.toHexString(getDS1EXT3()));

        writer.write("\n  DS1PTRDS=0x");
        writer.write(ByteUtil.toHexString(getDS1PTRDS()));

        writer.write("\n");
    }

    /**
     * Format a value in the given radix, left-padded with zeros to at least padToMin digits
     */
    private static String toString(int value, int radix, int padToMin)
    {
        // Integer.toString adds no leading zeros, so padding is added here. For example, 10 in
        // radix 16 gives "a"; with padToMin 2, padLen is 1 and the result is "0a".
        String base = Integer.toString(value, radix);
        int padLen = padToMin - base.length(); 
        if (padLen > 0) {
            // The literal holds 32 zeros, so padLen must not exceed 32. Callers in this class ask
            // for at most 4.
            return "00000000000000000000000000000000".substring(0, padLen) +  base;
        }
        else {
            // Already at least padToMin digits, so it is returned unchanged and never truncated.
            return base;
        }
    }

    private static String toDateString(int yydddd)
    {
        // Adds 1900 to the top byte and pads the result to four digits, then pads the day number
        // to three. A year byte of 1 and day 5 give 1901.005; an all-zero field gives 1900.000.
        return toString(1900 + (yydddd >> 16), 10, 4) + "." +
               toString(yydddd &  0xFFFF, 10, 3); 
    }
}
