/*
 * 示例: 向许可服务器查询产品的License时间戳
 * 运行: java -cp target/classes example/LicenceExample.java SERVER_URL USERNAME IDENTITY PRODUCT[,PRODUCT...] LAST_TS
 */
import com.galnovex.uap.ieop.licclient.ClientLicenceHelper;
import com.galnovex.uap.ieop.licclient.service.HttpSeviceImpl;

import java.util.Arrays;

public class LicenceExample {
    public static void main(String[] args) {
	String[] products = args[3].split(",");
	long lastTs = Long.parseLong(args[4]);
	try {
	    long[] results;
	    // One product goes through ClientLicenceHelper, while a comma list such as P1,P2 goes to
	    // HttpSeviceImpl.
	    if (products.length == 1) {
		results = ClientLicenceHelper.getLicence(args[0], args[1], args[2], products[0], lastTs);
	    } else {
		long[] lastServices = new long[products.length];
		// Every product is sent with the same last timestamp, taken from the fifth argument.
		Arrays.fill(lastServices, lastTs);
		results = new HttpSeviceImpl().getLicense(args[0], args[1], args[2], products, lastServices);
	    }
	    System.out.println(Arrays.toString(results));
	} catch (Exception e) {
	    // Failures of the licence call print and exit with status 1; argument errors in the two
	    // lines above the try are not caught here.
	    System.err.println(e);
	    System.exit(1);
	}
    }
}
