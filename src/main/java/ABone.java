import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

/***************************************************************
	新GetRes対応 2ch&したらば&まちＢＢＳ
 **************************************************************/
class ABone extends UAgent
{
	{ AppByte =">\n".getBytes(); }
	// レス番号
	int ResNo(URL url,int dirnbr) {
		int n=0;
		// Key matched against GetResList.txt lines: scheme, host, the port only when the URL gives
		// one other than 80, then the path. The query string is left out.
		String URL = url.getProtocol()+"://"+url.getHost()+
		(url.getPort()==-1||url.getPort()==80?"":":"+url.getPort())+
		url.getPath();

		try{
			BufferedReader br = new BufferedReader(new FileReader("ABone.txt"));
			String fn = br.readLine()+"\\conf\\OtherBBS\\GetResList.txt";
			br.close();
			br = new BufferedReader(new FileReader(fn));
			String str;
			while ((str = br.readLine()) != null) {
				if(str.startsWith(URL)) {
					// Takes the number after '=' in the first tab field of the first matching
					// line. Returns 0 if nothing matches or a file can't be read.
					n = Integer.parseInt(str.split("\t")[0].split("=")[1]);
					break;
				}
			}
			br.close();
			return n;
		}
		catch(IOException e){}
		return n;
	}
}
