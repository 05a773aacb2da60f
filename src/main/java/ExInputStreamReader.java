import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class ExInputStreamReader extends InputStreamReader
{
	InputStream in;
	String CodeSet;
	byte[]rest=new byte[3];
	int len=0;
	e2s es;

	ExInputStreamReader(InputStream in,String charsetName)
					throws UnsupportedEncodingException
	{
		super(in,charsetName);
		CodeSet=charsetName;
		this.in=in;
		if(charsetName.equals("EUC-JP"))es=new e2s();
	}

	/**
	* Read characters into a portion of an array.
	* @param cbuf   Destination buffer
 	* @param offset Offset at which to start writing characters
 	* @param length Maximum number of characters to read
 	* @exception    IOException If an I/O error occurs
	*/
	public int read(char cbuf[], int offset, int length)
												throws IOException{
		int i;
		// Copies only while ready() reports input. Returns -1 when nothing was copied.
		for(i = 0;i<length;++i){
			if(ready()){
				cbuf[i+offset]=(char)read();
			}
			else
				break;
		}
		if(i==0)i=-1;
		return i;
	}
	/**
	* Read a single character.  This method will block until a character is
	* available or an I/O error occurs or the end of the stream is reached.
	* @return  The character read, as an integer in the range 0 to 65535
	*          (0x00-0xffff), or -1 if the end of the stream has been
	*          reached
	* @exception IOException  If an I/O error occurs
	*/

	public int read() throws IOException{
		int n=0;
		if((n=in.read(rest,0,1))<=0)return n;
		// A byte from 0 to 127 is returned as a single character.
		if(rest[0]<=127&&rest[0]>=0)return rest[0];
		n=2;
		if(CodeSet.equals("MS932")){
			// MS932 lead bytes 0xA1 to 0xDF are single-byte half-width katakana.
			if(rest[0]<=(byte)0xdf && rest[0]>=(byte)0xa1)--n;
		}
		else if(CodeSet.equals("EUC-JP")){
			// 0x8F starts a three-byte JIS X 0212 character.
			if(rest[0]==(byte)0x8f)++n;
		}
		if(n>1){
			int i;
			// For a cut-off multi-byte character, len records how many of its bytes are held in
			// rest, and -1 ends the caller's loop.
			if((i=in.read(rest, 1,n-1))<(n-1)){
				if(i<0)len=1;
				else len=i+1;
				return -1;
			}
		}
		String str = new String(rest,0,n,CodeSet);
		// EUC-JP goes through e2s instead of the String decode.
		if(CodeSet.equals("EUC-JP"))return es.EucC(rest,0,n);
		return str.charAt(0);
	}
}
