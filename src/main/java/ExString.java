/*
 * Converts between Java strings and MS932 or EUC-JP bytes, and URL-encodes in those charsets. The
 * byte constructor pulls characters one at a time from ExInputStreamReader. When the input stops
 * partway through a multi-byte character, the reader's leftover bytes and their count are kept in
 * rest and len. UrlEncConvert turns a %XX string read as MS932 into EUC-JP %XX form and leaves
 * other charsets unchanged. getBytes encodes Str for MS932 or, per character through e2s, for
 * EUC-JP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ExString
{
	String Str=null;
	byte[] rest;
	int offset=0;
	int len=0;

	// コンストラクタ
	public ExString(byte[] in,int off,int length,String CodeSet)
						throws UnsupportedEncodingException{
		ByteArrayInputStream sb  = new ByteArrayInputStream(in,off,length);
		StringBuffer        buf  = new StringBuffer();
		ExInputStreamReader str  = new ExInputStreamReader(sb, CodeSet);
		int i;
		while(true){
			try{
				// -1 also comes back when the input ends inside a multi-byte character.
				if((i=str.read())==-1)break;
			}catch(IOException e1){break;}
			buf.append((char)i);
		}
		// rest refers to the reader's buffer, and len counts the valid leading bytes in it.
		if((len=str.len)>0)rest=str.rest;
		Str=buf.toString();
	}
	public ExString(byte[] in,String CodeSet)
						throws UnsupportedEncodingException{
		this(in,0,in.length,CodeSet);
	}
	public ExString(String str){Str=str;}
	public ExString(){}


	/*
	* str をURLエンコードする
	*/
	String UrlEncode(String str,String CodeSet){
		if(CodeSet.equals("EUC-JP")){
			e2s es=new e2s();
			StringBuffer buf  = new StringBuffer();
			for(int i=0;i<str.length();i++){
				char c=str.charAt(i);
				//記号等は３倍のオーバーヘッドを生じる
				if(Character.toString(c).matches("[a-zA-Z0-9\\.\\-\\*\\_]")){
					buf.append(c);
				} else {
					byte[] a=es.CEuc(c);
					// A character with no EUC-JP code is sent as '?'.
					if(a==null)a="?".getBytes();
					for(int p=0;p<a.length;p++){
						// toHexString on a negative byte gives eight digits, such as "ffffffa4",
						// so "0" plus the last two digits yields "A4". Byte 0x05 yields "05".
						String s1 = "0"+Integer.toHexString(a[p])
											.toUpperCase();
						buf.append('%').append(s1.substring(s1.length()-2
																,s1.length()));
					}
				}
			}
			return buf.toString();
		} else {
			try {
				// Any charset other than EUC-JP is encoded as MS932, where a space becomes '+'.
				return URLEncoder.encode(str, "MS932");
			}catch(UnsupportedEncodingException e){ return "";}
		}
	}

	/*
	* 「%XX」形式の str を MS932 としてデコードする
	*/
	String MS932Decode(String str){
		byte b;
		ByteArrayOutputStream o=new ByteArrayOutputStream();
		for(int i=0;i<str.length();i++){
			char c=str.charAt(i);
			if(c=='%'){
				// Example: "%82%A0" writes bytes 0x82 and 0xA0. i then skips the two hex digits.
				b=(byte)Integer.parseInt(str.substring(i+1, i+3),16);
				i+=2;
				o.write(b);
			}
			else if (c=='+')o.write(0x20);//'+'は空白
			else o.write(c);
		}
		try {
			return new String(o.toByteArray(),"MS932");
		} catch(UnsupportedEncodingException e){return "";}
	}

	//"+#%"等がまじった文字列を変換する
	//MS932以外は本メソッドだけでは正しく変換できない、
	String UrlEncConvert(String str,String CodeSet)
	{
		String ts=str;
		if(CodeSet.equals("EUC-JP"))ts=UrlEncode(MS932Decode(ts),CodeSet);
		return ts;
	}
	public String toString(){ return Str; }
	byte[] getBytes(String CodeSet)
	{
		try{
			if(CodeSet.equals("MS932"))return Str.getBytes(CodeSet);
			else if(CodeSet.equals("EUC-JP")){
				e2s es=new e2s();
				StringReader str = new StringReader(Str);
				int c;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				while(true){
					try{
						int i=str.read();
						if(i!=-1)c=i;
						else break;
					}catch(IOException e){continue;}
					byte[] buff=es.CEuc((char)c);
					os.write(buff,0,buff.length);
				}
				return os.toByteArray();
			}
		}catch(UnsupportedEncodingException e){}
		// Charsets other than MS932 and EUC-JP reach this line and give null.
		return null;
	}
}
