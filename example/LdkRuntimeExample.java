import com.google.gson.Gson;
import com.telbevo.ldk.api.LdkRuntimeRestAPI;
import com.telbevo.ldk.model.LicenseRequest;

/**
 * Example: makes every call of LdkRuntimeRestAPI once and prints what each returned.
 * Arguments: VENDOR_ID ID:SECRET HOST PORT
 */
public class LdkRuntimeExample {

	public static void main(String[] args) throws Exception {
		LdkRuntimeRestAPI api = new LdkRuntimeRestAPI(args[0], args[1], "http", args[2], args[3]);
		Gson gson = new Gson();
		System.out.println("login: " + gson.toJson(api.login(new LicenseRequest(1))));
		System.out.println("refreshSession: " + gson.toJson(api.refreshSession()));
		System.out.println("getKeyList: " + gson.toJson(api.getKeyList(0, 10)));
		System.out.println("getProudctList: " + gson.toJson(api.getProudctList(0, 10)));
		System.out.println("getFeatureList: " + gson.toJson(api.getFeatureList(0, 10)));
		System.out.println("getMemoryList: " + gson.toJson(api.getMemoryList(0, 10)));
		System.out.println("readMemory: " + gson.toJson(api.readMemory(1, 0, 16)));
		System.out.println("logout: " + gson.toJson(api.logout()));
	}
}
