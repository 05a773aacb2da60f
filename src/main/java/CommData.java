/*
 * Holds the state of one proxied connection, shared by MProxy and its two Comm threads: the
 * sockets and streams, the request method, response status, target URL and an abort flag. Arrays
 * indexed by direction (0 toward the server, 1 toward the client) pick the stream for read and
 * write. The server socket is opened lazily on the first client-to-server write. MProxy waits for
 * fromS to be set before it starts the server-to-client thread, and it stops waiting once abort is
 * set.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/***************************************************************
	通信に必要な情報＆ルーチン
 ***************************************************************/
class CommData
{
	final int CS_CS=0;//Client-->Server
	final int CS_SC=1;//Client<--Server

	String TName="";
	Socket sC = null;   //クライアント側
	Socket sS = null;   //サーバ側
	InputStream fromC = null;
	/**
	 * volatile because MProxy polls this from its own thread while a Comm thread sets it.
	 */
	volatile InputStream fromS = null;
	OutputStream toC = null;
	OutputStream toS = null;
	Comm cts = null;
	Comm stc = null;

	String Method ="";   //[GET]/[HEAD]...
	String Status ="";   //[302]
	/**
	 * Set by any thread on failure or end, and read by the others.
	 */
	volatile boolean abort=false;
	URL url=null;   //要求先URL
	boolean other=false;
	OtherBBS OB = new OtherBBS();

	////////////////////////////////////////////////////////
	void connect(URL url)
	{
		try {
			// Always connects to port 80 of the host, whatever port the URL names.
			sS = new Socket(url.getHost(), 80);
			toS = sS.getOutputStream();
			fromS = sS.getInputStream();
		}
		catch(IOException e) {
			System.out.println(url.getHost());
			System.err.println("Connect err!");
			abort=true;
		}
	}
	/////////////////////////////////////////////////////////
	void closeonlyC()
	{
		try {
			// Used when no server socket was ever opened.
			fromC.close();toC.close();sC.close();
		} catch (IOException e) {
			System.err.println("Close err!");
		}
	}
	/////////////////////////////////////////////////////////
	void close()
	{
		try {
			fromC.close();toC.close();sC.close();
			fromS.close();toS.close();sS.close();
		} catch (IOException e) {
			System.err.println("Close err!");
		}
	}
	/////////////////////////////////////////////////////////
	synchronized void write(int cs,byte[] buff,int off,int len)
	{
		// Both Comm threads call this method, and it locks on this object.
		String[] Err = {"P->S","P->C"};

		if(cs==CS_CS){
			if(toS==null){
				// url was set by Header from the request line before the first body or header
				// write.
				connect(url);
				// connect has reported the failure and set abort.
				if(toS==null)return;
			}
		}
		// Index 0 writes to the server and index 1 to the client.
		final OutputStream[]to={toS,toC};
		try{
			to[cs].write(buff, off, len);
		} catch(IOException e){
			DspMsg(Err[cs]+" Send Err!");
		}
	}
	/////////////////////////////////////////////////////////
	void print(int cs,String str)
	{
		System.out.print(str);
		// Headers are encoded with the platform default charset.
		byte[] buff = str.getBytes();
		write(cs,buff,0,buff.length);
	}
	////////////////////////////////////////////////////////
	int read(int cs,byte[] buff)
	{
		String[] Err = {"C->P","S->P"};
		int br=-1;
		final InputStream[] from={fromC,fromS};

		try {
			br=from[cs].read(buff);
			// Once abort is set, further disconnects are not reported.
			if(br<0){if(!abort)DspMsg(Err[cs]+" Disconnect!(-)");}
			else DspMsg(Err[cs]+" ("+br+")");
		} catch(IOException e) {
			if(!abort)DspMsg(Err[cs]+" Disconnect!(e)");
		}
		return br;
	}
	////////////////////////////////////////////////////////
	void Abort(String s)
	{
		DspMsg(s+" Disconnect!(f)");
		abort=true;
	}
	////////////////////////////////////////////////////////
	void DspMsg(String str)
	{
		SimpleDateFormat sf = new SimpleDateFormat ("HH:mm:ss.SSS");
		int n = str.length();
		// Tab padding aligns the time column: a 5-character message gets two tabs, a 10-character
		// one gets one, and one of 16 or more gets none.
		if(n<7)str+="\t";
		if(n<16)str+="\t";
		System.out.println(str+" "+sf.format(new Date())+" "+TName);
	}
	/////////////////////////////////////////////////////////
	public void DspBytes(byte[] a,int start,int length){
		System.out.println("start:"+start+",length:"+length);
		System.out.println("-----------");
		// Prints length bytes from index start as signed decimals. length below 1 still prints a[start].
		int i;for(i=0;i<length-1;i++)System.out.print(a[i+start]+",");
		System.out.println(a[i+start]);
		System.out.println("-----------");
	}
}
