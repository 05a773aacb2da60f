/*
 * Runs a local HTTP proxy. main reports whether the configuration files can be read and whether
 * two hosts are reachable. It then listens on port 90, or on args[0], with a backlog of 300, and
 * starts one MProxy thread per accepted connection that passes checkHost. Each thread starts the
 * client-to-server Comm and spins until the server stream exists or abort is set. It then starts
 * the server-to-client Comm and spins until both have ended or abort is set, and closes both
 * sides.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class MProxy extends Thread
{
	CommData CD;
	final int CS_CS=0;//Client-->Server
	final int CS_SC=1;//Client<--Server
	private static void netCheck(String host,String title)
	{
		try{
			Socket sock = new Socket(host, 80);
			sock.close();
			System.out.println(title+"に接続可能です");
		} catch (UnknownHostException e) {
			System.out.println("今、"+title + "に接続できないよ。");
		} catch (IOException e) {
			System.out.println("今、"+title + "に接続できないよ（）。");
		}
	}
	////////////////////////////////////////////////////////
	private static boolean checkHost(Socket s)
	{
		// Passes only when the peer address equals the socket's local address, as with a
		// connection over 127.0.0.1.
		return s.getInetAddress().equals(s.getLocalAddress());
	}
	////////////////////////////////////////////////////////
	public static void main(String args[]) throws IOException
	{
		int PortNo = 90;
		System.out.println("MProxy version 0.01e(20060531)");
		// Only a single argument is taken as the port.
		if(1 == args.length){ PortNo=Integer.parseInt(args[0]); }
		System.out.println("PortNo="+PortNo);

		File file = new File("ABone.txt");
		if(!file.canRead())
			System.out.println("ABone.txt が見つかりません");
		else{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String fl = br.readLine();
			br.close();
			// The first line of ABone.txt is the base folder, joined with backslash separators.
			file = new File(fl+"\\conf\\OtherBBS\\GetResList.txt");
			if(file.canRead())
				System.out.println("ABone Folder OK");
			else
				System.out.println("GetResList.txtが見つかりません");
		}
		netCheck("www.machi.to","まちBBS");
		netCheck("jbbs.shitaraba.com","JBBS@したらば");

		ServerSocket server=new ServerSocket(PortNo,300);
    	while(true){
    		Socket s=server.accept();
			//ローカルからの接続のみ許可
			if(checkHost(s)) (new MProxy(s,new CommData())).start();
			else s.close();
    	}
    }
	////////////////////////////////////////////////////////
	MProxy(Socket s,CommData cd) throws IOException{
		CD=cd;
		// The thread name tags every log line of this connection.
		cd.TName=getName();
		cd.DspMsg("start");
		cd.sC=s;
		cd.fromC=s.getInputStream();
		cd.toC= s.getOutputStream();
	}
	////////////////////////////////////////////////////////
	public void run()
	{
		//CS converter
		CD.cts = new Comm(CD,CS_CS);
		CD.cts.start();

		while(true){   //サーバ側ストリームの取得を待つ
			// fromS is set by CommData.connect during the first write from the cts thread.
			if(CD.fromS!=null)break;
			if(CD.abort)break;
		}
		// The server was never reached, so only the client side is closed.
		if(CD.abort){CD.closeonlyC();CD.DspMsg("end");return;}

		//SC converter
		CD.stc= new Comm(CD,CS_SC);
		CD.stc.start();

		while(true){
			if(!(CD.cts.isAlive()||CD.stc.isAlive()))break;
			if(CD.abort)break;
		}
		CD.close();
		CD.DspMsg("end");
   	}
}
