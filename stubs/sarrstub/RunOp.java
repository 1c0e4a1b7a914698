/*
 * EXAMPLE of the host's part: starts the services and logs in through Main (sarr.properties in the
 * working directory), sends a request file to the service op named, and prints the answer. An
 * optional third argument takes the place of ${ID} in the request (a mail UID, "docid|repoid" or a
 * unique id). Usage: RunOp op requestfile [id]
 */
package sarrstub;

import com.calnodex.sarr.Main;
import com.calnodex.sarr.utils.FileSystemUtils;
import com.deda.arit.client.AritServices;

public class RunOp {
	public static void main(String[] args) throws Exception {
		Main.main(new String[0]);
		String request = FileSystemUtils.getInstance().readFile(args[1]);
		if (args.length > 2) {
			request = request.replace("${ID}", args[2]);
		}
		System.out.println(AritServices.getInstance().sendMsg(args[0], request, null));
		AritServices.getInstance().stop();
	}
}
