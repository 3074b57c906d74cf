/*
 * Holds the integer codes the net8 classes compare against or send, in four groups: packet types
 * for header byte 4, TTI codes, FUN_ function codes and ORA_ column type codes. The packet type
 * values are what OracleDataConsumer writes into byte 4 of its header and what OracleDataProvider
 * reads from it. Values must keep their exact numbers, because they go onto the wire or are
 * compared with values read from it.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

/**
 * Constants used within net8 implementation.
 */
public class OracleNet8Define {
    private static String footprint = "$Revision:   3.2.1.0  $";
    
    // one byte define
    public final static int NSPTCN  = 1; 
    public final static int NSPTAC  = 2; 
    public final static int NSPTAK  = 3; 
    public final static int NSPTRF  = 4; 
    public final static int NSPTRD  = 5; 
    /**
     * The reader skips two flag bytes after this type's header on continuation packets, and the
     * writer reserves the same two bytes on its non-first packets.
     */
    public final static int NSPTDA  = 6; 
    public final static int NSPTNL  = 7; 
    public final static int NSPTAB  = 9; 
    public final static int NSPTRS  = 11; 
    public final static int NSPTMK  = 12; 
    public final static int NSPTAT  = 13; 
    public final static int NSPTCNL = 14; 
    public final static int NSPTHI  = 19;
    
    /**
     * TTINOMORE is -1, below every other TTI code, and 5 and 10 are not assigned.
     */
    public final static int TTINOMORE = -1;
    public final static int TTIPRO    = 1;
    public final static int TTIDTY    = 2;
    public final static int TTIFUN    = 3;
    public final static int TTIOER    = 4;

    public final static int TTIRXH    = 6;
    public final static int TTIRXD    = 7;
    public final static int TTIRPA    = 8;
    public final static int TTISTA    = 9;
    public final static int TTIIOV    = 11;
    public final static int TTIUDS    = 12;
    public final static int TTIOAC    = 13;
    public final static int TTILOBD   = 14;
    public final static int TTIANO    = 222;
    
    /**
     * Function codes are not in numeric order and have gaps; look values up by name.
     */
    public final static int FUN_O3LOGA   =82;              
    public final static int FUN_O3LOGON  =81;              
    public final static int FUN_OOPEN    =2;
    public final static int FUN_OCLOSE   =8;
    public final static int FUN_OLOGOFF  =9;
    public final static int FUN_OCOMON   =12;
    public final static int FUN_OCOMOFF  =13;
    public final static int FUN_OCOMMIT  =14;
    public final static int FUN_OROLLBACK=15;
    public final static int FUN_OCANCEL  =20;
    public final static int FUN_OVERSION =59;
    public final static int FUN_OALL7    =71;       
    public final static int FUN_ODNY     =98;
    public final static int FUN_OLOBOPS  =96; 

    // ORACLE TYPES
    public final static int ORA_FIXED_CHAR             = 999;
    /**
     * Type codes mostly fit in one byte, but ORA_XMLTYPE, ORA_FIXED_CHAR and ORA_PLSQL_INDEX_TABLE
     * do not.
     */
    public final static int ORA_CHAR                   = 96;
    public final static int ORA_VARCHAR                = 1;
    public final static int ORA_LONG                   = 8;
    public final static int ORA_NUMBER                 = 2;
    public final static int ORA_VARNUM                 = 6;
    public final static int ORA_ROWID2                 = 11;
    public final static int ORA_RAW                    = 23;
    public final static int ORA_LONG_RAW               = 24;
    public final static int ORA_ROWID                  = 104;
    public final static int ORA_RESULT_SET             = 102;
    public final static int ORA_DATE                   = 12;
    public final static int ORA_BLOB                   = 113;
    public final static int ORA_CLOB                   = 112;
    public final static int ORA_BFILE                  = 114;
    public final static int ORA_NAMED_TYPE             = 109;
    public final static int ORA_REF_TYPE               = 111;
    public final static int ORA_TIMESTAMP              = 180;
    public final static int ORA_TIMESTAMPTZ            = 181;
    public final static int ORA_TIMESTAMPLTZ           = 231;
    public final static int ORA_XMLTYPE                = 2007;
    public final static int ORA_PLSQL_INDEX_TABLE      = 998;
}
