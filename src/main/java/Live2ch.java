import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

/***************************************************************
	div2ch+Live2ch用
 ***************************************************************/
class Live2ch extends UAgent
{
	byte[] AppByte ="\n".getBytes();

	// レス番号
	int ResNo(URL url,int dirnbr) {
		int n=0;
		try{
			BufferedReader br = new BufferedReader(new FileReader("Live2ch.txt"));
			String fl = br.readLine()+"\\log\\"+url.getHost();
			br.close();

			String[] rp = url.getPath().split("/");
			// Example: path "/a/b/123.dat" with dirnbr=1 gives host_a\b\123.idx under the log folder.
			String fn = fl + (dirnbr>0?"_"+rp[dirnbr]:"")+"\\"+rp[dirnbr+1]+"\\"+
							rp[rp.length-1].replaceFirst("dat", "idx");
			br = new BufferedReader(new FileReader(fn));
			String str;
			fn="";
			while ((str = br.readLine()) != null) fn+=str;
			br.close();

			rp = fn.split("\t");
			// The fourth tab field of the joined file. Returns 0 if a file can't be read or has no
			// number there.
			n = Integer.parseInt(rp[3]);
			return n;

		} catch(IOException | NumberFormatException | ArrayIndexOutOfBoundsException e){}
		return n;
	}
}
