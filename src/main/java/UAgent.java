/*
 * Default client profile: ResNo reports no held posts, AppCheckByte a newline.
 */
import java.net.URL;

class UAgent{
  byte[] AppByte = "\n".getBytes();
  int ResNo(URL url, int dirnbr){
    return 0;
  }
  byte[] AppCheckByte(){
    return AppByte;
  }
}
