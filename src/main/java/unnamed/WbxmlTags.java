/*
 * Exposes kxml2's Wireless Village code page tables as fields numbered by page, for registering
 * with a WBXML reader or writer at that page index.
 */
package unnamed;

import org.kxml2.wap.wv.WV;

/**
 * The Wireless Village CSP code pages, as kxml2 holds them.
 */
public final class WbxmlTags {

    public static final String[] tagPage0 = WV.tagTablePage0;
    public static final String[] tagPage1 = WV.tagTablePage1;
    public static final String[] tagPage2 = WV.tagTablePage2;
    public static final String[] tagPage3 = WV.tagTablePage3;
    public static final String[] tagPage4 = WV.tagTablePage4;
    public static final String[] tagPage5 = WV.tagTablePage5;
    public static final String[] tagPage6 = WV.tagTablePage6;
    public static final String[] tagPage7 = WV.tagTablePage7;
    public static final String[] tagPage8 = WV.tagTablePage8;
    public static final String[] tagPage9 = WV.tagTablePage9;
    /**
     * Page 10 takes the table kxml2 names with A, its hexadecimal index.
     */
    public static final String[] tagPage10 = WV.tagTablePageA;

    public static final String[] attrStartPage0 = WV.attrStartTable;
    /**
     * attrValuePage0 and attrValues hold the same array.
     */
    public static final String[] attrValuePage0 = WV.attrValueTable;

    // the values sent as EXT_T_0 with their index
    public static final String[] attrValues = WV.attrValueTable;
}
