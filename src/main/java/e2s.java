/*
 * Converts two-byte Japanese characters between EUC-JP, MS932 and single Java chars. Each public
 * method first tries the JDK charsets and checks that the result survives a round trip. When it
 * does not, the method falls back to a linear search of a table. The constructor loads that table
 * once from the e2s.csv entry inside MProxy.jar, making one unit per line that pairs EUC bytes, a
 * char and SJIS bytes. Lookups that find no row return null, or 0xFFFF for chars.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class e2s {
    /**
     * Rows of e2s_unit in file order; every lookup stops at the first match, so a duplicated code
     * resolves to its earliest line.
     */
    Vector units = new Vector();

    public e2s() {
        try {
            JarFile jf = new JarFile("MProxy.jar");
            ZipEntry ze = jf.getJarEntry("e2s.csv");
            InputStream in = jf.getInputStream(ze);
            InputStreamReader inr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(inr);

            String str;
            while((str = br.readLine()) != null) {
                // The limit of 5 keeps at most five fields: 0 and 1 are EUC bytes, 2 is the char
                // (only its first character is used), and 3 and 4 are SJIS bytes. Each number is
                // parsed as a decimal int and narrowed to a byte, so 164 becomes -92.
                String[] tmp = str.split(",", 5);
                e2s_unit unit = new e2s_unit(
                    new byte[] { (byte)Integer.parseInt(tmp[0]), (byte)Integer.parseInt(tmp[1]) },
                    tmp[2].charAt(0),
                    new byte[] { (byte)Integer.parseInt(tmp[3]), (byte)Integer.parseInt(tmp[4]) }
                );
                units.addElement(unit);
            }
            br.close();
            jf.close();
        } catch(IOException e){}
    }

    public byte[] Euc(byte[] in) {
        try {
            String tmp = new String(in, "MS932");
            byte[] ret = tmp.getBytes("EUC-JP");
            // The JDK result is accepted only if decoding it back as EUC-JP gives the same text;
            // otherwise the first two input bytes are looked up as SJIS in the table.
            if(tmp.equals(new String(ret, "EUC-JP")))
                return ret;
            else
                return euc(in);
        } catch(UnsupportedEncodingException e) {
        }
        return null;
    }

    public byte[] Sjis(byte[] in) {
        try {
            String tmp = new String(in, "EUC-JP");
            byte[] tmp2 = tmp.getBytes("EUC-JP");
            // A length change on re-encoding means the EUC bytes did not decode to their own form,
            // so the table is consulted instead.
            if(in.length == tmp2.length)
                return tmp.getBytes("MS932");
            else
                return sjis(in);
        } catch(UnsupportedEncodingException e) {
        }
        return null;
    }

    public char EucC(byte[] in, int offset, int length) {
        try {
            String tmp = new String(in, offset, length, "EUC-JP");
            byte[] tmp2 = tmp.getBytes("EUC-JP");
            // The same length test as in Sjis; only the first char of the decoded text is
            // returned.
            if(tmp2.length == length) {
                char c = tmp.charAt(0);
                // MS932側の文字に合わせる。
                switch(c) {
                case '\u2014':	// EM DASH
                    c = '\u2015';	// HORIZONTAL BAR
                    break;
                case '\u301c':	// WAVE DASH
                    c = '\uff5e';	// FULLWIDTH TILDE
                    break;
                case '\u2016':	// DOUBLE VERTICAL LINE
                    c = '\u2225';	// PARALLEL TO
                    break;
                case '\u2212':	// MINUS SIGN
                    c = '\uff0d';	// FULLWIDTH HYPHEN-MINUS
                    break;
                }
                return c;
            }
            else
                return eucc(in, offset, length);
        } catch(UnsupportedEncodingException e) {
        }
        // Reached only when the charset is unsupported; as a char, 0xFFFF is the same failure
        // value that eucc gives.
        return 0xFFFF;
    }

    public byte[] CEuc(char c) {
        String tmp = Character.toString(c);
        try {
            byte[] ret = tmp.getBytes("EUC-JP");
            String tmp2 = new String(ret, "EUC-JP");
            // Chars in this class are the MS932-side forms that EucC produces, and they are always
            // sent to the table lookup, which returns null if no row holds them.
            if(tmp.equals(tmp2) && !tmp.matches("[\u2015\uff5e\u2225\uff0d]"))
                return ret;
            else
                return ceuc(c);
        } catch(UnsupportedEncodingException e) {
        }
        return null;
    }

    private byte[] ceuc(char c) {
        // そのUnicodeを持つ要素番号を取得
        int index;
        // indexがユニット数になったら検索失敗
        for (index = 0; index < units.size(); index++) {
            // After the loop, index equals units.size() only when no row matched.
            if (c == ((e2s_unit)units.elementAt(index)).C)
                break;
        }

        if (index != units.size()) {
            return ((e2s_unit)units.elementAt(index)).EUC;
        }
        return null;
    }

    private char eucc(byte[] in, int offset, int length) {
        // そのeucを持つ要素番号を取得
        int index;
        // indexがユニット数になったら検索失敗
        for (index = 0; index < units.size(); index++) {
            // Only the two bytes at offset and offset + 1 are compared, whatever length is.
            if (in[offset] == ((e2s_unit)units.elementAt(index)).EUC[0] &&
                in[offset + 1] == ((e2s_unit)units.elementAt(index)).EUC[1])
                break;
        }

        if (index != units.size()) {
            return ((e2s_unit)units.elementAt(index)).C;
        }
        return 0xFFFF;
    }

    private byte[] sjis(byte[] in) {
        // そのeucを持つ要素番号を取得
        int index;
        // indexがユニット数になったら検索失敗
        for (index = 0; index < units.size(); index++) {
            // Reads in[0] and in[1], so input shorter than two bytes throws
            // ArrayIndexOutOfBoundsException.
            if (in[0] == ((e2s_unit)units.elementAt(index)).EUC[0] &&
                in[1] == ((e2s_unit)units.elementAt(index)).EUC[1])
                break;
        }

        if (index != units.size()) {
            return ((e2s_unit)units.elementAt(index)).SJIS;
        }
        return null;
    }

    private byte[] euc(byte[] in) {
        // そのShift_JISを持つ要素番号を取得
        int index;
        // indexがユニット数になったら検索失敗
        for (index = 0; index < units.size(); index++) {
            if (in[0] == ((e2s_unit)units.elementAt(index)).SJIS[0] &&
                in[1] == ((e2s_unit)units.elementAt(index)).SJIS[1])
                break;
        }

        if (index != units.size()) {
            // The row's own array is returned, so a caller that changes it also changes the table.
            return ((e2s_unit)units.elementAt(index)).EUC;
        }
        return null;
    }
}
