/**
 * One table row: EUC bytes, Unicode char, SJIS bytes.
 */
class e2s_unit {
    byte[] EUC      = new byte[2];
    char   C;
    byte[] SJIS     = new byte[2];

    e2s_unit(byte[] euc, char unicode, byte[] sjis) {
        EUC = euc;
        C = unicode;
        SJIS = sjis;
    }
}
